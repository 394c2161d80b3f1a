/*
 * Covers what happens before home: the splash timer, the first-launch introduction and its slides,
 * and a subscriber skipping the timer. It also covers home's info and theme buttons and the
 * getNetworkSpeed and isNetworkAvailable helpers. Launches go through Host and time passes as
 * main-looper time, so each navigation is checked after a set amount of it. Apphud's test
 * subscription flag is reset after every test so it cannot carry into the next one.
 */
package io.brilabex

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.apphud.sdk.Apphud
import io.brilabex.data.isNetworkAvailable
import io.brilabex.data.local.UserDataSource
import io.brilabex.home.HomeFragment
import io.brilabex.onboarding.IntroductionFragment
import io.brilabex.start.Host
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @After
    fun endSubscription() = Apphud.setActiveSubscriptionForTest(false)

    @Test
    fun firstLaunchShowsTheIntroductionWithItsSlidesThenHome() {
        val activity = Host.launch().get()
        // Five seconds of looper time carry a first launch past the splash.
        Host.wait(Duration.ofSeconds(5))
        assertTrue(Host.screen(activity) is IntroductionFragment)
        val pager = activity.findViewById<ViewPager2>(R.id.slides_pager)
        assertEquals(3, pager.adapter!!.itemCount)
        // The pager's first child is its internal RecyclerView. It is used only as the parent of a
        // holder that is bound to the third slide, index 2, without any scrolling.
        val slides = pager.getChildAt(0) as RecyclerView
        val holder = pager.adapter!!.createViewHolder(slides, 0)
        pager.adapter!!.bindViewHolder(holder, 2)
        assertEquals(activity.getString(R.string.slide_three_title),
            holder.itemView.findViewById<TextView>(R.id.slide_title).text)
        activity.click(R.id.btn_close_introduce)
        assertTrue(Host.screen(activity) is HomeFragment)
        assertTrue(UserDataSource().isOnboardingPassed())
        // The splash's and the introduction's Back blocks went with their screens.
        activity.pressBack()
        // Back pops home off the stack and lands on the introduction.
        assertTrue(Host.screen(activity) is IntroductionFragment)
    }

    @Test
    fun aSplashResumedAgainNavigatesOnce() {
        val controller = Host.launch()
        Host.wait(Duration.ofSeconds(1))
        // The activity is resumed a second time one second in. Six more seconds cover the splash
        // timer counted from either resume.
        controller.pause().resume()
        Host.wait(Duration.ofSeconds(6))
        assertTrue(Host.screen(controller.get()) is IntroductionFragment)
    }

    @Test
    fun aSubscriberGoesHomeOnceWithoutTheSplashTimer() {
        // The flag is set before launch, so the splash sees an active subscription from the start.
        Apphud.setActiveSubscriptionForTest(true)
        val activity = Host.launch().get()
        Host.wait(Duration.ofSeconds(6))
        val navigation = activity.findNavController(R.id.nav_host_fragment)
        // Home sits directly above the splash on the back stack, so it was navigated to only once.
        assertEquals(R.id.navigation_home, navigation.currentDestination!!.id)
        assertEquals(R.id.navigation_splash, navigation.previousBackStackEntry!!.destination.id)
    }

    @Test
    fun theInfoButtonShowsTheIntroduction() {
        val activity = home()
        activity.click(R.id.btn_about_main)
        assertTrue(Host.screen(activity) is IntroductionFragment)
        Host.wait(Duration.ofSeconds(2))
        // preview_theme is hidden again two seconds after the tap.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.preview_theme).visibility)
    }

    @Test
    fun theThemeSwitchShowsTheDarkHomeAndStoresTheTheme() {
        val activity = home()
        activity.click(R.id.dark_mode_btn)
        // The theme is stored as the UI_MODE_NIGHT_YES value.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, UserDataSource().getAppTheme())
        val root = (Host.screen(activity) as HomeFragment).requireView()
        assertEquals(activity.getColor(R.color.bg_dark), (root.background as ColorDrawable).color)
        Host.wait(Duration.ofSeconds(2))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.preview_theme).visibility)
    }

    @Test
    fun getNetworkSpeedPicksTheUnitAndRounds() {
        // Each case resets the received-byte total to 0, and another thread raises it to the given
        // total 300 ms later while getNetworkSpeed measures. That thread is joined before the next
        // case. 850 bytes reads as 0 KB, 1,500,000 as 1.5 MB, 150,000,000 as 150 MB and
        // 2,000,000,000 as 2.0 GB.
        val speeds = listOf(850, 1_500_000, 150_000_000, 2_000_000_000).map { bytes ->
            ShadowTrafficStats.setTotalRxBytes(0)
            val traffic = thread { Thread.sleep(300); ShadowTrafficStats.setTotalRxBytes(bytes) }
            getNetworkSpeed().also { traffic.join() }
        }
        assertEquals(listOf("0 KB", "1.5 MB", "150 MB", "2.0 GB"), speeds)
    }

    @Test
    fun isNetworkAvailableFollowsTheActiveNetwork() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        assertTrue(isNetworkAvailable(context))
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(isNetworkAvailable(context))
    }
}
