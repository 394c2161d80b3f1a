/*
 * App-wide constants and helpers: backend addresses that JVM system properties can override,
 * analytics event names, ad placement keys with their unit ids, and small pure functions.
 * trackEvent sends each event to both analytics SDKs. isNetworkAvailable reduces the active
 * connection to a yes or no. The two period parsers read three-character period codes such as
 * "P1M" into display text or a numeric count.
 */
package io.brilabex.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.yandex.metrica.YandexMetrica
import io.brilabex.GuardApp
import io.brilabex.R
import io.brilabex.home.models.SubDesc
import java.security.MessageDigest

/**
 * Settings: the JVM system properties brilabex.base_url and brilabex.firebase_url point the app at
 * another backend; without them these defaults are used.
 */
val BASE_URL = System.getProperty("brilabex.base_url") ?: "https://api.app-backend.example"
val FIREBASE_URL = System.getProperty("brilabex.firebase_url") ?: ""
val FRAG_INTRODUCTION_DATA = "frag_intro_data"
/**
 * Read once, when this file's top-level properties are first initialised, so it holds whatever
 * GuardApp.application() gave at that moment.
 */
val DEVICE_ID =
    Settings.Secure.getString(GuardApp.application()?.contentResolver, "android_id")

val AF_EVENT_HEADER = "guard_app_"

val FRAGMENT_HOME_CHANGE_SERVER = "home_change_server"

val AD_BANNER_ID = "<ADMOB_BANNER_UNIT_ID>"
val AD_NATIVE_ADVANCE = "<ADMOB_NATIVE_UNIT_ID>"

// Placeholder keys; the analytics SDK demands a UUID-shaped key.
val YANDEX_METRICA_API_KEY = "00000000-0000-4000-8000-000000000000"
val APPSFLYER_DEV_KEY = "<APPSFLYER_DEV_KEY>"

val EVENT_ON_CONNECT_CLICKED = "event_on_connect_clicked"
val EVENT_ON_DISCONNECT_CLICKED = "event_on_disconnect_clicked"
val EVENT_ON_INFO_BUTTON_CLICKED = "event_on_info_button_clicked"
val EVENT_ON_WATCH_AD_FOR_INCREASE_SPEED_DIALOG = "event_on_watch_ad_for_increase_speed_dialog"

val FROM_DASHBOARD_TO_INFO = "from_dashboard_to_info"


/**
 * Yandex gets the name with the AF_EVENT_HEADER prefix, and AppsFlyer gets the bare name:
 * trackEvent("x") logs "guard_app_x" and "x". A null or empty map is sent to Yandex as an event
 * with no parameters, while AppsFlyer always gets data as passed, null included.
 */
fun trackEvent(event: String, data: Map<String, Any?>? = null) {
    if (data.isNullOrEmpty()) {
        YandexMetrica.reportEvent(AF_EVENT_HEADER + event)
    } else {
        YandexMetrica.reportEvent(AF_EVENT_HEADER + event, data)
    }
    AppsFlyerLib.getInstance().logEvent(GuardApp.applicationContext(), event, data)
    Log.e("AnalyticsLogger", event)
}

/**
 * Returns false when there is no ConnectivityManager, no active network or no recognised
 * transport, so a transport not listed, such as ethernet, counts as unavailable.
 */
fun isNetworkAvailable(context: Context): Boolean {
    // 0 = no network, 1 = cellular, 2 = wifi, 3 = vpn
    var result = 0
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        connectivityManager?.let {
            it.getNetworkCapabilities(it.activeNetwork)?.run {
                result = when {
                    // Wifi is tested before cellular and VPN, so a VPN over wifi scores 2; the
                    // score only matters for the non-zero test at the end.
                    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> 3
                    else -> 0
                }
            }
        }
    } else {
        // Below API 23 the activeNetwork and NetworkCapabilities calls are unavailable, so the
        // legacy NetworkInfo type is mapped to the same codes.
        connectivityManager?.let {
            it.activeNetworkInfo?.run {
                result = when (type) {
                    ConnectivityManager.TYPE_WIFI -> 2
                    ConnectivityManager.TYPE_MOBILE -> 1
                    ConnectivityManager.TYPE_VPN -> 3
                    else -> 0
                }
            }
        }
    }
    return result != 0
}

