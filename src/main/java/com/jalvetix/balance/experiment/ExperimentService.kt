package com.jalvetix.balance.experiment

import com.jalvetix.balance.experiment2.ExperimentDto
import g.b.h_2
import retrofit2.http.GET
import retrofit2.http.Headers

interface ExperimentService {
    @GET("experiments/mine")
    @Headers("Content-Type: application/json")
    fun fetchExperiments(): h_2<List<ExperimentDto>>
}
