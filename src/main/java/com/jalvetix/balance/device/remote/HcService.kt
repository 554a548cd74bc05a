/*
 * Declares the hc REST endpoints for Retrofit, with paths relative to the base URL that
 * HcApiClient supplies. Every call returns an RxJava Single. Most wrap the body in Response, so a
 * non-2xx reply still arrives as a value whose status and error body the caller must check.
 * listHcs instead returns the parsed list directly, so a non-2xx reply ends its Single with an
 * error.
 */
package com.jalvetix.balance.device.remote

import com.jalvetix.balance.device.dto.DeviceInfo
import com.jalvetix.balance.device.dto.DeviceRegistrationBody
import com.jalvetix.balance.device.dto.DeviceStateBody
import com.jalvetix.balance.device.dto.HcInfo
import com.jalvetix.balance.device.dto.MemberInviteBody
import com.jalvetix.balance.device.dto.MemberUpdateRequest
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface HcService {

    @Headers(
        "Content-Type: application/json"
    )
    /**
     * Both placeholders are filled from the Int arguments: hcId 5 and memberId 9 give
     * "hc/5/member/9".
     */
    @PUT("hc/{hcId}/member/{memberId}")
    fun updateMember(
        @Path("hcId") hcId: Int,
        @Path("memberId") memberId: Int,
        @Body updateRequest: MemberUpdateRequest
    ): Single<Response<String>>

    @Headers(
        "Content-Type: application/json"
    )
    @POST("hc")
    fun createHc(@Body registrationBody: DeviceRegistrationBody): Single<Response<String>>

    @Headers(
        "Content-Type: application/json"
    )
    /**
     * The placeholder is named "id" and is bound explicitly, so renaming the Kotlin parameter does
     * not affect the URL.
     */
    @GET("hc/{id}")
    fun getHc(@Path("id") id: Int): Single<Response<HcInfo>>


    /**
     * Sends no body and so declares no Content-Type header.
     */
    @GET("hc/mine")
    fun listHcs(): Single<List<HcInfo>>


    @Headers(
        "Content-Type: application/json"
    )
    @PUT("hc/{hcId}/devices/{deviceId}")
    fun updateDevice(
        @Path("hcId") hcId: Int,
        @Path("deviceId") deviceId: Int,
        @Body updateRequest: DeviceStateBody
    ): Single<Response<DeviceInfo>>

    @Headers(
        "Content-Type: application/json"
    )
    @POST("hc/{hcId}/member")
    fun addMember(
        @Path("hcId") hcId: Int,
        @Body request: MemberInviteBody
    ): Single<Response<String>>
}
