/*
 * Builds a Retrofit instance that parses JSON with a lenient Gson and can return RxJava 2 types,
 * backed by an OkHttp disk cache.
 */
package io.brilabex.data.remote

import com.google.gson.GsonBuilder
import io.brilabex.GuardApp
import io.brilabex.data.BASE_URL
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class ApiClient {
    companion object {
        fun createApiClient(baseUrl: String = BASE_URL): Retrofit {
            val okHttpBuilder = OkHttpClient.Builder()

            // 10 * 1024 * 1024 = 10,485,760 bytes of HTTP response cache in the app's cache
            // directory.
            okHttpBuilder.cache(Cache(GuardApp.applicationContext().cacheDir, 10 * 1024 * 1024))

            val gsonBuilder = GsonBuilder()
            // Lenient mode lets slightly malformed JSON parse instead of failing.
            gsonBuilder.setLenient()
            val gson = gsonBuilder.create()

            val retrofitBuilder = Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

            return retrofitBuilder.client(okHttpBuilder.build()).build()
        }
    }
}
