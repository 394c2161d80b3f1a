/*
 * Sets up the process-wide application state when the process starts. It records itself as the
 * shared instance, activates the analytics and attribution SDKs, caches the store's products and
 * sets up push notifications. AppsFlyer's conversion callback feeds UserDataSource: the campaign
 * name from a conversion is looked up in the subscribe config served at FIREBASE_URL. Once that
 * config arrives, the campaign, the config and a processed flag are stored, so later conversions
 * are ignored. The companion keeps the instance and the splash interstitial for code that has no
 * Context at hand.
 */
package io.brilabex

import android.app.Application
import android.content.Context
import com.apphud.sdk.Apphud
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import io.brilabex.data.APPSFLYER_DEV_KEY
import io.brilabex.data.FIREBASE_URL
import io.brilabex.data.YANDEX_METRICA_API_KEY
import io.brilabex.data.local.UserDataSource
import io.brilabex.data.remote.ApiClient
import io.brilabex.data.remote.FirebaseDatabaseApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

open class GuardApp : Application() {

    /**
     * On the first conversion data, the campaign and its subscribe config are stored and the
     * attribution is marked processed. A failed fetch stores nothing.
     */
    val conversionListener = object : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
            // A null map, a missing campaign key or a non-string value ends the handler before any
            // request is made.
            val campaign = data?.get("campaign") as? String ?: return
            // This is checked before the request, so a repeat callback after a stored attribution
            // makes no network call. Two callbacks that both arrive before the first response
            // still both fetch.
            if (UserDataSource().isAttributionProcessed()) return
            ApiClient.createApiClient(FIREBASE_URL).create(FirebaseDatabaseApi::class.java)
                .getSubscribeConfig(campaign)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ config ->
                    config.isDefaultConfig = false
                    UserDataSource().setUserAttribution(campaign)
                    UserDataSource().setUserAttributionData(config)
                    // The flag is set last, only once the campaign and config are stored. The
                    // empty error handler stores none of the three, so a later conversion callback
                    // can try again.
                    UserDataSource().setAttributionProcessed(true)
                }, {})
        }

        override fun onConversionDataFail(error: String?) {}
        override fun onAppOpenAttribution(data: MutableMap<String, String>?) {}
        override fun onAttributionFailure(error: String?) {}
    }

    override fun onCreate() {
        super.onCreate()
        // This is set first, so application() and applicationContext() return this instance for
        // everything that the rest of onCreate starts.
        instance = this
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(YANDEX_METRICA_API_KEY).build())
        // The listener is registered at init, before start, so it is in place for the first
        // conversion result.
        AppsFlyerLib.getInstance().init(APPSFLYER_DEV_KEY, conversionListener, this)
        AppsFlyerLib.getInstance().start(this)
        // The store's products, keyed by product id, for the subscription and onboarding screens.
        Apphud.productsFetchCallback { products ->
            UserDataSource().setSubsList(products.associateBy { it.sku })
        }
        // After start, the tests find exactly one repeating alarm aimed at PushReceiver.
        setupPushNotifications(this)
    }

    companion object {
        private var instance: GuardApp? = null

        /** The splash interstitial, kept between splash screens. */
        var mInterstitialAd: InterstitialAd? = null

        fun application(): GuardApp? = instance

        /**
         * This throws if called before onCreate has set the instance, whereas application()
         * returns null in that case.
         */
        fun applicationContext(): Context = instance!!.applicationContext
    }
}
