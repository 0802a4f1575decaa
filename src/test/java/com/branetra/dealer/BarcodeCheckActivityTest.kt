/*
 * Opens the barcode check screen with a decoded barcode, against the local API that withApi
 * starts, with READ_PHONE_STATE granted beforehand. A barcode whose draw the server knows leads to
 * ticket details in barcode mode. A barcode whose draw the server doesn't know shows the not-found
 * error and a home button that returns to the main screen.
 */
package com.branetra.dealer

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Intent
import android.view.View
import com.branetra.dealer.api.contracts.ApiTicket
import com.branetra.dealer.tools.DecodedBarCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BarcodeCheckActivityTest {
    private fun check(barcode: DecodedBarCode): BarcodeCheckActivity {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted before setup() builds the screen, so the screen already holds
        // it when it is created.
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        return Robolectric.buildActivity(BarcodeCheckActivity::class.java,
                Intent(app, BarcodeCheckActivity::class.java).putExtra(BARCODE_KEY, barcode)).setup().get()
    }

    @Test
    fun winningBarcodeOpensTicketDetailsInBarcodeMode() = withApi {
        // The server answers this barcode in draw 1 with ticket number 17, and the details screen
        // must receive that number.
        val activity = check(DecodedBarCode("H0001000017", 12, 1))
        assertEquals("H0001000017", activity.text(R.id.tv_bar_code))
        val details = nextIntent(activity, TicketInfoActivity::class.java)
        assertTrue(details.getBooleanExtra(BARCODE_MODE_KEY, false))
        assertEquals(17L, (details.getSerializableExtra(LOTO_TICKET_KEY) as ApiTicket).number)
    }

    @Test
    fun unknownDrawShowsTheErrorAndTheHomeButton() = withApi {
        val activity = check(DecodedBarCode("H0002000017", 12, 2))
        // The lookup answers from a background call, so the test idles until the home button
        // appears.
        idleUntil { activity.shown(R.id.btn_go_home) }
        assertEquals(activity.getString(R.string.err_draw_not_found), activity.text(R.id.tv_err_msg))
        activity.findViewById<View>(R.id.btn_go_home).performClick()
        nextIntent(activity, MainActivity::class.java)
    }
}
