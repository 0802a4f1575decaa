/*
 * Shows ticket details built from an ApiTicket and a barcode-mode flag passed in the intent, then
 * checks what back does. A winning ticket shows its lottery, draw, draw results, ticket number and
 * win amount. Back then reopens ticket entry for the same lottery and draw, with focus on the
 * ticket number field. A ticket without a number shows the no-win caption, the holiday lottery
 * hides the draw results, and back in barcode mode goes to the main screen.
 */
package com.branetra.dealer

import android.content.Intent
import android.view.View
import com.branetra.dealer.api.contracts.ApiTicket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TicketInfoActivityTest {
    private fun show(ticket: ApiTicket, barcodeMode: Boolean) = Robolectric.buildActivity(TicketInfoActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), TicketInfoActivity::class.java)
                    .putExtra(LOTO_TICKET_KEY, ticket).putExtra(BARCODE_MODE_KEY, barcodeMode)).setup().get()

    @Test
    fun winShowsPaddedNumberAndAmountAndBackChecksTheNextTicketOfTheDraw() {
        // 4521 has four digits, so two leading zeros make it "004521" in six digits; 250f must
        // show as "250.0".
        val activity = show(ApiTicket(number = 4521, lotteryId = 3, drawNumber = 42, winAmount = 250f,
                lotteryName = "Daily Six", drawResults = "4 8 15 16 23 42"), barcodeMode = false)
        assertEquals("Lottery: Daily Six", activity.text(R.id.tv_lottery))
        assertEquals("Draw № 42", activity.text(R.id.tv_draw_number))
        assertEquals("4 8 15 16 23 42", activity.text(R.id.tv_draw_info))
        assertEquals("Ticket № 004521", activity.text(R.id.tv_ticket_num))
        assertEquals("250.0", activity.text(R.id.tv_win_amount))

        // Back from a manual lookup reopens entry with the draw already filled in, so the next
        // ticket of the same draw needs only its number.
        activity.onBackPressed()
        val entry = next(activity, EnterTicketDetails::class.java)
        assertEquals("Daily Six", entry.text(R.id.tv_lottery_name))
        assertEquals("42", entry.text(R.id.et_draw_number))
        assertTrue(entry.findViewById<View>(R.id.et_ticket_number).isFocused)
    }

    @Test
    fun noNumberShowsNoWinAndHolidayLotteryHidesDrawInfoAndBackGoesHomeInBarcodeMode() {
        // No number or win amount, the shape the server gives for a ticket that didn't win;
        // drawResults "x" is set only to show that it stays hidden for lottery 12.
        val activity = show(ApiTicket(lotteryId = 12, drawNumber = 1, lotteryName = "Holiday", drawResults = "x"),
                barcodeMode = true)
        assertEquals(activity.getString(R.string.cpt_ticket_has_no_win), activity.text(R.id.tv_win_amount))
        // None of these three views may be visible.
        assertFalse(activity.shown(R.id.tv_ticket_num) || activity.shown(R.id.tv_win_caption) || activity.shown(R.id.tv_draw_info))

        // In barcode mode back goes to the main screen rather than to ticket entry.
        activity.onBackPressed()
        nextIntent(activity, MainActivity::class.java)
    }
}
