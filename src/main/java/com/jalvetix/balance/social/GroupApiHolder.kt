/*
 * Builds a Retrofit client for GroupApi that uses the configured base URL, RxJava2 call adapters,
 * the shared converter factory and a logging HTTP client. The service is built on first access and
 * then reused, and api() returns that same instance. The companion's create() makes a new holder
 * on every call, while getInstance() always returns one shared holder.
 */
package com.jalvetix.balance.social

import com.jalvetix.balance.util.ApiConfig
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class GroupApiHolder private constructor(private val serverUrl: String) {

    /**
     * Created on first read of service or api(), so no client is built for a holder that is never
     * used.
     */
    val service: GroupApi by lazy {

        Retrofit.Builder().run {
            baseUrl(serverUrl)
            addConverterFactory(ApiConfig.createConverterFactory())
            addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            client(ApiConfig.createLoggingHttpClient())
            build()
        }.create(GroupApi::class.java)
    }

    fun api() = service

    companion object Factory {

        fun create(): GroupApiHolder = GroupApiHolder(ApiConfig.getBaseUrl())

        /**
         * Created on the first getInstance() call and then reused, unlike create().
         */
        private val shared by lazy { create() }

        fun getInstance() = shared

    }
}

/** The name the application uses for this client. */
typealias GroupService = GroupApiHolder
