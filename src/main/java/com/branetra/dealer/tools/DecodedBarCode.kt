package com.branetra.dealer.tools

import java.io.Serializable

/**
 * A scanned barcode read against the lotteries; Serializable so it can travel as an Intent extra.
 */
data class DecodedBarCode(
        val barcode: String,
        val lotteryId: Int,
        val drawNumber: Int) : Serializable
