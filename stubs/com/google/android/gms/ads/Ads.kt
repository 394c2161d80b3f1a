/*
 * Stand-in for the ad SDK (com.google.android.gms.ads), which no registry serves in a version
 * with both formats.UnifiedNativeAd and interstitial.InterstitialAd.load. Only the members the
 * app calls. Loads need no network: a blank ad unit id fails with a LoadAdError, any other loads
 * a placeholder ad.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

object MobileAds {
    /**
     * The listener is called at once and with no status, where the SDK calls it when
     * initialization completes.
     */
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message) {
    companion object {
        /** The error of a load with this ad unit id, or null when it loads. */
        internal fun of(adUnitId: String) =
            if (adUnitId.isBlank()) LoadAdError(1, "Invalid request: blank ad unit id") else null
    }
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError?) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

/** A banner: a loaded ad shows a plain placeholder of the ad size. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var adSize: AdSize? = null
    var adUnitId: String = ""

    fun loadAd(request: AdRequest) {
        // A blank id here gives no ad and no notice, and a missing size falls back to 320 by 50,
        // where the SDK throws if the size or id is unset.
        if (LoadAdError.of(adUnitId) != null) return
        val density = resources.displayMetrics.density
        addView(TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.LTGRAY)
        }, LayoutParams(((adSize?.width ?: 320) * density).toInt(), ((adSize?.height ?: 50) * density).toInt()))
    }
}

/** Loads native ads; the loaded ad carries placeholder assets. */
class AdLoader private constructor(
    private val adUnitId: String,
    private val listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?
) {
    fun loadAd(request: AdRequest) {
        if (LoadAdError.of(adUnitId) != null) return
        listener?.onUnifiedNativeAdLoaded(
            UnifiedNativeAd(
                headline = "Placeholder ad",
                body = "A placeholder native ad",
                callToAction = "Open",
                icon = UnifiedNativeAd.Image(ColorDrawable(Color.GRAY)),
                price = "Free",
                store = "Store",
                starRating = 4.0,
                advertiser = "Advertiser",
                mediaContent = UnifiedNativeAd.MediaContent(ColorDrawable(Color.LTGRAY))
            )
        )
    }

    class Builder(private val context: Context, private val adUnitId: String) {
        private var listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) =
            apply { this.listener = listener }

        fun build() = AdLoader(adUnitId, listener)
    }
}
