/*
 * Helpers shared by the Robolectric tests. They launch the app through Host, drive clicks, back
 * presses and list picks, and after each action they drain the main looper so that posted work has
 * run before a test reads views. launchHome marks onboarding as passed before launching, then
 * waits until home shows a location.
 */
package io.brilabex

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import io.brilabex.data.local.UserDataSource
import io.brilabex.start.Host
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Launches the app with onboarding passed and waits until home shows its location. */
fun home(): SplashActivity = launchHome().get()

fun launchHome(): ActivityController<SplashActivity> {
    // This must come before launch, or the app would open onboarding instead of home.
    UserDataSource().setOnboardingPassed(true)
    val controller = Host.launch()
    Host.wait(Duration.ofSeconds(5))
    // The test fails here if no location text appears while Host.idleUntil polls.
    assertTrue(Host.idleUntil { controller.get().text(R.id.tv_current_location).isNotEmpty() })
    return controller
}

/**
 * Gives an empty string when the view is missing or has no text, so callers can compare it or call
 * isNotEmpty without checking for null.
 */
fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString().orEmpty()

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun ComponentActivity.pressBack() {
    onBackPressedDispatcher.onBackPressed()
    shadowOf(Looper.getMainLooper()).idle()
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

/** Taps the server row that shows the country, in the server list. */
fun Activity.pickServer(country: String) {
    click(R.id.btn_change_server_main)
    val list = findViewById<RecyclerView>(R.id.list_servers)
    // RecyclerView creates rows only after it is measured and laid out. A 1080 by 4000 box makes
    // the rows that fit in it, and the search below reads only those children.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    val row = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tv_country_name)?.text == country }
    row.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
