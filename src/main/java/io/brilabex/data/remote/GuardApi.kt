/*
 * Retrofit endpoints for the user profile and the server list, both taking the same device token
 * and app hash query values. The token is sent as the Authorization header exactly as passed, so
 * any scheme prefix must already be in it.
 */
package io.brilabex.data.remote

import io.brilabex.data.remote.models.ServerList
import io.brilabex.data.remote.models.UserInfo
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface GuardApi {

    @GET("/user/info")
    fun getUserCredentials(
        @Query("device_token") deviceToken: String,
        @Query("app_hash") appHash: String,
        @Header("Authorization") token: String,
    ): Single<UserInfo>

    @GET("/server/list")
    fun fetchServerList(
        @Query("device_token") deviceToken: String,
        @Query("app_hash") appHash: String,
        @Header("Authorization") token: String,
    ): Single<ServerList>
}
