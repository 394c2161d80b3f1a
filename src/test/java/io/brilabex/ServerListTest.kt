/*
 * Robolectric tests of the server picker, the home screen's back handling, ad loading and the ads
 * a subscriber sees. Each test opens the app through the TestSupport helpers, acts through clicks
 * and back presses, then checks views and the server stored by UserDataSource. The Apphud
 * subscription flag lives in a singleton object, so endSubscription clears it after every test.
 */
package io.brilabex

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.apphud.sdk.Apphud
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import io.brilabex.data.local.UserDataSource
import io.brilabex.home.HomeFragment
import io.brilabex.home.ServerListFragment
import io.brilabex.start.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerListTest {

    /**
     * Without this reset, aSubscriberSeesNoBannerOrNativeAd would leave the flag on, and later
     * tests in the same process would find the ad containers gone.
     */
    @After
    fun endSubscription() = Apphud.setActiveSubscriptionForTest(false)

    @Test
    fun pickingAFreeServerShowsItOnHome() {
        val activity = home()
        // Netherlands is expected to be a free server, so the free_server badge shows and the
        // stored server's iso_code is "nl".
        activity.pickServer("Netherlands")
        assertEquals("Netherlands", activity.text(R.id.tv_current_location))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.free_server).visibility)
        assertEquals("nl", UserDataSource().getCurrentServer()!!.iso_code)
    }

    @Test
    fun backOnTheListGoesHomeAndBackOnHomeIsNotTakenByTheList() {
        val activity = home()
        activity.click(R.id.btn_change_server_main)
        // Back from the list is expected to return to HomeFragment, not close the activity.
        activity.pressBack()
        assertTrue(Host.screen(activity) is HomeFragment)
        activity.pressBack()
        assertTrue(Host.screen(activity) is ServerListFragment)
    }

    @Test
    fun pickingAVipServerAndEarningTheRewardShowsItWithTheCrown() {
        val activity = home()
        activity.pickServer("Germany")
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The switch can finish in posted work, so the test polls with Host.idleUntil instead of
        // reading the text once.
        assertTrue(Host.idleUntil { activity.text(R.id.tv_current_location) == "Germany" })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_crown_vip).visibility)
        assertTrue(UserDataSource().getCurrentServer()!!.isVip)
    }

    @Test
    fun adsReportFalseWhenTheLoadFails() {
        // This uses Host.launch instead of home(), because the ad helpers only need an activity
        // and not a loaded home screen.
        val activity = Host.launch().get()
        val results = mutableListOf<Boolean>()
        // A blank ad unit id makes the stubbed load fail through LoadAdError.of, and any other id
        // loads, so the calls give false, false, true, true.
        showInterstitialAd("", "test", activity) { loaded, _ -> results += loaded }
        showRewardAd("", "test", activity) { results += it }
        showInterstitialAd("<UNIT>", "test", activity) { loaded, _ -> results += loaded }
        showRewardAd("<UNIT>", "test", activity) { results += it }
        // The expected list assumes every callback has run, in call order, before this line; the
        // stubbed loads call back before they return.
        assertEquals(listOf(false, false, true, true), results)
    }

    @Test
    fun populateUnifiedNativeAdViewHidesTheViewsOfMissingAssets() {
        val activity = home()
        val adView = activity.findViewById<UnifiedNativeAdView>(R.id.native_ad_view)
        // Home has already filled the view from the stubbed AdLoader's placeholder ad, so all
        // assets show before the partial ad replaces it.
        assertEquals("Placeholder ad", (adView.headlineView as TextView).text)
        assertEquals(View.VISIBLE, adView.bodyView.visibility)
        populateUnifiedNativeAdView(UnifiedNativeAd("Only a headline", null, null, null, null, null, null, null, null), adView)
        assertEquals("Only a headline", (adView.headlineView as TextView).text)
        // A missing icon is expected to collapse to GONE, while the six other missing assets below
        // only turn INVISIBLE and keep their space.
        assertEquals(View.GONE, adView.iconView.visibility)
        val hidden = listOf(adView.bodyView, adView.callToActionView, adView.priceView, adView.storeView, adView.starRatingView, adView.advertiserView)
        assertEquals(List(6) { View.INVISIBLE }, hidden.map { it.visibility })
    }

    @Test
    fun aSubscriberSeesNoBannerOrNativeAd() {
        // The flag is set before home() so that the activity already sees the subscription when it
        // sets up its ad containers.
        Apphud.setActiveSubscriptionForTest(true)
        val activity = home()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.banner_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.native_ads_container).visibility)
    }
}
