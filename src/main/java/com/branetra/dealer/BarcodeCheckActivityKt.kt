package com.branetra.dealer

/**
 * Shared by the scanner, which writes the decoded barcode, and the check screen, which reads it.
 */
const val BARCODE_KEY: String = "barCode"
