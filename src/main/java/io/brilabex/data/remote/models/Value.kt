/*
 * Gson model of the user record carried in UserInfo.value, mapping snake_case JSON keys to
 * properties of the same name.
 */
package io.brilabex.data.remote.models

import com.google.gson.annotations.SerializedName

data class Value(
    @SerializedName("id")
    val id: Int,
    @SerializedName("device_token")
    val device_token: String,
    @SerializedName("login")
    val login: String,
    @SerializedName("password")
    val password: String,
    @SerializedName("created_at")
    val created_at: String,
    @SerializedName("group")
    val group: String
)
