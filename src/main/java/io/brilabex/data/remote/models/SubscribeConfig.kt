/*
 * Campaign settings. Since every parameter has a default, Gson can use the no-arg constructor, so
 * missing JSON fields, including isDefaultConfig, keep these defaults.
 */
package io.brilabex.data.remote.models

import com.google.gson.annotations.SerializedName

data class SubscribeConfig(
    @SerializedName("adsType")
    val adsType: String = "BANNER",
    @SerializedName("enableOnboarding")
    val enableOnboarding: Boolean = false,
    @SerializedName("onboarding")
    val onboarding: Int = 1,
    var isDefaultConfig: Boolean = true,
)
