/*
 * Start screen that shows an adaptive banner ad, asks for camera permission, checks the app
 * version against the server and sends the user to one of two ticket-check screens. Each onStart
 * runs the version check in the background until the update dialog has been shown once. Either
 * button hides both buttons behind the progress bar and loads the lottery list through
 * loadDataFromSrv. afterLotteriesLoad then either shows an error and brings the buttons back, or
 * starts the matching screen with the list. onResume restores the buttons when the user comes
 * back.
 */
package com.branetra.dealer

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.branetra.dealer.api.ApiClient
import com.branetra.dealer.api.contracts.ApiAppVersion
import com.branetra.dealer.api.contracts.ApiLottery
import com.branetra.dealer.tools.getExceptionTextResId
import com.branetra.dealer.tools.loadDataFromSrv
import io.fabric.sdk.android.Fabric
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.longToast
import org.jetbrains.anko.uiThread

/**
 * Intent extra key under which the lottery list is passed to the next screen; goToBarcodeScan and
 * goToTicketTypes both use it.
 */
const val LOTTERIES_LIST_KEY = "lotteries"
/**
 * Intent extra key for a string resource id. onStart shows it once as a long toast; 0 (the
 * getIntExtra default) means there is nothing to show.
 */
const val SHOW_TOAST_KEY = "showToast"

class MainActivity : AppCompatActivity() {

  /**
   * Created in addAds and given its unit id and size in loadBanner.
   */
  private lateinit var adView: AdView
  /**
   * Written on the background thread in checkAppVersion and read in its uiThread block; stays null
   * if the package info can't be read.
   */
  var versionName: String? = null
  /**
   * Once true, onStart skips checkAppVersion, so a second update dialog is never stacked on the
   * first.
   */
  private var updateRequestIsShown = false

  companion object {
    private var AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
  }

  lateinit var btnCheckBarCode: Button
  lateinit var btnSearchByNum: Button

  lateinit var tvVersion: TextView
  /**
   * setContentView must run before addAds and the findViewById calls. tvVersion shows the checking
   * caption until checkAppVersion replaces it. The camera permission is requested only when it is
   * not already granted.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
    Fabric.with(this, Crashlytics())
    addAds()
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
    }
    btnCheckBarCode = findViewById(R.id.btn_check_bar_code)
    btnCheckBarCode.setOnClickListener {
      onClickCheckBarCode()
    }
    btnSearchByNum = findViewById(R.id.btn_search_by_num)
    btnSearchByNum.setOnClickListener { onClickSearchNum() }
    tvVersion = findViewById(R.id.tv_version)
    tvVersion.setText(R.string.cpt_version_check)
  }

  /**
   * mAdViewContainer must be assigned before loadBanner, because getAdSize reads its width.
   */
  private fun addAds() {
    MobileAds.initialize(this) {}
    mAdViewContainer = findViewById(R.id.adViewContainer)
    adView = AdView(this)
    mAdViewContainer.addView(adView)
    loadBanner()
  }

  override fun onResume() {
    super.onResume()
    showProgress(false)
  }

  override fun onStart() {
    super.onStart()
    var showToastResId = intent.getIntExtra(SHOW_TOAST_KEY, 0)
    if (showToastResId != 0) {
      longToast(showToastResId)
      // Removing the extra keeps the same toast from appearing again on the next onStart.
      intent.removeExtra(SHOW_TOAST_KEY)
    }
    if (updateRequestIsShown.not()) {
      checkAppVersion()
    }
  }

