/*
 * Shows the result of one checked lottery ticket, passed in through the launching Intent, with a
 * banner ad below it. onCreate inflates the layout, starts the ad and binds the views. onResume
 * then reads the ticket extra each time the screen comes back: it sends the user to the main
 * screen when the ticket is absent, and otherwise fills the views through displayTicket. The
 * barcode flag read with the ticket decides where Back leads: to the main screen, or back to
 * manual ticket entry set up for the next ticket of the same lottery and draw.
 */
package com.branetra.dealer

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.branetra.dealer.api.contracts.ApiTicket
import com.branetra.dealer.tools.getLotteryImageId
import com.branetra.dealer.tools.goToMainActivity
import io.fabric.sdk.android.Fabric

const val LOTO_TICKET_KEY = "lotoTicket"

const val BARCODE_MODE_KEY = "barcodeMode"

/**
 * Ticket numbers with fewer digits than this are left-padded with zeros for display.
 */
const val TICKET_NUM_MINIMUM_LENGTH = 6

class TicketInfoActivity : AppCompatActivity() {
    private var barcodeMode: Boolean = false
    /**
     * Holds the banner, and its measured width sets the ad size in getAdSize.
     */
    lateinit var mAdViewContainer: FrameLayout
    private lateinit var lotoTicket: ApiTicket
    private val ticketInfoViews: MutableList<View> = mutableListOf()
    private lateinit var imgLotteryImage: ImageView
    private lateinit var tvLottery: TextView
    private lateinit var tvDrawNumber: TextView
    private lateinit var tvTicketNum: TextView
    private lateinit var tvDrawInfo: TextView
    private lateinit var tvWinCaption: TextView
    private lateinit var tvWinAmount: TextView
    private lateinit var goHomeButton: Button
    private lateinit var adView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_ticket_info)
        addAds()
        goHomeButton = findViewById(R.id.btn_go_home)
        goHomeButton.setOnClickListener { goToMainActivity() }
        initializeTextViews()
    }

    override fun onResume() {
        super.onResume()
        // The ticket is read here rather than in onCreate, so the views are refilled on every
        // resume. A missing extra, or one that is not an ApiTicket, gives null through the safe
        // cast and leads home before lotoTicket is read.
        val ticket = intent.getSerializableExtra(LOTO_TICKET_KEY) as? ApiTicket
        if (ticket == null) {
            goToMainActivity()
            return
        }

        barcodeMode = intent.getBooleanExtra(BARCODE_MODE_KEY, false)
        // lotoTicket must be assigned before displayTicket and onBackPressed use it.
        lotoTicket = ticket
        displayTicket()
    }

    private fun initializeTextViews() {
        imgLotteryImage = findViewById(R.id.ati_lottery_image)
        tvLottery = findViewById(R.id.tv_lottery)
        tvDrawNumber = findViewById(R.id.tv_draw_number)
        tvTicketNum = findViewById(R.id.tv_ticket_num)
        tvDrawInfo = findViewById(R.id.tv_draw_info)
        tvWinCaption = findViewById(R.id.tv_win_caption)
        tvWinAmount = findViewById(R.id.tv_win_amount)
        ticketInfoViews.add(imgLotteryImage)
        ticketInfoViews.add(tvLottery)
        ticketInfoViews.add(tvDrawNumber)
        ticketInfoViews.add(tvDrawInfo)
        ticketInfoViews.add(tvTicketNum)
        ticketInfoViews.add(tvWinCaption)
        ticketInfoViews.add(tvWinAmount)
    }

    private fun displayTicket() {
        val lotteryImageId = getLotteryImageId(lotoTicket.lotteryId)
        // A zero id means there is no image resource for this lottery, so the text caption takes
        // the logo's place.
        if(lotteryImageId == 0) {
            imgLotteryImage.visibility = View.GONE
            tvLottery.visibility = View.VISIBLE
        } else {
            imgLotteryImage.visibility = View.VISIBLE
            imgLotteryImage.setImageResource(lotteryImageId)
            tvLottery.visibility = View.GONE
        }
        tvLottery.text = getString(R.string.cpt_lottery, lotoTicket.lotteryName)
        tvDrawNumber.text = getString(R.string.cpt_draw, lotoTicket.drawNumber)
        if(lotoTicket.lotteryId == 12)
            tvDrawInfo.visibility = View.GONE
        tvDrawInfo.text = lotoTicket.drawResults ?: ""
        // A non-null ticket number is taken as a win, and the number and amount are shown.
        // Otherwise both captions are hidden and the amount field shows the no-win message
        // instead.
        lotoTicket.number?.let {
            tvWinCaption.visibility = View.VISIBLE
            tvTicketNum.visibility = View.VISIBLE
            tvTicketNum.text = getString(R.string.cpt_ticket_num, getTicketNumForDisplay(it))
            tvWinCaption.text = getString(R.string.txt_win)
            tvWinAmount.text = getString(R.string.cpt_win_amount, lotoTicket.winAmount)
        } ?: run {
            tvWinCaption.visibility = View.GONE
            tvTicketNum.visibility = View.GONE
            tvWinAmount.text = getString(R.string.cpt_ticket_has_no_win)
        }
    }

    /**
     * For example, 4321 has 4 digits, so 6 - 4 = 2 zeros are prepended to give "004321". 1234567
     * is already at least 6 long and is returned unchanged.
     */
    private fun getTicketNumForDisplay(ticketNumberInput: Long): String {
        var ticketNumber = ticketNumberInput.toString()
        if(ticketNumber.length >= TICKET_NUM_MINIMUM_LENGTH) {
            return ticketNumber
        }
        val numOfZerosToAdd = TICKET_NUM_MINIMUM_LENGTH - ticketNumber.length
        val prefix = StringBuilder()
        for(i in 1..numOfZerosToAdd)
            prefix.append("0")
        return prefix.toString() + ticketNumber
    }

    override fun onBackPressed() {
        // In barcode mode Back goes home. Otherwise it reopens EnterTicketDetails, where CLEAR_TOP
        // drops any screens above an existing instance, and passes the lottery id, name and draw
        // number so that the next ticket can be checked.
        if (barcodeMode)
            goToMainActivity()
        else {
            val intent = Intent(this, EnterTicketDetails::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra(LOTTERY_ID_KEY, lotoTicket.lotteryId)
            intent.putExtra(LOTTERY_NAME_KEY, lotoTicket.lotteryName)
            intent.putExtra(CHECK_NEXT_TICKET_DRAW_NUM, lotoTicket.drawNumber)
            intent.putExtra(CHECK_NEXT_TICKET_KEY, true)
            startActivity(intent)
        }
    }

    private fun addAds() {
        // The initialization completion callback is left empty.
        MobileAds.initialize(this) { }
        mAdViewContainer = findViewById(R.id.adViewContainer)
        adView = AdView(this)
        mAdViewContainer.addView(adView)
        loadBanner()
    }

    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density

        // Before the first layout pass the container reports zero width, as it does when this runs
        // from onCreate, so the full screen width is used then.
        var adWidthPixels = mAdViewContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // This converts pixels to density-independent units for the adaptive banner; for example,
        // 1080 px at density 2.75 gives 392.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth)
    }

    private fun loadBanner() {
        // The unit id and size must be set before loadAd is called.
        adView.adUnitId = AD_UNIT_ID
        adView.adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    companion object {
        private val AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    }
}
