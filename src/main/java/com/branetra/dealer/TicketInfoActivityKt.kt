@file:JvmName("TicketInfoActivityKt")

package com.branetra.dealer

const val LOTO_TICKET_KEY = "lotoTicket"

const val BARCODE_MODE_KEY = "barcodeMode"

/**
 * Minimum number of digits a ticket number is shown with, zero-padded.
 */
const val TICKET_NUM_MINIMUM_LENGTH = 6