  /**
   * The server call runs off the main thread. An exception or a null result is logged and ends the
   * task without touching the UI. Example: server version 12 against installed versionCode 11
   * shows the dialog, while 11 or lower does not.
   */
  private fun checkAppVersion() {
    doAsync {
      var apiAppVersion: ApiAppVersion?
      try {
        apiAppVersion = ApiClient().getAppVersion()
      } catch (e: Exception) {
        Crashlytics.log(Log.ERROR, "CheckAppVersion", "Couldn't get latest app version")
        return@doAsync
      }
      var requestForUpdate = false
      if (apiAppVersion == null) {
        Crashlytics.log(Log.ERROR, "CheckAppVersion", "Couldn't get latest app version")
        return@doAsync
      }
      // If NameNotFoundException is thrown, requestForUpdate stays false and versionName may stay
      // null, so the caption is not replaced.
      try {
        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0);
        val version = pInfo.versionCode
        versionName = pInfo.versionName

        if (apiAppVersion.version > version) {
          requestForUpdate = true
        }
      } catch (ex: PackageManager.NameNotFoundException) {
        Crashlytics.log(Log.ERROR, "CheckAppVersion", "Couldn't read current version - ${ex.message}")
        ex.printStackTrace()
      }
      // Dialog and TextView changes must run on the main thread.
      uiThread {
        if (requestForUpdate) {
          showRequestForUpdate()
        }
        if (!versionName.isNullOrEmpty()) {
          tvVersion.text = getString(R.string.cpt_version, versionName)
          tvVersion.visibility = TextView.VISIBLE
        }
      }
    }
  }

  internal fun showRequestForUpdate() {

    // Create a new AlertDialog.Builder for a request update dialog
    // add a button
    val builder = AlertDialog.Builder(this);
    builder.setMessage(getString(R.string.dlg_new_version_available))
      .setTitle(getString(R.string.dlg_title_pls_update_app));
    builder.setCancelable(false)
    builder.setPositiveButton(getString(R.string.dlg_btn_update)) { dialog, id ->
      Log.i(ContentValues.TAG, "Request for update OK button clicked")
      val appPackageName = packageName
      try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
      } catch (anfe: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
      }
    }

    // Create the AlertDialog from the builder
    val dialog = builder.create()

    // Show the Dialog
    dialog.show()
    // Keep the dialog on screen whenever it gets dismissed
    dialog.setOnDismissListener { dialog.show() }

    updateRequestIsShown = true
  }

  private fun onClickSearchNum() {
    loadLotteries(TicketCheckMode.NUMBER)
  }

  private fun onClickCheckBarCode() {
    loadLotteries(TicketCheckMode.BARCODE)
  }

  /**
   * Defaults to true. The progress bar and the two buttons are never visible together: true shows
   * the bar and hides both buttons.
   */
  private fun showProgress(show: Boolean = true) {
    val pbProgressBar = findViewById<ProgressBar>(R.id.pb_progress_bar)
    pbProgressBar.visibility = if (show) View.VISIBLE else View.GONE
    btnCheckBarCode.visibility = if (!show) View.VISIBLE else View.GONE
    btnSearchByNum.visibility = if (show) View.GONE else View.VISIBLE

  }

  /**
   * The mode is passed through the callback, so one load path serves both buttons.
   */
  private fun loadLotteries(ticketCheckMode: TicketCheckMode) {
    showProgress()
    this.loadDataFromSrv({
      ApiClient().getLotteries()
    }, { data: List<ApiLottery>?, e: Exception? ->
      afterLotteriesLoad(data, e, ticketCheckMode)
    })
  }

  /**
   * A null list counts as failure whatever e is, and toast_err_short is passed as the fallback
   * message. On success the progress bar stays visible until onResume hides it on return.
   */
  private fun afterLotteriesLoad(data: List<ApiLottery>?, e: Exception?, ticketCheckMode: TicketCheckMode) {
    if (data == null) {
      val exceptionTextResId = getExceptionTextResId(e, R.string.toast_err_short)
      longToast(exceptionTextResId)
      showProgress(false)
    } else {
      when (ticketCheckMode) {
        TicketCheckMode.BARCODE -> this.goToBarcodeScan(data)
        TicketCheckMode.NUMBER -> this.goToTicketTypes(data)
      }
    }
  }

  private fun goToBarcodeScan(lotteries: List<ApiLottery>) {
    val intent = Intent(this, BarCodeScannerActivity::class.java)
    // The list is copied into an ArrayList so putExtra receives a concrete list type.
    intent.putExtra(LOTTERIES_LIST_KEY, ArrayList(lotteries))
    startActivity(intent)
  }

  private fun goToTicketTypes(lotteries: List<ApiLottery>) {
    val intent = Intent(this, LotteryTypeActivity::class.java)
    intent.putExtra(LOTTERIES_LIST_KEY, ArrayList(lotteries))
    startActivity(intent)
  }

  lateinit var mAdViewContainer: FrameLayout
  /**
   * Before layout the container width is 0, so the screen width is used instead. Pixels are
   * converted to dp for the ad size, e.g. 1080 px / 2.625 density = 411 dp.
   */
  private fun getAdSize(): AdSize {
    // Determine the screen width (less decorations) to use for the ad width.
    val display = windowManager.defaultDisplay
    val outMetrics = DisplayMetrics()
    display.getMetrics(outMetrics)

    val density: Float = outMetrics.density

    var adWidthPixels: Float = mAdViewContainer.width.toFloat()
    if (adWidthPixels == 0f) {
      adWidthPixels = outMetrics.widthPixels.toFloat()
    }

    val adWidth: Int = (adWidthPixels / density).toInt()

    // Get adaptive ad size and return for setting on the ad view.
    return AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth)
  }

  /**
   * The unit id and size must be set before loadAd is called.
   */
  private fun loadBanner() {
    adView.adUnitId = AD_UNIT_ID
    val adSize = getAdSize()

    // Set the adaptive ad size on the ad view.
    adView.setAdSize(adSize)
    val adRequest = AdRequest.Builder().build()

    adView.loadAd(adRequest)
  }
}
