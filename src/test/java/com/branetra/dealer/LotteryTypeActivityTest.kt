/*
 * Checks the lottery list screen as the main screen's search-by-number button opens it. The list
 * shows the three lotteries the local API serves. Tapping a regular lottery opens ticket entry
 * with that lottery's id and name. Tapping the holiday lottery instead opens the barcode scanner
 * with the whole loaded list. Built without an intent, the screen returns to the main screen.
 */
package com.branetra.dealer

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.branetra.dealer.api.contracts.ApiLottery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lottery list, as the main screen's "search by number" opens it. */
fun openLotteryList(): LotteryTypeActivity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<View>(R.id.btn_search_by_num).performClick()
    // next() waits for the main screen's lottery load to start the list, then builds the list
    // screen from that intent.
    return next(main, LotteryTypeActivity::class.java)
}

@RunWith(RobolectricTestRunner::class)
class LotteryTypeActivityTest {
    @Test
    fun listsTheLotteriesAndOpensTicketEntryOrTheScannerForTheHolidayLottery() = withApi {
        val activity = openLotteryList()
        val listView = activity.findViewById<ListView>(R.id.alt_list_view)
        // Asks the adapter for each row directly, so the names can be read without laying out the
        // list.
        val names = (0 until listView.adapter.count).map {
            listView.adapter.getView(it, null, listView).findViewById<TextView>(R.id.lv_row_lt_text_view).text
        }
        // The quotes that the server escapes in its JSON must reach the row as plain quotes.
        assertEquals(listOf("Daily Six", "Lucky Seven", "New Year \"Holiday\" Draw"), names)

        shadowOf(listView).performItemClick(1)
        val entry = nextIntent(activity, EnterTicketDetails::class.java)
        assertEquals(7, entry.getIntExtra(LOTTERY_ID_KEY, 0))
        assertEquals("Lucky Seven", entry.getStringExtra(LOTTERY_NAME_KEY))

        // Item 2 is lottery 12, the holiday lottery, which opens the scanner instead of ticket
        // entry.
        shadowOf(listView).performItemClick(2)
        val scanner = nextIntent(activity, BarCodeScannerActivity::class.java)
        // The scanner gets the full list rather than only the tapped lottery, since a scanned
        // barcode is matched against every lottery's character.
        assertEquals(activity.loadedLotteries, scanner.getSerializableExtra(LOTTERIES_LIST_KEY) as List<ApiLottery>)
    }

    @Test
    fun withoutLotteriesGoesBackToTheMainScreen() {
        val activity = Robolectric.buildActivity(LotteryTypeActivity::class.java).setup().get()
        nextIntent(activity, MainActivity::class.java)
    }
}
