/*
 * Activity helpers for runtime permissions, reading the device id and phone number, opening the
 * main and ticket-detail screens, running server calls off the UI thread, and playing a sound or
 * vibrating. loadPhoneInfo reads phone data at once when READ_PHONE_STATE is held. Otherwise it
 * goes through requirePermission, which either shows a rationale dialog or requests directly
 * through makePermissionRequest. readPhoneInfo checks the permission again itself, so calling it
 * early is harmless.
 */
package com.branetra.dealer.tools

import android.Manifest.permission.READ_PHONE_STATE
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.branetra.dealer.BARCODE_MODE_KEY
import com.branetra.dealer.LOTO_TICKET_KEY
import com.branetra.dealer.MainActivity
import com.branetra.dealer.R
import com.branetra.dealer.SHOW_TOAST_KEY
import com.branetra.dealer.TicketInfoActivity
import com.branetra.dealer.api.contracts.ApiTicket
import java.net.ConnectException
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.longToast
import org.jetbrains.anko.uiThread

/**
 * Passed to requestPermissions so the activity's permission-result handler can tell this request
 * apart.
 */
const val READ_PHONE_STATE_REQUEST_CODE = 101

fun Activity.makePermissionRequest(permission: String, code: Int) {
    ActivityCompat.requestPermissions(this,
            arrayOf(permission),
            code)
}

/**
 * Does nothing if the permission is already granted. callbackAction runs only on the rationale
 * path, right after OK issues the request and so before the user answers the system prompt; on the
 * direct-request path it is never called.
 */
fun Activity.requirePermission(permissionId: String, rationaleMsg: String,
                               requestCode: Int, callbackAction: () -> Any?) {
    if (ContextCompat.checkSelfPermission(this,
                    permissionId)
            != PackageManager.PERMISSION_GRANTED) {
        Log.i(TAG, "Permission $permissionId denied")

        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        permissionId)) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            val builder = AlertDialog.Builder(this)
            builder.setMessage(rationaleMsg).setTitle("Permission required")

            builder.setPositiveButton("OK") { dialog, whichButton ->
                Log.i(TAG, "Permission request dialog OK button clicked")
                //user clicked OK button
                makePermissionRequest(permissionId, requestCode)
                callbackAction()
            }

            val requestPhoneDialog = builder.create()
            requestPhoneDialog.show()
        } else {
            // No explanation needed, we can request the permission.
            makePermissionRequest(permissionId, requestCode)
        }
    }
}

/**
 * Always returns null; phone info reaches the caller only through callbackAction, either at once
 * or from the rationale dialog's OK button.
 */
fun Activity.loadPhoneInfo(callbackAction: (PhoneInfo) -> Any?): PhoneInfo? {
    val rationaleMsg = getString(R.string.rationale_phone_info)

    if (ContextCompat.checkSelfPermission(this,
                    READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
        callbackAction(this.readPhoneInfo())
    } else {
        requirePermission(READ_PHONE_STATE, rationaleMsg, READ_PHONE_STATE_REQUEST_CODE) {
            val phoneInfo = this.readPhoneInfo()
            callbackAction(phoneInfo)
        }
    }

    return null
}

/**
 * Gives the IMEI on API 26 and up, or else the legacy device id, together with the line number; a
 * null id becomes "-". A missing permission, no TelephonyManager or any exception all yield
 * PhoneInfo with both fields empty.
 */
@SuppressLint("HardwareIds")
fun Activity.readPhoneInfo(): PhoneInfo {
    try {
        if (ContextCompat.checkSelfPermission(this,
                        READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val telephonyService = this.getSystemService(Context.TELEPHONY_SERVICE)
            if (telephonyService is TelephonyManager) {
                val deviceId: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    telephonyService.imei
                else
                    telephonyService.deviceId;

                return PhoneInfo(deviceId ?: "-", telephonyService.line1Number)
            }
        }
    } catch (ex: Exception) {
        Log.e(TAG, ex.message, ex)
    }

    return PhoneInfo("", "")
}

/**
 * Builds a drawable name from the id, e.g. lotteryId 7 looks up loto_7; getIdentifier returns 0
 * when no such drawable exists.
 */
fun Activity.getLotteryImageId(lotteryId: Int): Int {
    val imageName = "loto_$lotteryId"
    return resources.getIdentifier(imageName, "drawable", packageName)
}

fun Activity.goToMainActivity(toastTextResId:Int?=null) {
    val mainActIntent = Intent(this, MainActivity::class.java)

    // If MainActivity is already in the task, the activities above it are cleared, so the user
    // lands back on it rather than on a deeper screen.
    mainActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

    if (toastTextResId!=null)
        // Only added when given, so the receiver can treat a missing SHOW_TOAST_KEY as no toast.
        mainActIntent.putExtra(SHOW_TOAST_KEY, toastTextResId)

    this.startActivity(mainActIntent)
}

fun Activity.goToTicketDetails(ticket:ApiTicket, barcodeMode:Boolean) {
    var ticketInfoIntent = Intent(this, TicketInfoActivity::class.java)

    // ApiTicket is Serializable, so the receiver reads it back under LOTO_TICKET_KEY.
    ticketInfoIntent.putExtra(LOTO_TICKET_KEY,
            ticket)
    ticketInfoIntent.putExtra(BARCODE_MODE_KEY,
            barcodeMode)

    this.startActivity(ticketInfoIntent)
}

fun Activity.showConnectExceptionToast() {
    this.longToast(this.getString(R.string.tst_err_cant_connect))
}

fun Activity.getExceptionTextResId(exception: Exception?, defaultErrResId:Int): Int {

    // Only a ConnectException maps to the can't-connect message; null or any other exception falls
    // back to defaultErrResId.
    if (exception != null && (exception is ConnectException)) {
        return R.string.tst_err_cant_connect
    }else
        return defaultErrResId
}

/**
 * The finally block posts uiCallBack to the UI thread whether srvCall succeeded or threw, with the
 * result or the caught exception; both null means srvCall returned null.
 */
fun <T> Activity.loadDataFromSrv(srvCall:() -> T,
                                 uiCallBack: (T?, Exception?) -> Any?) {

    this.doAsync {

        var exception:Exception? = null
        var result:T? = null

        try  {
            result = srvCall()
        }catch (ex:Exception) {
            exception = ex;
        }finally {
            uiThread {
                uiCallBack(result, exception)
            }
        }
    }
}

 /**
  * Returns null when the extra is absent or not a List; element types are not checked, so a
  * mismatch shows only when an element is used as T.
  */
 inline fun <reified T: Any?> Activity.getListFromExtra(key: String) : List<T>?  {
    val tempList = intent.getSerializableExtra(key)

    if (tempList!=null) {
        if (tempList is List<*>) {
            return tempList as List<T>
        }
    }

    return null
}

fun Activity.playNotificationSound() {
    // Any failure, including a null ringtone, is printed and swallowed.
    try {
        val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        val r = RingtoneManager.getRingtone(applicationContext, notification);
        r.play();
    } catch (ex:Exception) {
        ex.printStackTrace();
    }
}

fun Activity.vibrate() {
    val v = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    // Vibrate for 500 milliseconds
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        v.vibrate(VibrationEffect.createOneShot(500,
                VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        v.vibrate(500)
    }
}
