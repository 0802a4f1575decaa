/*
 * Covers the main screen: its two buttons and the version label at start, and the version check
 * against the local API. It also covers the forced update when the server reports a newer version,
 * the lottery load that comes before the list or the scanner opens, and a failed load. Tests
 * without withApi have no server to answer them, which lets the screen's waiting and failure
 * states be seen.
 */
package com.branetra.dealer

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A controller rather than a built activity, so a test can pause and resume the same screen.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java)

    @Test
    fun startsWithBothButtonsAndTheVersionCheckLabel() {
        // Nothing listens at the configured address, so the version check never answers.
        val activity = main.setup().get()
        assertTrue(activity.shown(R.id.btn_check_bar_code) && activity.shown(R.id.btn_search_by_num))
        // No load runs until a button is pressed, so the progress bar starts hidden.
        assertFalse(activity.shown(R.id.pb_progress_bar))
        assertEquals("Checking version…", activity.text(R.id.tv_version))
    }

    @Test
    fun showsTheAppVersionOnceTheServerAnswers() = withApi {
        val activity = main.setup().get()
        // With the data file's version left as it is, the label must read "Version 1.0" and no
        // update dialog may appear.
        idleUntil { activity.text(R.id.tv_version) == "Version 1.0" }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun newerVersionOnTheServerAsksForAnUpdateThatCantBeCancelled() = withApi(appVersion = 2) {
        val activity = main.setup().get()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Not cancelable, so neither back nor a touch outside the dialog may close it.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work that the click posted before the test reads the started intent.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=com.branetra.dealer", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun buttonsLoadTheLotteriesThenOpenTheListOrTheScanner() = withApi {
        val activity = main.setup().get()
        activity.findViewById<View>(R.id.btn_search_by_num).performClick()
        // While the lotteries load, the progress bar shows in place of the buttons.
        assertTrue(activity.shown(R.id.pb_progress_bar))
        assertFalse(activity.shown(R.id.btn_search_by_num))
        val list = next(activity, LotteryTypeActivity::class.java)
        // The list screen must receive the lotteries in the server's order, ids 3, 7 and 12.
        assertEquals(listOf(3, 7, 12), list.loadedLotteries.map { it.id })

        // Pauses and resumes the screen, as leaving for the list and coming back would, before the
        // second button is pressed.
        main.pause().resume()
        activity.findViewById<View>(R.id.btn_check_bar_code).performClick()
        nextIntent(activity, BarCodeScannerActivity::class.java)
    }

    @Test
    fun failedLoadToastsAndBringsTheButtonsBack() {
        // There is no withApi here, so the load can't connect.
        val activity = main.setup().get()
        activity.findViewById<View>(R.id.btn_search_by_num).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.tst_err_cant_connect), ShadowToast.getTextOfLatestToast())
        // After the failure the buttons are back and the progress bar is hidden, ready for another
        // try.
        assertTrue(activity.shown(R.id.btn_check_bar_code) && activity.shown(R.id.btn_search_by_num))
        assertFalse(activity.shown(R.id.pb_progress_bar))
    }
}
