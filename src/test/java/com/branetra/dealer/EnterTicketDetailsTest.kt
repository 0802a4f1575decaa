/*
 * Exercises the manual ticket entry screen for lottery 3, "Daily Six", reached from the lottery
 * list or opened directly with the lottery's id and name. check() types a draw number and a ticket
 * number and presses the check button. An empty or non-digit field must toast its reason and start
 * nothing. A known draw leads to ticket details, while an unknown draw toasts that it was not
 * found. A denied phone permission with a rationale shows a dialog whose OK still runs the lookup.
 * Opened without a lottery id, the screen returns to the lottery list and finishes.
 */
package com.branetra.dealer

import android.Manifest.permission.READ_PHONE_STATE
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.branetra.dealer.api.contracts.ApiTicket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EnterTicketDetailsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Passes the same two extras that the lottery list sends, so the screen can be tested without
     * first opening the list.
     */
    private fun openEntry(): EnterTicketDetails = Robolectric.buildActivity(EnterTicketDetails::class.java,
            Intent(app, EnterTicketDetails::class.java).putExtra(LOTTERY_ID_KEY, 3).putExtra(LOTTERY_NAME_KEY, "Daily Six"))
            .setup().get()

    private fun EnterTicketDetails.check(drawNumber: String, ticketNumber: String) {
        findViewById<EditText>(R.id.et_draw_number).setText(drawNumber)
        findViewById<EditText>(R.id.et_ticket_number).setText(ticketNumber)
        findViewById<View>(R.id.btn_check).performClick()
    }

    @Test
    fun winningTicketOpensItsDetails() = withApi {
        // The permission is granted up front; the rationale test below shows what a denied
        // permission brings instead.
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        val list = openLotteryList()
        // Item 0 of the list is Daily Six, lottery 3.
        shadowOf(list.findViewById<ListView>(R.id.alt_list_view)).performItemClick(0)
        val entry = next(list, EnterTicketDetails::class.java)
        assertEquals("Daily Six", entry.text(R.id.tv_lottery_name))
        // Draw 42 and ticket 4521 must come back as a ticket of lottery 3 carrying those same
        // numbers.
        entry.check("42", "4521")
        val ticket = nextIntent(entry, TicketInfoActivity::class.java).getSerializableExtra(LOTO_TICKET_KEY) as ApiTicket
        assertEquals(Triple(3, 42, 4521L), Triple(ticket.lotteryId, ticket.drawNumber, ticket.number))
    }

    @Test
    fun invalidInputToastsAndSendsNothing() {
        val entry = openEntry()
        // Each row has exactly one bad field, either empty or holding a non-digit, and expects the
        // toast for that field.
        for ((drawNumber, ticketNumber, message) in listOf(
                Triple("", "4521", R.string.rqrd_draw_number),
                Triple("4x", "4521", R.string.tst_draw_num_only_digits),
                Triple("42", "", R.string.rqrd_ticket_number),
                Triple("42", "45x1", R.string.tst_ticket_num_only_digits))) {
            entry.check(drawNumber, ticketNumber)
            assertEquals(entry.getString(message), ShadowToast.getTextOfLatestToast())
            // The progress bar stays hidden, which shows that no lookup was started.
            assertFalse(entry.shown(R.id.pb_progress_bar))
        }
        // Across all four rows no screen was started.
        assertNull(shadowOf(entry).nextStartedActivity)
    }

    @Test
    fun unknownDrawToastsDrawNotFound() = withApi {
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        val entry = openEntry()
        entry.check("999", "4521")
        // The toast appears only after the background lookup answers, so the test waits for it.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(entry.getString(R.string.err_draw_not_found), ShadowToast.getTextOfLatestToast())
        // The check button is visible again afterwards, so another check can be made.
        assertTrue(entry.shown(R.id.btn_check))
    }

    @Test
    fun phoneRationaleDialogsOkStillRunsTheLookup() = withApi {
        // Denying the permission while the rationale flag is set makes the screen show its
        // explanation dialog before the lookup.
        shadowOf(app).denyPermissions(READ_PHONE_STATE)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true)
        val entry = openEntry()
        entry.check("42", "4521")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(entry.getString(R.string.rationale_phone_info), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // nextIntent passes over any permission request that OK starts and waits for the details
        // screen.
        nextIntent(entry, TicketInfoActivity::class.java)
    }

    @Test
    fun withoutLotteryIdGoesBackToTheLotteryList() {
        // The screen is only created and gets no extras; without LOTTERY_ID_KEY it must send the
        // user to the lottery list and finish.
        val entry = Robolectric.buildActivity(EnterTicketDetails::class.java).create().get()
        nextIntent(entry, LotteryTypeActivity::class.java)
        assertTrue(entry.isFinishing)
    }
}
