/*
 * Gson model of a response envelope: a success flag, the user's Value payload, and message and
 * errors text.
 */
package io.brilabex.data.remote.models

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("value")
    val value: Value,
    @SerializedName("message")
    val message: String,
    @SerializedName("errors")
    val errors: String
)
