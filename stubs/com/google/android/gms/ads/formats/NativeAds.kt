/*
 * Stand-in for the ad SDK's native ad formats (see ../Ads.kt): the ad with its assets, the view
 * that it is registered with, and the media view.
 */
package com.google.android.gms.ads.formats

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

class UnifiedNativeAd(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val icon: Image?,
    val price: String?,
    val store: String?,
    val starRating: Double?,
    val advertiser: String?,
    val mediaContent: MediaContent?
) {
    class Image(val drawable: Drawable?)

    class MediaContent(val mainImage: Drawable?)

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}

class UnifiedNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    lateinit var mediaView: MediaView
    /**
     * Reading a view that was never set throws here, where the SDK's getters give null.
     */
    lateinit var headlineView: View
    lateinit var bodyView: View
    lateinit var callToActionView: View
    lateinit var iconView: View
    lateinit var priceView: View
    lateinit var starRatingView: View
    lateinit var storeView: View
    lateinit var advertiserView: View
    /** Registers the view for the ad's clicks, which this stand-in does not track. */
    fun setNativeAd(ad: UnifiedNativeAd) {}
}

/** Shows the ad's main image. */
class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val image = ImageView(context).also { addView(it, LayoutParams(-1, -1)) }

    fun setMediaContent(content: UnifiedNativeAd.MediaContent?) = image.setImageDrawable(content?.mainImage)

    fun setImageScaleType(scaleType: ImageView.ScaleType) {
        image.scaleType = scaleType
    }
}
