/*
 * Supplies a Retrofit ExperimentService bound to the configured base URL, with RxJava2 call
 * adapters, the configured converter and a logging HTTP client. getInstance always returns one
 * lazily built client, while create makes a new one on each call.
 */
package com.jalvetix.balance.experiment

import com.jalvetix.balance.util.ApiConfig
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class ApiClient private constructor(private val baseUrl: String) {

    companion object Factory {
        fun create(): ApiClient {
            return ApiClient(baseUrl = ApiConfig.baseUrl)
        }

        private val shared by lazy { create() }

        fun getInstance() = shared
    }

    /**
     * Built on the first read of api, so creating an ApiClient does no Retrofit setup.
     */
    private val apiLazy = lazy {
        Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ApiConfig.createConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(ApiConfig.createLoggingHttpClient())
                .build()
                .create(ExperimentService::class.java)
    }

    val api: ExperimentService by apiLazy

    fun api() = api
}
