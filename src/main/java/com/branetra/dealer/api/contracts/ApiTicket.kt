/*
 * Carries one lottery ticket with its draw data; it is Serializable so it can be passed whole as
 * an Intent extra.
 */
package com.branetra.dealer.api.contracts

import java.io.Serializable

/**
 * Only lotteryId, drawNumber and lotteryName must be given; every other field defaults to null.
 */
data class ApiTicket(
        val number: Long? = null,
        val lotteryId: Int,
        val ticketCost: Float? = null,
        val id: Long? = null,
        val drawInfo: String? = null,
        val barcode: String? = null,
        val drawResults: String? = null,
        val drawNumber: Int,
        val drawStatus: Int? = null,
        val winAmount: Float? = null,
        val lotteryName: String,
        val drawDate: String? = null) : Serializable
