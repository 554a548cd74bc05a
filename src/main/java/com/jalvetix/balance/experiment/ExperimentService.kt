/*
 * A Retrofit endpoint that fetches the experiments/mine list as an Observable, and getInstance
 * hands callers ApiClient.getInstance().
 */
package com.jalvetix.balance.experiment

import com.jalvetix.balance.experiment2.ExperimentDto
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Headers

interface ExperimentService {
    @GET("experiments/mine")
    @Headers("Content-Type: application/json")
    fun fetchExperiments(): Observable<List<ExperimentDto>>

    companion object {
        // The application reaches the service through its client.
        fun getInstance() = ApiClient.getInstance()
    }
}
