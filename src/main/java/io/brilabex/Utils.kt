/*
 * Helpers for the app's dialogs, ads, local push notifications and traffic-speed display. The
 * interstitial and reward ad loaders each load through the application context, log analytics
 * events under a caller-given prefix, and attach the shared full-screen callback built by
 * createInterstitialCallback. setupPushNotifications registers the notification channel and then
 * schedules a repeating alarm to PushReceiver, while showNotification posts notifications on that
 * channel and opens SplashActivity on tap. getNetworkSpeed samples total device traffic over one
 * second and formats it with the KB/MB/GB constants, and populateUnifiedNativeAdView binds a
 * native ad's assets to a prepared layout.
 */
package io.brilabex

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.TrafficStats
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.apphud.sdk.Apphud
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.yandex.metrica.YandexMetrica

import io.brilabex.data.NOTIFY_CHANNEL_ID
import io.brilabex.data.PUSH_ID_EXTRA
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.trackEvent

import java.security.SecureRandom
import java.util.Locale

import kotlin.random.Random

/**
 * Inflates the layout into an untitled dialog with a transparent window background, and hands both
 * to dialogView before show() so the caller can bind views and listeners first.
 */
fun initDialog(layout: Int, layoutInflater: LayoutInflater, context: Context, dialogView: (AlertDialog, View) -> Unit) {
    val builder = AlertDialog.Builder(context)
    val view = layoutInflater.inflate(layout, null)
    builder.setView(view)
    val dialog = builder.create()
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialogView.invoke(dialog, view)
    dialog.show()
}

/**
 * With an active subscription this reports success with a null ad and tracks no events. Otherwise
 * it loads an ad and, on success, shows it only when showAd is true and then passes it to
 * resultCallback, so a caller with showAd = false gets the ad to show later. A failed load reports
 * (false, null).
 */
fun showInterstitialAd(adUnit: String, eventAdUnitPrefix: String, activity: Activity, showAd: Boolean = true, resultCallback: (Boolean, InterstitialAd?) -> Unit) {
    if (Apphud.hasActiveSubscription()) {
        resultCallback.invoke(true, null)
        return
    }
    trackEvent("${eventAdUnitPrefix}_request_interstital")
    // Load times are reported in whole seconds by Long division, so a load taking 2700 ms is
    // tracked as 2.
    var timeStartLoading = System.currentTimeMillis()
    Log.e("AdsLogger",   eventAdUnitPrefix + " - " + adUnit )
    val interstitialAdRequest = AdRequest.Builder().build()
    InterstitialAd.load(GuardApp.applicationContext(), adUnit, interstitialAdRequest, object : InterstitialAdLoadCallback() {

        override fun onAdFailedToLoad(adError: LoadAdError) {
            trackEvent("${eventAdUnitPrefix}_failed_to_load_ad", mapOf("reason" to adError.message, "code" to adError.code))
            trackEvent("${eventAdUnitPrefix}_failed_to_load_ad_time", mapOf("time" to (System.currentTimeMillis() - timeStartLoading) / 1000))
            Log.e("AdsLogger", "${eventAdUnitPrefix} error ${adError.message}")
            resultCallback.invoke(false, null)
        }

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            trackEvent("${eventAdUnitPrefix}_ad_loaded")
            trackEvent("${eventAdUnitPrefix}_ad_loaded_time", mapOf("time" to (System.currentTimeMillis() - timeStartLoading) / 1000))
            // The callback is attached before show() so the shown, dismissed and failed-to-show
            // events are all tracked under the same prefix.
            interstitialAd.fullScreenContentCallback = createInterstitialCallback(eventAdUnitPrefix)
            if (showAd) interstitialAd.show(activity)
            Log.e("AdsLogger", "${eventAdUnitPrefix} AdLoaded")
            resultCallback.invoke(true, interstitialAd)
        }
    })
}

/**
 * Loads a rewarded ad and shows it as soon as it loads. A failed load reports false, and there is
 * no subscription check here.
 */
fun showRewardAd(adUnit: String, eventAdUnitPrefix: String, activity: Activity, resultCallback: (Boolean) -> Unit) {
    Log.e("AdsLogger",   eventAdUnitPrefix + " - " + adUnit )
    trackEvent("${eventAdUnitPrefix}_request_reward")
    val rewardedAdRequest = AdRequest.Builder().build()
    RewardedAd.load(
        GuardApp.applicationContext(), adUnit, rewardedAdRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                trackEvent(
                    "${eventAdUnitPrefix}_failed_to_load_ad",
                    mapOf("reason" to adError.message, "code" to adError.code)
                )
                resultCallback.invoke(false)
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                trackEvent("${eventAdUnitPrefix}_ad_loaded")
                // Reuses the interstitial callback, so rewarded ads log the same full-screen event
                // names under their own prefix.
                rewardedAd.fullScreenContentCallback = createInterstitialCallback(eventAdUnitPrefix)
                // resultCallback(true) runs only once the reward is earned. If the ad is closed
                // before that, resultCallback is not called.
                rewardedAd.show(activity, OnUserEarnedRewardListener {
                    resultCallback.invoke(true)
                })
            }

        }
    )
}

