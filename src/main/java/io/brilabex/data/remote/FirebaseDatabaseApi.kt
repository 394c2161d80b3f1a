/*
 * Fetches one campaign's SubscribeConfig. The leading slash makes Retrofit resolve the path from
 * the host root.
 */
package io.brilabex.data.remote

import io.brilabex.data.remote.models.SubscribeConfig
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface FirebaseDatabaseApi {

    @GET("/parameters/campaigns/{campaign}.json")
    fun getSubscribeConfig(@Path("campaign") campaign: String): Single<SubscribeConfig>
}
