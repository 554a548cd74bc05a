/*
 * Wraps a Retrofit implementation of AnalyticsApi that is built on first access to api, with the
 * configured converter, the logging HTTP client and an RxJava2 call adapter. sendActivity and
 * sendScreen put a device id and its items into a request object and return the Call without
 * running it. The companion holds one lazily created shared instance, while create builds a new
 * client on each call.
 */
package com.jalvetix.balance.network

import com.jalvetix.balance.history2.UploadActivityTimeDataRequest
import com.jalvetix.balance.history2.UploadActivityTimeRequest
import com.jalvetix.balance.history2.UploadScreenTimeDataRequest
import com.jalvetix.balance.history2.UploadScreenTimeRequest
import com.jalvetix.balance.util.ApiConfig
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class AnalyticsClient private constructor(private val baseUrl: String) {

  private val apiLazy = lazy {
      Retrofit
          .Builder()
          .baseUrl(baseUrl)
          .addConverterFactory(ApiConfig.createConverterFactory())
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .client(ApiConfig.createLoggingHttpClient())
          .build()
          .create(AnalyticsApi::class.java)
  }

  fun sendActivity(deviceId: String, items: List<UploadActivityTimeDataRequest>) =
      api.reportActivity(UploadActivityTimeRequest(deviceId, items))

  fun sendScreen(deviceId: String, items: List<UploadScreenTimeDataRequest>) =
      api.reportScreen(UploadScreenTimeRequest(deviceId, items))


  val api: AnalyticsApi by apiLazy

  fun api() = api

  companion object {
    fun create() = AnalyticsClient(ApiConfig.baseUrl)

    private val shared by lazy { create() }

    fun getInstance() = shared
  }
}