/**
 * Each event name is the prefix plus a fixed suffix. The error is nullable, so the reason and code
 * in the failure map may be null.
 */
fun createInterstitialCallback(eventPrefix: String): FullScreenContentCallback = object : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {

        trackEvent(eventPrefix + "_onAdDismissedFullScreenContent")
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {

        trackEvent(eventPrefix + "_onAdFailedToShowFullScreenContent", mapOf("reason" to adError?.message, "code" to adError?.code))
    }

    override fun onAdShowedFullScreenContent() {

        trackEvent(eventPrefix + "_onAdShowedFullScreenContent", null)
    }

}

/**
 * Only a stored theme equal to UI_MODE_NIGHT_YES selects darkLayout. Any other value falls back to
 * whiteLayout.
 */
fun getViewByUiMode (darkLayout: Int, whiteLayout: Int): Int {
    return if (UserDataSource().getAppTheme() == Configuration.UI_MODE_NIGHT_YES) {
        darkLayout
    } else {
        whiteLayout
    } // return whiteLayout or darklayout
}

/**
 * Decimal units, powers of 1000 rather than 1024, used by getNetworkSpeed to scale byte counts.
 */
val GB = 1000L * 1000L * 1000L
val MB = 1000L * 1000L
val KB = 1000L

/**
 * Builds a 32-character string from 62 symbols drawn independently with SecureRandom, giving about
 * 190 bits of randomness (32 × log2 62).
 */
fun generateRandomPassword(): String {
    var password = ""
    val symbols = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    val random = SecureRandom()

    // 0..31 is inclusive, so the loop runs 32 times.
    for (i in 0..31)
        password += symbols[random.nextInt(symbols.length)]
    return password
}

/**
 * The channel is created before any alarm can post to it. The alarm uses RTC, so it does not wake
 * the device. It first fires one hour from now and then every three hours. Request code 0 yields a
 * matching PendingIntent on each call, so calling again replaces the existing alarm.
 */
fun setupPushNotifications(context: Context?) {
    createNotificationChannel(context)
    val alarmIntent = Intent(context, PushReceiver::class.java).let {
        PendingIntent.getBroadcast(context, 0, it, 0)
    }
    // With a null context the cast yields null and the ?. skips scheduling.
    val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    alarmManager?.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, 3 * AlarmManager.INTERVAL_HOUR, alarmIntent)
}

/**
 * Re-creating a channel with an existing id does not add a second channel.
 */
private fun createNotificationChannel(context: Context?) {
    // Create the NotificationChannel, only on API 26+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val name = "Notifications"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(NOTIFY_CHANNEL_ID, name, importance).apply {
            description = ""
        }
        val notificationManager =
            context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}

/**
 * Reports the push as sent, then posts a notification whose tap opens SplashActivity with the push
 * id as an extra.
 */
fun showNotification(title: String, description: String, pushId: Int, context: Context?) {
    // Create an explicit intent for an Activity in your app
    val intent = Intent(context, SplashActivity::class.java).apply {
        // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TASK
        // makes the tap start a fresh task at the splash screen.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        putExtra(PUSH_ID_EXTRA, pushId)
    }
    // Two events are reported, so analytics get both a per-push count and a total across all
    // pushes.
    YandexMetrica.reportEvent("local_push_${pushId}_sent")
    YandexMetrica.reportEvent("common_local_push_sent")
    // The push id is the request code, so each push keeps its own intent and extras.
    val pendingIntent: PendingIntent = PendingIntent.getActivity(context, pushId, intent, 0)
    val builder = NotificationCompat.Builder(context!!, NOTIFY_CHANNEL_ID).apply {
        setSmallIcon(R.drawable.ic_push_notify)
        setContentTitle(title)
        setContentText(description)
        priority = NotificationCompat.PRIORITY_DEFAULT
        // Set the intent that will fire when the user taps the notification
        setContentIntent(pendingIntent)
        setAutoCancel(true)
        setStyle(NotificationCompat.BigTextStyle()
            .bigText(description))
    }
    with(NotificationManagerCompat.from(context)) {
        // The notification id is random in 0..9999 and unrelated to pushId, so successive
        // notifications only replace each other when their ids happen to collide.
        notify(Random.nextInt(10000), builder.build())
    }
}

