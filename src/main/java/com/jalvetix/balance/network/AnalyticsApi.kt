package com.jalvetix.balance.network

import com.jalvetix.balance.history2.HistoricalDataModel
import com.jalvetix.balance.history2.QueryHistoricalDataRequest
import com.jalvetix.balance.history2.UploadActivityTimeRequest
import com.jalvetix.balance.history2.UploadScreenTimeRequest
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Endpoint paths are relative, so they resolve against the base URL set in AnalyticsClient; that
 * base should end with a slash or the last path segment gets replaced.
 */
interface AnalyticsApi {
  @POST("report/activity")
  @Headers("Content-Type: application/json")
  fun reportActivity(@Body request: UploadActivityTimeRequest): Call<ResponseBody>

  @POST("report/screen")
  @Headers("Content-Type: application/json")
  fun reportScreen(@Body request: UploadScreenTimeRequest): Call<ResponseBody>

  /**
   * Unlike the two report calls, this returns an Rx Observable, so it depends on the RxJava2 call
   * adapter being registered.
   */
  @POST("stats")
  @Headers("Content-Type: application/json")
  fun getHistory(@Body request: QueryHistoricalDataRequest) : Observable<HistoricalDataModel>
}
