/*
 * Runs a full-screen ZBar camera scanner that turns a scanned code into a decoded ticket barcode
 * and hands it to BarcodeCheckActivity. Each resume reloads the lottery list from the launching
 * intent. Only after that does it register the result handler and start the camera, so scan
 * results arrive after lotteries is set. A rejected code shows a toast and restarts the preview,
 * while an accepted one plays a sound and vibrates before navigating.
 */
package com.branetra.dealer

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.branetra.dealer.api.contracts.ApiLottery
import com.branetra.dealer.tools.BarCodeReader
import com.branetra.dealer.tools.DecodedBarCode
import com.branetra.dealer.tools.getListFromExtra
import com.branetra.dealer.tools.goToMainActivity
import com.branetra.dealer.tools.playNotificationSound
import com.branetra.dealer.tools.vibrate
import io.fabric.sdk.android.Fabric
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

class BarCodeScannerActivity : AppCompatActivity(), ZBarScannerView.ResultHandler {
    private lateinit var mScannerView: ZBarScannerView
    /**
     * Assigned in onResume only for a non-empty list, and the camera starts only in that same
     * branch, so handleResult can read it.
     */
    private lateinit var lotteries: List<ApiLottery>

    public override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        Fabric.with(this, Crashlytics())
        mScannerView = ZBarScannerView(this)    // Programmatically initialize the scanner view
        setContentView(mScannerView)
    }


    public override fun onResume() {
        super.onResume()

        val allLotteries = getListFromExtra<ApiLottery>(LOTTERIES_LIST_KEY)

        // A missing or empty list leaves the camera off and returns to the main screen.
        if (allLotteries == null || allLotteries.size == 0) {
            goToMainActivity()
        } else {
            lotteries = allLotteries

            mScannerView.setResultHandler(this) // Register ourselves as a handler for scan results.
            mScannerView.startCamera()          // Start camera on resume
        }
    }

    public override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()           // Stop camera on pause
    }

    override fun handleResult(rawResult: Result?) {
        val barCode = rawResult?.contents
        if (barCode == null) {
            onWrongBarcode(null)
            return
        }

        // A new reader is built for each scan from the current lottery list. It rejects a code by
        // throwing IllegalArgumentException, and that exception's message becomes the toast text.
        val reader = BarCodeReader(this, lotteries)

        val decodedBarcode: DecodedBarCode?

        try {
            decodedBarcode = reader.readBarcode(barCode)
        } catch (e: IllegalArgumentException) {
            onWrongBarcode(e.message)
            return
        }

        playNotificationSound()
        vibrate()

        val intent = Intent(this, BarcodeCheckActivity::class.java).apply {
            // The decoded barcode travels as an intent extra, and BarcodeCheckActivity reads it
            // back under the same key.
            putExtra(BARCODE_KEY, decodedBarcode)
        }
        startActivity(intent)
    }

    private fun onWrongBarcode(errMsg: String?) {
        val message = errMsg ?: getString(R.string.msg_invalid_barcode)
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        // The scanner stops delivering results after each handleResult call, so the preview must
        // be resumed before another scan can happen. The success path skips this because a new
        // activity takes over.
        mScannerView.resumeCameraPreview(this)
    }
}
