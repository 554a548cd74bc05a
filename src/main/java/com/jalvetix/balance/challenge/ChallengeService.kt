/*
 * Wraps a Retrofit client for the challenge endpoints and returns each call as an RxJava stream of
 * Response, passed through debugDelay. Instances come only from the companion: create builds a new
 * service against ApiConfig.baseUrl, and getInstance lazily reuses one. The Retrofit API object is
 * built on the first call, so constructing a service does no network setup.
 */
package com.jalvetix.balance.challenge

import android.os.ParcelUuid
import com.jalvetix.balance.challenge.dto.ChallengeCreateRequest
import com.jalvetix.balance.challenge.dto.ChallengeJoinRequest
import com.jalvetix.balance.challenge.dto.ChallengeLeaveRequest
import com.jalvetix.balance.challenge.dto.ChallengeResponse
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.challenge.entity.toUpdateRequest
import com.jalvetix.balance.ui.debugDelay
import com.jalvetix.balance.util.ApiConfig
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class ChallengeService {

    /**
     * This is lazy so it is built after the constructor assigns baseUrl. Property initializers run
     * before the constructor body, so an eager initializer would read baseUrl unset.
     */
    private val api by lazy {
        Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ApiConfig.createConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(ApiConfig.createLoggingHttpClient())
                .build()
                .create(ChallengeApi::class.java)
    }
    private val baseUrl: String

    private constructor(baseUrl: String) {
        this.baseUrl = baseUrl
    }

    fun fetchChallenge(request: ChallengeCreateRequest): Observable<Response<ChallengeResponse>> {
        return api.createChallenge(request).debugDelay()
    }

    fun deleteChallenge(challengeUuid: ParcelUuid): Completable {
        return api.deleteChallenge(challengeUuid.toString()).debugDelay()
    }

    fun joinChallenge(joinCode: String): Single<Response<ChallengeResponse>> {
        return api.findChallengeByJoinCode(joinCode).debugDelay()
    }

    fun fetchChallenges(): Observable<Response<List<ChallengeResponse>>> {
        return api.getChallengeHistory().debugDelay()
    }

    fun fetchOwnedChallenges(): Observable<Response<List<ChallengeResponse>>> {
        return api.getChallenges().debugDelay()
    }

    /**
     * Wraps the UUID's string form in a ChallengeJoinRequest and sends it through the API's
     * joinChallenge call.
     */
    fun getChallenge(challengeUuid: ParcelUuid): Single<Response<ChallengeResponse>> {
        return api.joinChallenge(ChallengeJoinRequest(challengeUuid.toString())).debugDelay()
    }

    fun leaveChallenge(challengeUuid: ParcelUuid): Single<Response<Void>> {
        return api.leaveChallenge(ChallengeLeaveRequest(challengeUuid.toString())).debugDelay()
    }

    fun updateChallenge(challenge: ChallengeEntity): Single<Response<Void>> {
        return api.updateChallenge(challenge.toUpdateRequest()).debugDelay()
    }

    /**
     * create returns a new instance on every call. shared holds one instance, created lazily on
     * the first getInstance call and returned after that.
     */
    companion object Factory {
        fun create(): ChallengeService {
            return ChallengeService(ApiConfig.baseUrl)
        }

        private val shared by lazy { create() }

        fun getInstance() = shared
    }
}
