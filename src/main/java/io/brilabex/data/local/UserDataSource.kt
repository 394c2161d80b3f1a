/*
 * Keeps app and user state in one private SharedPreferences file: flags and numbers are stored
 * directly, while model objects and collections are turned into JSON with Gson on write and parsed
 * back on read. Each setter writes with apply(), so a later getter in the same process sees the
 * new value at once while the disk write finishes in the background. Getters return a fallback
 * when a key was never written, such as false, true, null, an empty map or an empty list,
 * depending on the method.
 */
package io.brilabex.data.local

import android.content.Context
import android.content.res.Configuration
import com.android.billingclient.api.SkuDetails
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.brilabex.GuardApp
import io.brilabex.data.remote.models.ServerList
import io.brilabex.data.remote.models.Servers
import io.brilabex.data.remote.models.SubscribeConfig
import io.brilabex.data.remote.models.UserInfo
import io.brilabex.home.models.Group

class UserDataSource {

    private val LOCAL_DATA = "local_data"
    private val USR_ONBOARDING_PASS = "usr_first_launch"
    private val USR_AF_ATTRIBUTION = "usr_af_attr"
    private val USR_AF_ATTRIBUTION_DATA = "usr_af_attr_data"
    private val USR_AF_PROCESS = "usr_af_process"
    private val USR_PROFILE = "usr_profile"
    private val USR_SERVER = "usr_server"
    private val USR_SORTED_LIST_SERVER = "usr_server_list_srt"
    private val APP_SERVERS = "app_server"
    private val APP_SUBS_LIST = "app_subs_list"
    private val USR_LAST_PURCHASE = "usr_last_purchase"
    private val USR_FIRST_LAUNCH = "usr_first_onboarding"

    /**
     * Opened through the application context, so GuardApp must already supply that context when a
     * UserDataSource is built. Android hands back the same cached preferences object for the same
     * name, so several instances share state.
     */
    private val sharedPrefs =
        GuardApp.applicationContext().getSharedPreferences(LOCAL_DATA, Context.MODE_PRIVATE)

    /**
     * UI_MODE_NIGHT_NO is returned until setAppTheme stores a value.
     */
    fun getAppTheme() =
        sharedPrefs.getInt("theme", Configuration.UI_MODE_NIGHT_NO)

    fun setAppTheme(theme: Int) {
        sharedPrefs.edit().putInt("theme", theme).apply()
    }

    fun isOnboardingPassed() =
        sharedPrefs.getBoolean(USR_AF_PROCESS, false)

    fun setOnboardingPassed(status: Boolean) {
        sharedPrefs.edit().putBoolean(USR_AF_PROCESS, status).apply()
    }

    fun isAttributionProcessed() =
        sharedPrefs.getBoolean(USR_ONBOARDING_PASS, false)

    fun setAttributionProcessed(status: Boolean) {
        sharedPrefs.edit().putBoolean(USR_ONBOARDING_PASS, status).apply()
    }

    fun getUserAttribution(): String? = sharedPrefs.getString(USR_AF_ATTRIBUTION, null)

    fun setUserAttribution(attr: String?) {
        sharedPrefs.edit().putString(USR_AF_ATTRIBUTION, attr).apply()
    }

    /**
     * Gson returns null for a missing key. A value saved as null was written as the JSON text
     * "null", which also parses back to null.
     */
    fun getUserAttributionData(): SubscribeConfig? = Gson().fromJson(
        sharedPrefs.getString(USR_AF_ATTRIBUTION_DATA, null),
        SubscribeConfig::class.java
    )

    fun setUserAttributionData(config: SubscribeConfig?) {
        sharedPrefs.edit().putString(USR_AF_ATTRIBUTION_DATA, Gson().toJson(config)).apply()
    }

    fun getUserInfo(): UserInfo? =
        Gson().fromJson(sharedPrefs.getString(USR_PROFILE, null), UserInfo::class.java)

    fun setUserInfo(info: UserInfo?) {
        sharedPrefs.edit().putString(USR_PROFILE, Gson().toJson(info)).apply()
    }

    fun getCurrentServer(): Servers? =
        Gson().fromJson(sharedPrefs.getString(USR_SERVER, null), Servers::class.java)

    fun setCurrentServer(server: Servers?) {
        sharedPrefs.edit().putString(USR_SERVER, Gson().toJson(server)).apply()
    }

    fun getAllServers(): ServerList? =
        Gson().fromJson(sharedPrefs.getString(APP_SERVERS, null), ServerList::class.java)

    fun setAllServers(servers: ServerList?) {
        sharedPrefs.edit().putString(APP_SERVERS, Gson().toJson(servers)).apply()
    }

    fun getSubsList(): Map<String, SkuDetails> {
        val list: Map<String, SkuDetails>? = Gson()
            .fromJson(
                sharedPrefs.getString(APP_SUBS_LIST, null),
                object : TypeToken<Map<String, SkuDetails>>() {}.type
            )
        // An absent key parses to null and is replaced by a new empty map, so callers never get
        // null.
        return list ?: mutableMapOf()
    }

    fun setSubsList(list: Map<String, SkuDetails>) {
        sharedPrefs.edit().putString(APP_SUBS_LIST, Gson().toJson(list)).apply()
    }

    // -1 is stored when there is no last purchase
    fun getLastPurchase(): Long? {
        // A stored timestamp that is itself -1 would also come back as null.
        val p = sharedPrefs.getLong(USR_LAST_PURCHASE, -1)
        return if (p == -1L) null else p
    }

    fun setLastPurchase(time: Long?) {
        if (time == null) sharedPrefs.edit().putLong(USR_LAST_PURCHASE, -1).apply()
        else sharedPrefs.edit().putLong(USR_LAST_PURCHASE, time).apply()
    }

    /**
     * Defaults to true, unlike the other flags, so a fresh install counts as a first launch until
     * setUserFirstLaunch(false) is called.
     */
    fun isUserFirstLaunch() = sharedPrefs.getBoolean(USR_FIRST_LAUNCH, true)

    fun setUserFirstLaunch(status: Boolean) {
        sharedPrefs.edit().putBoolean(USR_FIRST_LAUNCH, status).apply()
    }

    /**
     * The "[]" default makes a missing key parse to an empty list. Each call builds a new list, so
     * edits to it are not saved until it is passed to setSortedServerList.
     */
    fun getSortedServerList(): ArrayList<Group> {
        return Gson()
            .fromJson(
                sharedPrefs.getString(USR_SORTED_LIST_SERVER, "[]"),
                object : TypeToken<ArrayList<Group>>() {}.type
            )
    }

    fun setSortedServerList(data: ArrayList<Group>) {
        sharedPrefs.edit().putString(USR_SORTED_LIST_SERVER, Gson().toJson(data)).apply()
    }
}
