/*
 * Shows the launch splash, waits a fixed time, shows an interstitial ad if one is ready, then
 * routes the user onward. Subscribers skip all of this and go straight home on resume. For
 * everyone else, each resume starts an ad load when none is cached in GuardApp and starts a
 * countdown that onPause cancels. The ad slot in GuardApp is shared state: loadAd fills it on
 * success and clears it once the ad is shown, then loads the next one at once.
 */
package io.brilabex.onboarding

import android.content.res.Configuration
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.apphud.sdk.Apphud
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import io.brilabex.GuardApp
import io.brilabex.R
import io.brilabex.data.HOME_SCREEN_ON_START
import io.brilabex.data.interAdUnits
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.trackEvent

class SplashFragment : Fragment(){

    /**
     * Held so that onPause can cancel the countdown started in onResume. This keeps the navigation
     * in onFinish from firing while the fragment is not resumed.
     */
    var timer:CountDownTimer?=null
    var time:Long = 8000

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {}
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        // Only UI_MODE_NIGHT_YES selects the dark splash. Any other stored theme value falls back
        // to the light one.
        return when (UserDataSource().getAppTheme()){
            Configuration.UI_MODE_NIGHT_NO -> inflater.inflate(R.layout.fragment_wh_splash, container, false)
            Configuration.UI_MODE_NIGHT_YES -> inflater.inflate(R.layout.fragment_bl_splash, container, false)
            else -> inflater.inflate(R.layout.fragment_wh_splash, container, false)

        }

    }

    override fun onResume() {
        super.onResume()

        // Returns before the ad load and the timer are set up, so subscribers never see an ad or
        // any onboarding route.
        if (Apphud.hasActiveSubscription()) {
            findNavController().navigate(R.id.navigation_home)
            return
        }

        val builder = NavOptions.Builder()
        builder.setEnterAnim( R.anim.frag_enter)
            .setExitAnim(R.anim.frag_out)
            .setPopEnterAnim(R.anim.frag_enter)
            .setPopExitAnim(R.anim.frag_out)
        // An ad cached by an earlier load is kept and shown, instead of requesting another.
        if (GuardApp.mInterstitialAd == null)
            loadAd()
        // Waits 5000 ms with a tick every 500 ms, about 10 ticks, all ignored. Each resume starts
        // a new timer, and onPause cancels it.
        timer = object : CountDownTimer(5000, 500){
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                // If no ad has loaded yet, the show is skipped and the navigation below still
                // happens.
                GuardApp.mInterstitialAd?.show(requireActivity())
                // Home once onboarding is passed; before that the scan flow when the campaign's
                // config enables onboarding, else the introduction.
                findNavController().navigate(
                    when {
                        UserDataSource().isOnboardingPassed() -> R.id.navigation_home
                        UserDataSource().getUserAttributionData()?.enableOnboarding == true -> R.id.navigation_scan
                        else -> R.id.navigation_introduction
                    }
                )
            }

        }.start()

    }


    override fun onPause() {
        super.onPause()
        timer?.cancel()
    }

    internal fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        // Captured so that both callbacks can report how long the load took. The difference is
        // divided by 1000 with integer division, so 2700 ms is reported as 2.
        val startTime = System.currentTimeMillis()
        // The ad unit is looked up under HOME_SCREEN_ON_START and the result is force-unwrapped,
        // so that key has to be present in interAdUnits.
        InterstitialAd.load(
            GuardApp.applicationContext(), interAdUnits[HOME_SCREEN_ON_START]!!, adRequest,
            object : InterstitialAdLoadCallback() {
                // A failed load leaves GuardApp.mInterstitialAd as it was. If the slot is still
                // empty, the timer's show call is skipped and the next resume tries loading again.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    trackEvent(
                        "event_app_open_failed_to_load_ad",
                        mapOf(
                            "reason" to loadAdError.message,
                            "code" to loadAdError.code
                        )
                    )
                    trackEvent(
                        "event_app_open_failed_to_load_ad_time", mapOf(
                            "time" to (System.currentTimeMillis() - startTime) / 1000
                        )
                    )
                    Log.e("AdsLogger", "event_app_open error "+  loadAdError.message)
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    trackEvent("event_app_open_ad_loaded")
                    trackEvent(
                        "event_app_open_ad_loaded_time", mapOf(
                            "time" to (System.currentTimeMillis() - startTime) / 1000
                        )
                    )
                    // Once the ad is on screen, the shared slot is cleared and a fresh load
                    // begins, so a later splash can have an ad ready.
                    interstitialAd.fullScreenContentCallback = (object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            GuardApp.mInterstitialAd = null
                            loadAd()
                        }

                    })
                    Log.e("AdsLogger", "event_app_open AdLoaded")
                    // Stored only after the callback is attached, so any ad the timer shows
                    // already carries it.
                    GuardApp.mInterstitialAd = interstitialAd
                }
            })
    }

}