/**
 * Sums received and transmitted bytes for the whole device, blocks the calling thread for about
 * one second, and treats the difference as bytes per second. If interrupted, it logs the exception
 * and still measures over the shorter interval.
 */
fun getNetworkSpeed(): String {
    val rxBefore = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
    try {
        Thread.sleep(1000)
    } catch (e: InterruptedException) {
        e.printStackTrace()
    }
    val rxAfter = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
    val diffRx = rxAfter - rxBefore
    val result: Float
    val type: String
    // Picks the largest unit the byte count reaches. For example, 2,500,000 bytes gives 2.5 in MB,
    // 150,000,000 gives 150 in MB, and 800 gives 0.8 in KB.
    when {
        diffRx >= GB -> {
            type = " GB"
            result = diffRx.toFloat() / GB
        }
        diffRx >= MB -> {
            type = " MB"
            result = diffRx.toFloat() / MB
        }
        else -> {
            type = " KB"
            result = diffRx.toFloat() / KB
        }
    }
    // KB values and values of 100 or more are truncated to integers, so 0.8 KB prints "0 KB" and
    // 150 MB prints "150 MB". Other values get one decimal using Locale.US, so 2.5 MB prints "2.5
    // MB" with a dot separator.
    return if (type == " KB" || result >= 100)
        Integer.toString(result.toInt()) + type
    else
        String.format(Locale.US, "%.1f", result) + type
}

/**
 * Asset views must be assigned to adView before setNativeAd is called at the end. Optional assets
 * are shown or hidden one by one depending on whether the ad supplies them.
 */
fun populateUnifiedNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
    // Set the media view.
    adView.mediaView = adView.findViewById(R.id.ad_media_view)

    // Set other ad assets.
    adView.headlineView = adView.findViewById(R.id.ad_headline)
    adView.bodyView = adView.findViewById(R.id.ad_body)
    adView.callToActionView = adView.findViewById(R.id.ad_cta_button)
    adView.iconView = adView.findViewById(R.id.ad_app_icon)
    adView.priceView = adView.findViewById(R.id.ad_price)
    adView.starRatingView = adView.findViewById(R.id.ad_stars)
    adView.storeView = adView.findViewById(R.id.ad_store)
    adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

    // Headline and media content are always set.
    (adView.headlineView as TextView).text = nativeAd.headline
    adView.mediaView.setMediaContent(nativeAd.mediaContent)

    // The remaining assets are hidden when the ad doesn't provide them.
    if (nativeAd.body == null) {
        adView.bodyView.visibility = View.INVISIBLE
    } else {
        adView.bodyView.visibility = View.VISIBLE
        (adView.bodyView as TextView).text = nativeAd.body
    }

    if (nativeAd.callToAction == null) {
        adView.callToActionView.visibility = View.INVISIBLE
    } else {
        // Visibility is toggled on the call-to-action view, while the text goes into the separate
        // ad_cta_text view.
        adView.callToActionView.visibility = View.VISIBLE
        (adView.findViewById<View>(R.id.ad_cta_text) as TextView).text =
            nativeAd.callToAction
    }

    // A missing icon uses GONE, which collapses its space, whereas the other missing assets use
    // INVISIBLE and keep their layout space.
    if (nativeAd.icon == null) {
        adView.iconView.visibility = View.GONE
    } else {
        (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
        adView.iconView.visibility = View.VISIBLE
    }

    if (nativeAd.price == null) {
        adView.priceView.visibility = View.INVISIBLE
    } else {
        adView.priceView.visibility = View.VISIBLE
        (adView.priceView as TextView).text = nativeAd.price
    }

    if (nativeAd.store == null) {
        adView.storeView.visibility = View.INVISIBLE
    } else {
        adView.storeView.visibility = View.VISIBLE
        (adView.storeView as TextView).text = nativeAd.store
    }

    // The rating is a Double and is converted to Float for the RatingBar.
    if (nativeAd.starRating == null) {
        adView.starRatingView.visibility = View.INVISIBLE
    } else {
        (adView.starRatingView as RatingBar).rating =
            nativeAd.starRating!!.toFloat()
        adView.starRatingView.visibility = View.VISIBLE
    }

    if (nativeAd.advertiser == null) {
        adView.advertiserView.visibility = View.INVISIBLE
    } else {
        (adView.advertiserView as TextView).text = nativeAd.advertiser
        adView.advertiserView.visibility = View.VISIBLE
    }

    // Register the populated view with this native ad.
    adView.setNativeAd(nativeAd)
}
