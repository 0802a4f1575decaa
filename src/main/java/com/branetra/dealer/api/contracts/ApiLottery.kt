/*
 * Describes one lottery parsed from the lotteries endpoint. Every field except id and name has a
 * default, so only those two are required.
 */
package com.branetra.dealer.api.contracts

import java.io.Serializable

data class ApiLottery (
        val id: Int,
        val name: String,
        val cost: Float = 0f,
        val status: Boolean = true,
        val enabled: Boolean = true,
        val character: String = "",
        val shortName: String = "",
        val licenseInfo: String = "",
        val group: Int = 0,
        val caption: String = ""
        ) : Serializable
