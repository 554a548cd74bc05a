/*
 * Wraps a Retrofit-generated HcService that calls the hc endpoints and hands back its RxJava
 * Singles unchanged. The service is built lazily, once per client, from the base URL, the
 * ApiConfig converter and logging HTTP client, and an RxJava2 call adapter. Each wrapper method
 * packs its arguments into a request body DTO before calling the matching endpoint. The
 * companion's of() always returns one shared client on the configured base URL, while create()
 * makes a new client on every call.
 */
package com.jalvetix.balance.device.remote

import com.jalvetix.balance.device.dto.DeviceInfo
import com.jalvetix.balance.device.dto.DeviceRegistrationBody
import com.jalvetix.balance.device.dto.DeviceStateBody
import com.jalvetix.balance.device.dto.HcInfo
import com.jalvetix.balance.device.dto.MemberInviteBody
import com.jalvetix.balance.device.dto.MemberUpdateRequest
import com.jalvetix.balance.util.ApiConfig
import io.reactivex.Single
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class HcApiClient(private val baseUrl: String) {

    companion object {
        fun create(): HcApiClient {
            return create(ApiConfig.getBaseUrl())
        }

        fun create(baseUrl: String): HcApiClient {
            return HcApiClient(baseUrl)
        }

        /**
         * Built on the first of() call from ApiConfig.getBaseUrl(), so later changes to that URL
         * do not reach the shared client.
         */
        private val shared by lazy { create() }

        fun of() = shared
    }

    /**
     * Built on first access and then reused. The Singles its calls return send no request until
     * they are subscribed.
     */
    val service: HcService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ApiConfig.createConverterFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(ApiConfig.createLoggingHttpClient())
            .build()
            .create(HcService::class.java)
    }

    fun api() = service

    fun registerDevice(
        macAddress: String,
        name: String,
        type: Int
    ): Single<Response<String>> {
        // Arguments go into the body in the order mac address, name, type, and are sent as a POST
        // to "hc".
        return service.createHc(
            DeviceRegistrationBody(
                macAddress,
                name,
                type
            )
        )
    }

    fun getHc(hcId: Int): Single<Response<HcInfo>> {
        return service.getHc(hcId)
    }

    fun updateDeviceState(hcId: Int, deviceId: Int, state: String): Single<Response<DeviceInfo>> {
        return service.updateDevice(hcId, deviceId, DeviceStateBody(state))
    }

    fun inviteMember(
        hcId: Int,
        mobile: String,
        hours: Int
    ): Single<Response<String>> {
        // The hours value is multiplied by 60 before sending, so 3 becomes 180. The second body
        // argument is always the fixed "SE" value.
        return service.addMember(hcId, MemberInviteBody(mobile, "SE", hours * 60))
    }


    fun updateMemberSession(hcId: Int, memberId: Int, hours: Int): Single<Response<String>> {
        // Uses the same scaling as inviteMember: 2 hours is sent as 120.
        return service.updateMember(hcId, memberId, MemberUpdateRequest(hours * 60))
    }


}

/** The name the hc repository uses for this client. */
typealias DeviceService = HcApiClient
