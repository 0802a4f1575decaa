package com.branetra.dealer

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.branetra.dealer.api.BASE_URL
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

/** Runs block with the stand-in lottery API listening where the app is set to look for it. */
fun withApi(appVersion: Int? = null, block: () -> Unit) {
    // The port comes from BASE_URL, so the app's own requests reach this server.
    val server = ApiServer.start(URI(BASE_URL).port, ApiServer.DATA_FILE, appVersion)
    try {
        block()
    } finally {
        // Stopped in finally, so the port is free for the next test even when the block fails.
        server.stop(0)
    }
}

/** Runs the UI work that the app's background calls post until done holds. */
fun idleUntil(done: () -> Boolean) {
    // After 10 seconds the loop fails with "timed out" instead of hanging.
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets background threads make progress between runs of the main looper.
        Thread.sleep(10)
    }
}

/** The intent of the screen that activity starts next, past permission requests; it must be screen. */
fun nextIntent(activity: Activity, screen: Class<out Activity>): Intent {
    var intent: Intent? = null
    idleUntil {
        intent = shadowOf(activity).nextStartedActivity
        // Each call consumes one started intent. Permission requests come as intents with this
        // action and are passed over.
        intent != null && intent!!.action != PackageManager.ACTION_REQUEST_PERMISSIONS
    }
    // Compares class names, so a different screen fails here.
    assertEquals(screen.name, intent!!.component!!.className)
    return intent!!
}

/** Opens the screen that activity starts next, as the app starts it. */
fun <T : Activity> next(activity: Activity, screen: Class<T>): T =
        Robolectric.buildActivity(screen, nextIntent(activity, screen)).setup().get()

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
