/*
 * Drives the barcode scanner screen in Robolectric by handing scanned contents straight to its
 * result handler, with three lotteries passed in through the launching intent. A readable barcode
 * must open the barcode check screen with the decoded ticket and make the phone vibrate. Each
 * unreadable barcode must toast the matching reason and start no screen.
 */
package com.branetra.dealer

import android.content.Intent
import android.os.Vibrator
import com.branetra.dealer.api.contracts.ApiLottery
import com.branetra.dealer.tools.DecodedBarCode
import me.dm7.barcodescanner.zbar.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BarCodeScannerActivityTest {
    /**
     * Lottery 5 has no character, and readBarcode skips lotteries with an empty character. "H"
     * belongs to lottery 12, so "H0042004521" reads the four digits "0042" as draw 42.
     */
    private val lotteries = arrayListOf(
            ApiLottery(3, "Daily Six", character = "D"),
            ApiLottery(5, "No character"),
            ApiLottery(12, "Holiday", character = "H"))

    private val scanner = Robolectric.buildActivity(BarCodeScannerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), BarCodeScannerActivity::class.java)
                    .putExtra(LOTTERIES_LIST_KEY, lotteries)).setup().get()

    /**
     * Calls handleResult with a Result whose contents are the barcode, so the tests need no
     * camera; a null barcode leaves contents null.
     */
    private fun scan(barcode: String?) = scanner.handleResult(Result().apply { contents = barcode })

    @Test
    fun validBarcodeOpensTheBarcodeCheckWithTheDecodedTicket() {
        scan("H0042004521")
        val check = nextIntent(scanner, BarcodeCheckActivity::class.java)
        assertEquals(DecodedBarCode("H0042004521", 12, 42), check.getSerializableExtra(BARCODE_KEY))
        assertTrue(shadowOf(scanner.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun badBarcodesToastTheirReasonAndOpenNothing() {
        // The cases follow readBarcode. "X…" and a bare draw number match no lottery's character.
        // "D00A2…" has a letter among its four draw digits. "D004" leaves only three digits after
        // "D". A null barcode must give the invalid-barcode message.
        for ((barcode, message) in listOf(
                "X0042004521" to R.string.msg_unknown_lottery,
                "0042004521" to R.string.msg_unknown_lottery,
                "D00A2004521" to R.string.msg_invalid_barcode,
                "D004" to R.string.msg_invalid_barcode,
                null to R.string.msg_invalid_barcode)) {
            scan(barcode)
            // The barcode is the assertion message, so a failure names the case that failed.
            assertEquals(barcode, scanner.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // No case may start any screen, the barcode check included.
        assertNull(shadowOf(scanner).nextStartedActivity)
    }
}
