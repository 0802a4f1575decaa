/*
 * Fetches lottery, ticket and app-version data over HTTP GET, reads the whole response as UTF-8
 * text through requestApi, and parses it as JSON with Klaxon. The ticket lookups build their query
 * strings by hand, sending "-" for missing phone details. Each public method prints the raw body
 * to stdout. On an exception it records a Crashlytics error line and rethrows, so callers still
 * get the original failure. Each request blocks the calling thread until the full body has
 * arrived.
 */
package com.branetra.dealer.api

import android.util.Log
import com.beust.klaxon.Klaxon
import com.crashlytics.android.Crashlytics
import com.branetra.dealer.api.contracts.ApiAppVersion
import com.branetra.dealer.api.contracts.ApiLottery
import com.branetra.dealer.api.contracts.ApiTicket
import com.branetra.dealer.tools.PhoneInfo
import java.net.URL
import java.net.URLEncoder

const val CHARSET = "UTF-8"

/**
 * The base comes from the JVM system property dealer.api.url, with a built-in fallback. The
 * endpoint values below are computed once when this file's top-level values are initialised, so
 * changing the property afterwards has no effect on them.
 */
val BASE_URL: String = System.getProperty("dealer.api.url", "http://203.0.113.10:6001/api")
val API_GET_LOTTERIES = "$BASE_URL/lotteries"
val API_GET_TICKET_BARCODE = "$BASE_URL/tickets/by_barcode"
val API_GET_TICKET_BY_NUMBER = "$BASE_URL/tickets/by_number"
val API_GET_APP_VERSION = "$BASE_URL/app/version"


class ApiClient {
    fun getLotteries(): List<ApiLottery> {
        try {
            with(requestApi(API_GET_LOTTERIES)) {
                println("getLotteries - $this")
                // A null result from Klaxon is turned into an empty list, so this method never
                // returns null.
                return Klaxon().parseArray<ApiLottery>(this) ?: emptyList()
            }
        }
        catch (ex: Exception) {
            // Unlike the ticket lookups, this log line omits the exception message.
            Crashlytics.log(Log.ERROR, "ApiInteraction", "getLotteries")
            throw ex
        }
    }

    fun getTicketByBarcode(lotteryId: Int, drawNumber: Int, barcode: String, phoneInfo: PhoneInfo): ApiTicket? {
        try {
            // Encoding keeps characters such as spaces or "&" from breaking the query. For
            // example, "A B&C" becomes "A+B%26C".
            val bcEncoded = URLEncoder.encode(barcode, CHARSET)
            val requestUrl = StringBuilder(API_GET_TICKET_BARCODE)

            requestUrl.append("?")
            requestUrl.append("drawNumber=")
            requestUrl.append(drawNumber)
            requestUrl.append("&")
            requestUrl.append("lotteryId=")
            requestUrl.append(lotteryId)
            requestUrl.append("&")
            requestUrl.append("barcode=")
            requestUrl.append(bcEncoded)
            requestUrl.append("&")
            requestUrl.append("imei=")
            // A null or empty IMEI is sent as "-" so the parameter always has a value. A present
            // IMEI is appended as given.
            if (phoneInfo.imei.isNullOrEmpty()) {
                requestUrl.append("-")
            } else {
                requestUrl.append(phoneInfo.imei)
            }
            requestUrl.append("&")
            requestUrl.append("pnumber=")
            // A present phone number is URL-encoded, so "+123" is sent as "%2B123".
            if (phoneInfo.phoneNumber.isNullOrEmpty()) {
                requestUrl.append("-")
            } else {
                requestUrl.append(URLEncoder.encode(phoneInfo.phoneNumber, CHARSET))
            }

            with(requestApi(requestUrl.toString())) {
                println("getTicketByBarcode - $this")
                // An empty body means no ticket was found and yields null. Any other body is
                // parsed as a single ApiTicket.
                return if (isEmpty()) null else Klaxon().parse<ApiTicket>(this)
            }
        }
        catch (ex: Exception) {
            // The log line includes the barcode before encoding.
            Crashlytics.log(Log.ERROR, "ApiInteraction", "byBc. lid: $lotteryId, dn: $drawNumber, bc: $barcode, ${ex.message}")
            throw ex
        }
    }

    /**
     * Builds the same query layout as the barcode lookup, but uses a numeric ticketNumber, which
     * needs no encoding.
     */
    fun getTicketByNumber(lotteryId: Int, drawNumber: Int, ticketNumber: Int, phoneInfo: PhoneInfo): ApiTicket? {
        try {
            val requestUrl = StringBuilder(API_GET_TICKET_BY_NUMBER)

            requestUrl.append("?")
            requestUrl.append("drawNumber=")
            requestUrl.append(drawNumber)
            requestUrl.append("&")
            requestUrl.append("lotteryId=")
            requestUrl.append(lotteryId)
            requestUrl.append("&")
            requestUrl.append("ticketNumber=")
            requestUrl.append(ticketNumber)
            requestUrl.append("&")
            requestUrl.append("imei=")
            if (phoneInfo.imei.isNullOrEmpty()) {
                requestUrl.append("-")
            } else {
                requestUrl.append(phoneInfo.imei)
            }
            requestUrl.append("&")
            requestUrl.append("pnumber=")
            if (phoneInfo.phoneNumber.isNullOrEmpty()) {
                requestUrl.append("-")
            } else {
                requestUrl.append(URLEncoder.encode(phoneInfo.phoneNumber, CHARSET))
            }

            with(requestApi(requestUrl.toString())) {
                println("getTicketByNumber - $this")
                return if (isEmpty()) null else Klaxon().parse<ApiTicket>(this)
            }
        }
        catch (ex: Exception) {
            Crashlytics.log(Log.ERROR, "ApiInteraction", "byTn. lid: $lotteryId, dn: $drawNumber, tn: $ticketNumber, ${ex.message}")
            throw ex
        }
    }

    fun getAppVersion(): ApiAppVersion? {
        try {
            with(requestApi(API_GET_APP_VERSION)) {
                println("getAppVersion - $this")
                return if (isEmpty()) null else Klaxon().parse<ApiAppVersion>(this)
            }
        }
        catch (ex: Exception) {
            Crashlytics.log(Log.ERROR, "ApiInteraction", "getAppVersion, ${ex.message}")
            throw ex
        }
    }

    /**
     * Reads the entire body into memory before decoding it. Any Throwable is printed and rethrown.
     * The public methods catch only Exception, so an Error passes them without a Crashlytics log.
     */
    private fun requestApi(requestUrl: String): String {
        return try {
            val url = URL(requestUrl)
            url.readBytes().toString(Charsets.UTF_8)
        }
        catch (ex: Throwable) {
            println(ex)
            throw ex
        }
    }
}
