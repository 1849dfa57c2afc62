/*
 * Builds a Retrofit client on a fixed base URL, with Gson conversion and an OkHttp client at its
 * default settings, and hands out ApiService implementations created from that client.
 * getInstance() fills the shared retrofit field that apiService reads.
 */
package com.gartatia.delayeduploader.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {
    companion object {
        private var instance: ApiClient? = null
        private var retrofit: Retrofit? = null

        fun getInstance(): ApiClient {
            if (instance == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl("https://jsonplaceholder.typicode.com/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(buildOKHttpClient())
                    .build()
            }
            return ApiClient()
        }

        /**
         * The builder is left untouched, so no interceptors, timeouts or other options are
         * configured.
         */
        private fun buildOKHttpClient(): OkHttpClient {
            val client = OkHttpClient.Builder()
            return client.build()
        }
    }

    /**
     * Throws if read before getInstance() has built the retrofit client.
     */
    val apiService: ApiService get() = retrofit!!.create(ApiService::class.java)
}
