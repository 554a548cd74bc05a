/*
 * Wraps a Retrofit service for the balance backend and exposes each endpoint as an RxJava Single.
 * Retrofit is configured with ApiConfig's converter factory and logging HTTP client. The Factory
 * takes its default base URL from ApiConfig.
 */
package com.jalvetix.balance.api

import com.jalvetix.balance.config.model.BackendVersionModel
import com.jalvetix.balance.config.model.ConfigAppUrlDto
import com.jalvetix.balance.config.model.ConfigDto
import com.jalvetix.balance.util.ApiConfig
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class BalanceApiClient(private val baseUrl: String) {
    /**
     * The Retrofit instance and service proxy are built once, on first use, not when the client is
     * constructed.
     */
    private val service by lazy {
        Retrofit.Builder().apply {
            baseUrl(baseUrl)
            addConverterFactory(ApiConfig.createConverterFactory())
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            client(ApiConfig.createLoggingHttpClient())
        }.build()
            .create(BalanceService::class.java)
    }

    /**
     * All languages are sent as one query value; for example, [en, de] becomes lang=en:de.
     */
    fun getAppUrls(lang: List<String>): Single<List<ConfigAppUrlDto>> = service.loadConfigAppUrls(lang.joinToString(":"))

    fun getBackendVersion(): Single<BackendVersionModel> = service.fetchMainConfig()

    fun getConfiguration(): Single<ConfigDto> = service.fetchAndroidConfig()

    companion object Factory {
        fun create(baseUrl: String = ApiConfig.getBaseUrl()) = BalanceApiClient(baseUrl)
    }
}
