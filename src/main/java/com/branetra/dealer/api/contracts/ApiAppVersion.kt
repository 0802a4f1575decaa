/*
 * Holds the version number and name parsed from the app-version endpoint.
 */
package com.branetra.dealer.api.contracts

import java.io.Serializable

data class ApiAppVersion (
        val version: Int,
        val name: String
) : Serializable
