/*
 * Looks up the ticket for one scanned barcode, using the DecodedBarCode passed in by the scanner
 * screen. It shows the barcode text, loads phone info, and then asks the server for the matching
 * ticket. On success it opens the ticket details. On failure it shows an error message and reveals
 * a button back to the main screen. Because the lookup starts from onResume, it runs again each
 * time the activity resumes.
 */
package com.branetra.dealer

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.branetra.dealer.api.ApiClient
import com.branetra.dealer.api.contracts.ApiTicket
import com.branetra.dealer.tools.DecodedBarCode
import com.branetra.dealer.tools.PhoneInfo
import com.branetra.dealer.tools.getExceptionTextResId
import com.branetra.dealer.tools.goToMainActivity
import com.branetra.dealer.tools.goToTicketDetails
import com.branetra.dealer.tools.loadDataFromSrv
import com.branetra.dealer.tools.loadPhoneInfo
import io.fabric.sdk.android.Fabric

/**
 * Shared intent-extra key: BarCodeScannerActivity writes the decoded barcode under it and this
 * activity reads it back.
 */
const val BARCODE_KEY: String = "barCode"

class BarcodeCheckActivity : AppCompatActivity() {
    /**
     * Assigned in onResume before loadTicket runs, which uses it both for display and for the
     * request.
     */
    private lateinit var barCode: DecodedBarCode

    private lateinit var tvBarCode: TextView
    private lateinit var tvErrorMsg: TextView
    private lateinit var goHomeButton: Button

    public override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_check_barcode)

        tvBarCode = findViewById(R.id.tv_bar_code)
        tvErrorMsg = findViewById(R.id.tv_err_msg)
        goHomeButton = findViewById(R.id.btn_go_home)

        goHomeButton.setOnClickListener {   goToMainActivity() }
        // Hidden until a lookup fails.
        goHomeButton.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()

        // The as? cast yields null both for a missing extra and for one of another type, and
        // either case returns to the main screen without loading.
        val barCodeInfo = intent.getSerializableExtra(BARCODE_KEY) as? DecodedBarCode
        if (barCodeInfo == null) {
            goToMainActivity()
            return
        }
        barCode = barCodeInfo

        loadTicket()
    }

    private fun showProgress(show: Boolean = true) {
        val progressBar = findViewById<ProgressBar>(R.id.pb_progress_bar)
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun loadTicket() {
        tvBarCode.visibility = View.VISIBLE
        tvBarCode.text = barCode.barcode

        showProgress()
        // Phone info arrives through a callback, so the server request starts only once it is
        // available, with the progress bar already visible.
        loadPhoneInfo { phoneInfo ->  loadTicket(phoneInfo) }
    }

    private fun loadTicket(phoneInfo: PhoneInfo) {
        // The first lambda builds the request from the barcode's lottery id, draw number and text
        // plus the phone info. The second lambda handles the outcome.
        loadDataFromSrv<ApiTicket?>(
            {   ApiClient().getTicketByBarcode(barCode.lotteryId, barCode.drawNumber, barCode.barcode, phoneInfo) },
            { ticket, err ->
                try {
                    if (ticket != null)
                        goToTicketDetails(ticket, true)
                    else {
                        // The error is mapped to a message resource, falling back to the
                        // draw-not-found text.
                        val errRes = getExceptionTextResId(err, R.string.err_draw_not_found)
                        tvErrorMsg.setText(errRes)
                        goHomeButton.visibility = View.VISIBLE
                    }
                } finally {
                    // Runs in finally so the progress bar hides even if navigation or showing the
                    // error throws.
                    showProgress(false)
                }

            }
        )
    }
}
