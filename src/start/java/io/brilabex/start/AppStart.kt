/*
 * Runs the app end to end as a single Robolectric test and prints each screen it passes and what
 * home finally shows. The splash gets five seconds of looper time. The introduction is closed only
 * when it is the current screen, so a launch that skips it goes straight on. Home's text is read
 * only after Host.idleUntil has seen the home fragment and then a non-empty location.
 */
package io.brilabex.start

import android.widget.TextView
import androidx.cardview.widget.CardView
import io.brilabex.R
import io.brilabex.home.HomeFragment
import io.brilabex.onboarding.IntroductionFragment
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches the app under Robolectric against the stand-ins, goes through the splash
 * (and, on a first launch, closes the introduction, as a user does) and prints what home shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Host.launch().get()
        println("screen: splash")
        Host.wait(Duration.ofSeconds(5))
        if (Host.screen(activity) is IntroductionFragment) {
            println("screen: introduction")
            activity.findViewById<CardView>(R.id.btn_close_introduce).performClick()
        }
        Host.idleUntil { Host.screen(activity) is HomeFragment }
        // The location is filled after the home fragment appears, so it gets its own wait. If
        // idleUntil gives up, the prints show whatever text is there.
        Host.idleUntil { activity.findViewById<TextView>(R.id.tv_current_location)?.text?.isNotEmpty() == true }
        println("screen: home")
        println("location: " + activity.findViewById<TextView>(R.id.tv_current_location)?.text)
        println("connection status: " + activity.findViewById<TextView>(R.id.tv_connection_status)?.text)
        println("button: " + activity.findViewById<TextView>(R.id.tv_connection_status_small)?.text)
    }
}