/**
 * Hashes the string's UTF-8 bytes and renders each byte as two lowercase hex digits, giving 40
 * characters.
 */
val String.sha1: String
    get() {
        val bytes = MessageDigest.getInstance("SHA-1").digest(this.toByteArray())
        return bytes.joinToString("") {
            "%02x".format(it)
        }
    }


val NOTIFY_CHANNEL_ID = "777"
val PUSH_ID_EXTRA = "push_id_extra"


// -- ADVERTISEMENT -- //

val VPN_BUTTON = "VPN_ON"
val DARK_MODE_BUTTON = "change_app_theme"
val CLOSE_LOCATION_LIST_BUTTON = "close_location_selection"
val PICK_FREE_SERVER_BUTTON = "choosing_free_server"

val PICK_VIP_SERVER_REWARD = "server_list_Reward"
val INCREASE_SPEED_REWARD = "increase_speed_reward"

val HOME_SCREEN_ON_START = "HOME_SCREEN_ON_START"
val INCREASE_BUTTON = "increase_speed_button"

/**
 * Keys are the placement names above; a lookup with a name missing from this map yields null.
 */
val interAdUnits = mapOf(
    VPN_BUTTON to "<ADMOB_INTERSTITIAL_VPN_ON_UNIT_ID>",
    DARK_MODE_BUTTON to "<ADMOB_INTERSTITIAL_THEME_UNIT_ID>",
    CLOSE_LOCATION_LIST_BUTTON to "<ADMOB_INTERSTITIAL_CLOSE_LOCATION_UNIT_ID>",
    PICK_FREE_SERVER_BUTTON to "<ADMOB_INTERSTITIAL_FREE_SERVER_UNIT_ID>",
    HOME_SCREEN_ON_START to "<ADMOB_INTERSTITIAL_HOME_START_UNIT_ID>",
    INCREASE_BUTTON to "<ADMOB_INTERSTITIAL_INCREASE_SPEED_UNIT_ID>",
)

/**
 * Rewarded placements are kept apart from the interstitial ones, and both maps are keyed by the
 * same kind of placement name.
 */
val rewardAdUnits = mapOf(
    PICK_VIP_SERVER_REWARD to "<ADMOB_REWARD_VIP_SERVER_UNIT_ID>",
    INCREASE_SPEED_REWARD to "<ADMOB_REWARD_SPEED_UNIT_ID>"
)

val FROM_DASHBOARD_REQUEST_CODE = 1911

val TYPE_BANNER = "banner"
val TYPE_NATIVE = "native"

/**
 * Index 1 is copied as is, without checking that it is a digit, and index 0 is never checked:
 * "P1W" gives "1 week", "p3d" gives "3 days", "P12M" gives "".
 */
fun parseTrialPeriod(period: String?): String {
    // The null-or-empty test also smart-casts period to non-null for the indexing below.
    if (period.isNullOrEmpty() || period.length != 3) return ""
    val number = period[1]
    return when (period.lowercase()[2]) {
        'y' -> {
            "$number year"
        }
        'm' -> {
            "$number month"
        }
        'w' -> {
            "$number week"
        }
        'd' -> {
            "$number days"
        }
        else -> {
            ""
        }
    }
}

/**
 * The count is in months for year and month codes but in days for week codes: "P1Y" gives 12,
 * "P2W" gives 14. A 'd' unit falls through to the empty result.
 */
fun parseSubPeriod(period: String?, context: Context): SubDesc {
    if (period.isNullOrEmpty() || period.length != 3) return SubDesc("", 0)
    val number = period[1]
    return when (period.lowercase()[2]) {
        'y' -> {
            // Years become months so that yearly and monthly plans share one unit.
            SubDesc(
                context.getString(
                    R.string.sub_period_months,
                    12 * Character.getNumericValue(number)
                ),
                12 * Character.getNumericValue(number)
            )
        }
        'm' -> {
            SubDesc(
                context.getString(R.string.sub_period_month, Character.getNumericValue(number)),
                Character.getNumericValue(number)
            )
        }
        'w' -> {
            SubDesc(
                context.getString(R.string.sub_period_days, 7 * Character.getNumericValue(number)),
                7 * Character.getNumericValue(number)
            )
        }
        else -> {
            SubDesc("", 0)
        }
    }
}
