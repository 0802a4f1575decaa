/*
 * Shows the lotteries from the LOTTERIES_LIST_KEY extra as a list and sends each tap to a check
 * screen. onCreate only binds the views. onStart reads the extra on every start and goes to the
 * main activity when it is missing or empty. Otherwise it stores the list in loadedLotteries and
 * builds the adapter. A tap on a holiday lottery, as isHolidayLottery decides, opens
 * BarCodeScannerActivity with the whole list; any other lottery opens EnterTicketDetails with its
 * id and name.
 */
package com.branetra.dealer

import android.content.Intent
import android.os.Bundle
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.crashlytics.android.Crashlytics
import com.branetra.dealer.api.contracts.ApiLottery
import com.branetra.dealer.tools.getListFromExtra
import com.branetra.dealer.tools.goToMainActivity
import com.branetra.dealer.tools.isHolidayLottery

import io.fabric.sdk.android.Fabric

class LotteryTypeActivity : AppCompatActivity() {

    private lateinit var layout: ConstraintLayout
    private lateinit var listView: ListView

    /**
     * Must keep the same order as the adapter's list, because the click handler looks lotteries up
     * by row position.
     */
    var loadedLotteries = listOf<ApiLottery>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_lottery_type)
        layout = findViewById<ConstraintLayout>(R.id.l_lottery_type)
        listView = findViewById<ListView>(R.id.alt_list_view)
    }

    override fun onStart() {
        super.onStart()

        val lotteries = getListFromExtra<ApiLottery>(LOTTERIES_LIST_KEY)
        if (lotteries == null || lotteries.size == 0) {
            goToMainActivity()
        } else {
            loadedLotteries = lotteries
            showLotteries();
        }
    }

    private fun showLotteries() {
        listView.setOnItemClickListener { parent, view, position, id ->
            val clickedLottery = loadedLotteries[position]
            onLotteryBtnClick(clickedLottery.id, clickedLottery.name);
        }
        listView.adapter = LotteryTypeListViewAdapter(this, loadedLotteries)
    }

    private fun onLotteryBtnClick(id: Int, name: String): Unit {
        if (isHolidayLottery(id)) {
            showBarcodeCheck()
        } else {
            showManualTicketCheck(id, name)
        }
    }

    private fun showBarcodeCheck() {
        val intent = Intent(this, BarCodeScannerActivity::class.java)
        // The full list is passed on so the scanner screen has every lottery available.
        intent.putExtra(LOTTERIES_LIST_KEY, ArrayList(loadedLotteries));
        this.startActivity(intent);
    }

    private fun showManualTicketCheck(lotteryId: Int, lotteryName: String) {
        val intent = Intent(this, EnterTicketDetails::class.java)
        // No draw number or checkNextTicket extra is sent, so EnterTicketDetails opens with an
        // empty draw field focused.
        intent.putExtra(LOTTERY_ID_KEY, lotteryId)
        intent.putExtra(LOTTERY_NAME_KEY, lotteryName)
        this.startActivity(intent)
    }
}
