/*
 * Covers buying. This includes the subscription screen reached from the server list, the scan,
 * scan-result and clean onboarding that a stored config with enableOnboarding turns on, and the
 * two period parsers. The onboarding screens run on looper time, so the waits below follow their
 * durations: the splash, then the scan, then the clean.
 */
package io.brilabex

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.navigation.findNavController
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.parseSubPeriod
import io.brilabex.data.parseTrialPeriod
import io.brilabex.data.remote.models.SubscribeConfig
import io.brilabex.home.HomeFragment
import io.brilabex.home.SubscribeFragment
import io.brilabex.home.models.SubDesc
import io.brilabex.onboarding.CleanFragment
import io.brilabex.onboarding.ScanFragment
import io.brilabex.onboarding.ScanResultFragment
import io.brilabex.start.Host
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    @Test
    fun subscriptionScreenShowsTheProductsAndAnUnpaidPurchaseStaysOnIt() {
        val activity = home()
        // pickServer chooses Japan. The dialog that follows is answered with its negative button,
        // which the assertions show leads to the subscription screen.
        activity.pickServer("Japan")
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The condition holds at once, so this is a single idle() of the main looper.
        Host.idleUntil { true }
        // The three products appear in order. The third is the twelve-month plan, and the centre
        // badge is visible by default.
        assertEquals(listOf("$2.99", "$6.99", "$39.99"),
            listOf(R.id.sub_one_price, R.id.sub_two_price, R.id.sub_three_price).map { activity.text(it) })
        assertEquals(activity.getString(R.string.sub_period_months, 12), activity.text(R.id.sub_three_time))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.center_plan).visibility)
        activity.click(R.id.one_sub)
        // Choosing the first plan moves the highlight from the centre to the left.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.left_plan, R.id.center_plan).map { activity.findViewById<View>(it).visibility })
        // With no paid purchase, the purchase button keeps this screen and stores nothing.
        activity.click(R.id.cardView2)
        assertTrue(Host.screen(activity) is SubscribeFragment)
        assertNull(UserDataSource().getLastPurchase())
        activity.pressBack()
        assertTrue(Host.screen(activity) is HomeFragment)
        // Back from home returns to the subscription screen, so home was pushed over it.
        activity.pressBack()
        assertTrue(Host.screen(activity) is SubscribeFragment)
    }

    @Test
    fun scanThenScanResultPurchaseThenCleanThenHome() {
        // A stored config with onboarding enabled sends the launch into the scan instead of the
        // introduction.
        UserDataSource().setUserAttributionData(SubscribeConfig(enableOnboarding = true))
        val activity = Host.launch().get()
        Host.wait(Duration.ofSeconds(5))
        // Five seconds cover the splash, and nine more let the scan finish and show its result.
        Host.wait(Duration.ofSeconds(9))
        assertTrue(Host.screen(activity) is ScanResultFragment)
        activity.click(R.id.cardView3)
        assertTrue(Host.screen(activity) is CleanFragment)
        // Tapping the scan result's button stored a purchase.
        assertTrue(UserDataSource().getLastPurchase() != null)
        // Eleven seconds let the clean reach its done state.
        Host.wait(Duration.ofSeconds(11))
        assertEquals(activity.getString(R.string.onboarding_vpn_title_clean_remove_done), activity.text(R.id.scan_status))
        activity.click(R.id.btn_end_clean)
        assertTrue(Host.screen(activity) is HomeFragment)
        // The onboarding screens' Back blocks went with them.
        activity.pressBack()
        assertTrue(Host.screen(activity) is CleanFragment)
    }

    @Test
    fun aScanResumedInItsLastSecondsShowsTheResultOnce() {
        UserDataSource().setUserAttributionData(SubscribeConfig(enableOnboarding = true))
        val controller = Host.launch()
        // The scan ends about 14 s after launch (5 + 9), so at 12.5 s it is still running, 1.5 s
        // before its end. The three seconds after the resume run past that end.
        Host.wait(Duration.ofMillis(12500))
        assertTrue(Host.screen(controller.get()) is ScanFragment)
        controller.pause().resume()
        Host.wait(Duration.ofSeconds(3))
        val navigation = controller.get().findNavController(R.id.nav_host_fragment)
        assertEquals(R.id.navigation_scan_result, navigation.currentDestination!!.id)
        // The result sits directly above the scan, so the resume did not navigate a second time.
        assertEquals(R.id.navigation_scan, navigation.previousBackStackEntry!!.destination.id)
    }

    @Test
    fun parseSubPeriodReadsEachUnitAsMonthsOrDays() {
        val context = RuntimeEnvironment.getApplication()
        // P1Y gives 12 under the months string, P3M gives 3 under the month string and P2W gives
        // 14 days. P3D and P12M both come back as empty text with 0.
        assertEquals(SubDesc(context.getString(R.string.sub_period_months, 12), 12), parseSubPeriod("P1Y", context))
        assertEquals(SubDesc(context.getString(R.string.sub_period_month, 3), 3), parseSubPeriod("P3M", context))
        assertEquals(SubDesc(context.getString(R.string.sub_period_days, 14), 14), parseSubPeriod("P2W", context))
        assertEquals(SubDesc("", 0), parseSubPeriod("P3D", context))
        assertEquals(SubDesc("", 0), parseSubPeriod("P12M", context))
    }

    @Test
    fun parseTrialPeriodReadsEachUnit() {
        // Each unit keeps its count with its own word. The unknown unit X, P12M and null all give
        // an empty string.
        assertEquals(listOf("1 year", "6 month", "2 week", "3 days", "", "", ""),
            listOf("P1Y", "P6M", "P2W", "P3D", "P3X", "P12M", null).map { parseTrialPeriod(it) })
    }
}
