/*
 * Response wrapper for the server list: a success flag, the servers, and a message and errors
 * string.
 */
package io.brilabex.data.remote.models

import com.google.gson.annotations.SerializedName

data class ServerList(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("value")
    val value: List<Servers>,
    @SerializedName("message")
    val message: String,
    @SerializedName("errors")
    val errors: String
)
