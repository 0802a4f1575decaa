package com.branetra.dealer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's run command. Opens the launcher screen in Robolectric against the
 * stand-in lottery API and prints what it shows once the version check has answered.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() = withApi {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for any change from the waiting caption rather than a fixed text, so it prints
        // whatever the server reports.
        idleUntil { activity.text(R.id.tv_version) != activity.getString(R.string.cpt_version_check) }
        // trimMargin strips each line up to the bar, so the output starts at column zero.
        println("""
            |== ${activity.title} ==
            |[${activity.text(R.id.btn_check_bar_code)}]
            |[${activity.text(R.id.btn_search_by_num)}]
            |${activity.text(R.id.tv_version)}""".trimMargin())
    }
}
