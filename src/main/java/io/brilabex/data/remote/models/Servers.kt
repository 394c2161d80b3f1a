/*
 * One server entry as parsed from JSON. isVip has no SerializedName and is a var, so callers can
 * mark it after parsing. Gson still writes and reads it as "isVip", so it survives UserDataSource
 * caching.
 */
package io.brilabex.data.remote.models

import com.google.gson.annotations.SerializedName

data class Servers(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("is_use_free")
    val is_use_free: Int,
    @SerializedName("host")
    val host: String,
    @SerializedName("iso_code")
    val iso_code: String,
    @SerializedName("country_name_ru")
    val country_name_ru: String,
    @SerializedName("country_name_en")
    val country_name_en: String,
    @SerializedName("vpnGroups")
    val vpnGroups: List<VpnGroups>?,
    var isVip: Boolean = false
)
