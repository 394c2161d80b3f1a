/*
 * Gson model of a VPN group entry: numeric id, name and linked server_id.
 */
package io.brilabex.data.remote.models

import com.google.gson.annotations.SerializedName

data class VpnGroups(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("server_id")
    val server_id: Int
)
