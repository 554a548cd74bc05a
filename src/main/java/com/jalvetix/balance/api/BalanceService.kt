/*
 * Declares the backend's three GET endpoints as Retrofit calls that each return a Single.
 */
package com.jalvetix.balance.api

import com.jalvetix.balance.config.model.BackendVersionModel
import com.jalvetix.balance.config.model.ConfigAppUrlDto
import com.jalvetix.balance.config.model.ConfigDto
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface BalanceService {
    @GET("balance/configAppUrls")
    fun loadConfigAppUrls(
        @Query("lang") lang: String
    ): Single<List<ConfigAppUrlDto>>

    /**
     * The leading slash resolves against the host root and drops any path in the base URL, while
     * the other endpoints resolve relative to that path.
     */
    @GET("/")
    fun fetchMainConfig(): Single<BackendVersionModel>

    @GET("balance/configAndroid")
    fun fetchAndroidConfig(): Single<ConfigDto>
}
