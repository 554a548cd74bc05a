/*
 * Declares the account and registration endpoints as Retrofit calls, which AccountService wraps,
 * each returning an RxJava Single that sends its request only when subscribed. Calls typed
 * Single<Response<T>> emit the response even for HTTP error codes, so callers must check its
 * status. Calls typed Single<ResponseBody> instead fail with an HttpException on non-2xx codes.
 */
package com.jalvetix.balance.account.network

import com.jalvetix.balance.account.model.ChildRegistrationRequest
import com.jalvetix.balance.account.model.GuardianApprovalRequest
import com.jalvetix.balance.account.model.NicknameRequest
import com.jalvetix.balance.account.model.PendingUserResponse
import com.jalvetix.balance.account.model.ProfileImageRequest
import com.jalvetix.balance.account.model.RegistrationCodeRequest
import com.jalvetix.balance.account.model.UserResponse
import com.jalvetix.balance.account.model.ValidateAccountRequest
import com.jalvetix.balance.account.model.ValidatePhoneNumberRequest
import com.jalvetix.balance.account.model.VerifyCodeResponse
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface AccountApi {

    @Headers("Content-Type: application/json")
    @POST("registration/code/verify")
    fun verifyRegistrationCode(@Body request: ValidateAccountRequest): Single<Response<VerifyCodeResponse>>

    @Headers("Content-Type: application/json")
    @POST("registration/code")
    fun requestRegistrationCode(@Body request: RegistrationCodeRequest): Single<ResponseBody>

    @Headers("Content-Type: application/json")
    @PUT("registration/validate")
    fun validatePhoneNumber(@Body request: ValidatePhoneNumberRequest): Single<ResponseBody>

    /**
     * Sends mobile and countryCode as URL query parameters rather than a JSON body, so the
     * Content-Type header describes no body here.
     */
    @Headers("Content-Type: application/json")
    @GET("registration/pendingUser")
    fun getPendingUser(@Query("mobile") mobile: String, @Query("countryCode") countryCode: String): Single<Response<PendingUserResponse>>

    @Headers("Content-Type: application/json")
    @GET("user")
    fun getUser(): Single<Response<UserResponse>>

    /**
     * Shares the POST user path with updateProfileImage; only the JSON body differs between the
     * two.
     */
    @Headers("Content-Type: application/json")
    @POST("user")
    fun updateNickname(@Body request: NicknameRequest): Single<Response<Void>>

    /**
     * Typed Response<Any>, so whatever body comes back is decoded without a fixed model class.
     */
    @Headers("Content-Type: application/json")
    @POST("registration")
    fun registerChildUser(@Body request: ChildRegistrationRequest): Single<Response<Any>>

    @Headers("Content-Type: application/json")
    @POST("user")
    fun updateProfileImage(@Body request: ProfileImageRequest): Single<Response<Void>>

    @Headers("Content-Type: application/json")
    @POST("registration/approval")
    fun requestGuardianApproval(@Body request: GuardianApprovalRequest): Single<Response<Void>>

}
