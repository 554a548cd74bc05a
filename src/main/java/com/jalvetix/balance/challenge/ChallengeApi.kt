/*
 * Declares the Retrofit endpoints for listing, creating, updating, joining, leaving, finding and
 * deleting challenges, each returning an RxJava type. Most calls wrap a Retrofit Response, so an
 * HTTP error status arrives as a value to inspect rather than as a stream error. deleteChallenge
 * returns a bare Completable, so a non-success status there ends the stream with an error.
 */
package com.jalvetix.balance.challenge

import com.jalvetix.balance.challenge.dto.ChallengeCreateRequest
import com.jalvetix.balance.challenge.dto.ChallengeJoinRequest
import com.jalvetix.balance.challenge.dto.ChallengeLeaveRequest
import com.jalvetix.balance.challenge.dto.ChallengeResponse
import com.jalvetix.balance.challenge.dto.ChallengeUpdateRequest
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ChallengeApi {
    @GET("challenge")
    fun getChallenges(): Observable<Response<List<ChallengeResponse>>>

    @GET("challenge/history")
    fun getChallengeHistory(): Observable<Response<List<ChallengeResponse>>>

    @POST("challenge")
    fun createChallenge(@Body body: ChallengeCreateRequest): Observable<Response<ChallengeResponse>>

    /**
     * Void means any response body is ignored; only the status is of use.
     */
    @PUT("challenge")
    fun updateChallenge(@Body body: ChallengeUpdateRequest): Single<Response<Void>>

    @PUT("challenge/join")
    fun joinChallenge(@Body body: ChallengeJoinRequest): Single<Response<ChallengeResponse>>

    @PUT("challenge/leave")
    fun leaveChallenge(@Body body: ChallengeLeaveRequest): Single<Response<Void>>

    /**
     * The join code goes in the query string, URL-encoded by Retrofit.
     */
    @GET("challenge/find")
    fun findChallengeByJoinCode(
        @Query("joinCode") joinCode: String
    ): Single<Response<ChallengeResponse>>

    /**
     * challengeId is substituted into the path and URL-encoded by Retrofit.
     */
    @DELETE("challenge/{challengeId}")
    fun deleteChallenge(@Path("challengeId") challengeId: String): Completable
}
