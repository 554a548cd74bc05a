/*
 * Wraps AccountApi so callers pass plain arguments, which are packed into request objects; the
 * Retrofit Singles are returned unchanged. The Retrofit client is built lazily on the first call
 * from ApiConfig's base URL, converter factory and logging HTTP client, then reused for every
 * later call. The companion keeps one lazily created shared instance, reachable under three names.
 * create() instead builds a fresh, independent service with its own client each time.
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
import com.jalvetix.balance.util.ApiConfig
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class AccountService private constructor(private val baseUrl: String) {

    /**
     * Built once, on first use, so constructing the service does no network setup. Kotlin's lazy
     * is synchronized by default, so concurrent first calls still build a single client.
     */
    private val api: AccountApi by lazy {
        Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ApiConfig.createConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(ApiConfig.createLoggingHttpClient())
                .build()
                .create(AccountApi::class.java)
    }

    fun updateNickname(nickname: String): Single<Response<Void>> {
        return api.updateNickname(NicknameRequest(nickname))
    }

    fun updateProfileImage(url: String): Single<Response<Void>> {
        return api.updateProfileImage(ProfileImageRequest(url))
    }

    fun getAwaitingApprovalUser(mobile: String, countryCode: String): Single<Response<PendingUserResponse>> {
        return api.getPendingUser(mobile, countryCode)
    }

    fun getUser(): Single<Response<UserResponse>> {
        return api.getUser()
    }

    /**
     * Arguments are reordered for ChildRegistrationRequest, whose constructor takes nickname and
     * birth date before phone number and country code.
     */
    fun createUser(phoneNumber: String, countryCode: String, nickname: String, birthDate: String): Single<Response<Any>> {
        return api.registerChildUser(ChildRegistrationRequest(nickname, birthDate, phoneNumber, countryCode))
    }

    /**
     * Passes five Strings positionally in child-then-guardian order; swapping any two would still
     * compile silently.
     */
    fun requestGuardianApproval(nickname: String, childCountryCode: String, childMobile: String, guardianCountryCode: String, guardianMobile: String): Single<Response<Void>> {
        return api.requestGuardianApproval(GuardianApprovalRequest(nickname, childCountryCode, childMobile, guardianCountryCode, guardianMobile))
    }

    /*
     * Register a prospective user by requesting a pin code to the provided mobile number.
     * @param phoneNumber The users mobile number to register.
     * @param countryNameCode The country code of the mobile number.
     */
    fun requestCode(phoneNumber: String, countryNameCode: String): Single<ResponseBody> {
        return api.requestRegistrationCode(RegistrationCodeRequest(phoneNumber, countryNameCode))
    }

    fun validatePhoneNumber(phoneNumber: String, countryNameCode: String): Single<ResponseBody> {
        return api.validatePhoneNumber(ValidatePhoneNumberRequest(phoneNumber, countryNameCode))
    }

    // pinCode should be an integer.
    fun verifyCode(pinCode: Int, phoneNumber: String, countryCode: String): Single<Response<VerifyCodeResponse>> {
        // Named arguments keep phoneNumber and countryCode, both Strings, from being swapped
        // silently.
        return api.verifyRegistrationCode(ValidateAccountRequest(
                pinCode = pinCode,
                mobileNumber = phoneNumber,
                countryCode = countryCode
        ))
    }

    companion object {
        /**
         * Returns a new service with its own lazily built client on every call, unlike get().
         */
        fun create(): AccountService = AccountService(ApiConfig.baseUrl)

        /**
         * Created on first access through get, getInstance or getApi, all of which return this
         * same object.
         */
        private val shared by lazy { create() }

        // The names callers use for the one shared instance.
        fun get() = shared

        fun getInstance() = shared

        fun getApi() = shared
    }
}
