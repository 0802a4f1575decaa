package com.branetra.dealer.tools

/**
 * What the server is told about the dealer's phone; either value may be null or empty, and
 * ApiClient then sends "-".
 */
data class PhoneInfo(
        val imei: String?,
        val phoneNumber: String?)
