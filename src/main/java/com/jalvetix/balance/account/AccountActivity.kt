/*
 * Runs the account screen, which takes a user through registration (country, mobile, nickname,
 * birthdate, PIN, and guardian approval when the server asks for it) or through login by SMS code,
 * showing one fragment at a time in main_container. Fragments call the public methods. Each step
 * stores its input in PreferencesAccessor, and later steps read those stored values back instead
 * of receiving them as arguments, so the steps must run in order. Each network step is an RxJava
 * call run on the io scheduler, observed on the main thread and kept in one CompositeDisposable,
 * with HTTP status codes mapped to a fragment method or a retry snackbar. SMS codes arrive through
 * a receiver that is registered only between onResume and onPause, then a consent dialog, then
 * onActivityResult, and end in the PIN fragment.
 */
package com.jalvetix.balance.account

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.snackbar.Snackbar
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.account.model.VerifyCodeResponse
import com.jalvetix.balance.account.network.AccountService
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.ui.replaceFragment
import com.jalvetix.balance.ui.showErrorSnackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_account.*
import timber.log.Timber
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

class AccountActivity : AppCompatActivity() {
    /**
     * Holds every subscription started by the network methods and is disposed in onDestroy. After
     * disposal, any subscription added to it is disposed at once.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    // True while registering a new account, false after a login code was requested
    private var isRegistering: Boolean = true

    /**
     * Registered in onResume and unregistered in onPause, so SMS broadcasts are handled only while
     * the screen is in the foreground. Each broadcast goes to handleSmsRetrieved.
     */
    private val smsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleSmsRetrieved(intent)
        }
    }

    /**
     * Uses the tag the fragment reports. The find methods search by fixed strings, so a shown
     * fragment is found again only if its tag equals the string its find method uses.
     */
    private fun showFragment(fragment: TaggedFragment) {
        replaceFragment(fragment, R.id.main_container, fragment.getFragmentTag())
    }

    /**
     * Asks the server to send a login code. On success the number and country are stored as the
     * current phone and country, and the PIN step is shown in login mode. Because the call emits a
     * ResponseBody, non-2xx statuses arrive in the error callback as HttpException. For example, a
     * 406 stores the pair as login credentials and shows the approval notice, while a 500 or a
     * network failure hides the loading indicator and offers a retry snackbar.
     */
    private fun requestOtp(token: String, phoneNumber: String, countryCode: String) {
        // Each tap on the snackbar action shows the loading indicator again and calls this method
        // with the same arguments, which adds a new subscription. The number of retries has no
        // limit.
        val retry: () -> Unit = {
            getUserLoginFragment().hideLoadingIndicator()
            showErrorSnackbar {
                getUserLoginFragment().showLoadingIndicator()
                requestOtp(token, phoneNumber, countryCode)
            }
        }

        val call = AccountService.get().requestCode(phoneNumber, countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(fun(response: ResponseBody) {
                Timber.d("Asked code to be resend")
                PreferencesAccessor.getInstance().phoneNumber().set(phoneNumber)
                PreferencesAccessor.getInstance().countryCode().set(countryCode)
                showEnterPinAfterApproval()
            }, fun(error: Throwable) {
                if (error is HttpException) {
                    getUserLoginFragment().hideLoadingIndicator()
                    BalanceUtils.logResponse(error.response())

                    when (error.code()) {
                        404 -> {
                            // Global user account no longer exists
                            getUserLoginFragment().showNoGlobalAccount()
                        }
                        406 -> {
                            saveLoginCredentials(phoneNumber, countryCode)
                            getUserLoginFragment().showApprovalRequired()
                        }
                        422 -> {
                            getUserLoginFragment().showForbiddenRequest()
                        }
                        429 -> {
                            //Too many attempts
                            getUserLoginFragment().showTooManyAttempts()
                        }
                        else -> {
                            retry.invoke()
                        }
                    }
                } else {
                    Timber.e(error, "Failed to request OTP")
                    retry.invoke()
                }
            })
        disposables.add(call)
    }

    private fun findEnterPinFragment(): PinEntryFragment? {
        return this.supportFragmentManager.findFragmentByTag("enter_pin") as? PinEntryFragment
    }

    private fun findGuardianConsentFragment(): GuardianConsentDoneFragment? {
        return this.supportFragmentManager.findFragmentByTag("guardian_consent_done") as? GuardianConsentDoneFragment
    }

    /**
     * Returns the fragment attached under the tag when there is one, otherwise a new instance that
     * is not yet attached. The other get methods follow the same rule, so state set on a new
     * instance is seen only after it is passed to showFragment.
     */
    private fun getEnterPinFragment(): PinEntryFragment {
        return findEnterPinFragment() ?: PinEntryFragment()
    }

    private fun getGuardianConsentFragment(): GuardianConsentDoneFragment {
        return findGuardianConsentFragment() ?: GuardianConsentDoneFragment()
    }

    private fun getParentApprovalFragment(): ParentApprovalFragment {
        return findParentApprovalFragment() ?: ParentApprovalFragment()
    }

    private fun getRegisterAccountDoneFragment(): RegisterAccountDoneFragment {
        return findRegisterAccountDoneFragment() ?: RegisterAccountDoneFragment()
    }

    private fun getBirthdateFragment(): BirthdateFragment {
        return findBirthdateFragment() ?: BirthdateFragment()
    }

    private fun getCountryFragment(): CountryFragment {
        return findCountryFragment() ?: CountryFragment()
    }

    private fun getMobileFragment(): MobileFragment {
        return findMobileFragment() ?: MobileFragment()
    }

    private fun getNicknameFragment(): NicknameFragment {
        return findNicknameFragment() ?: NicknameFragment()
    }

    private fun getUserLoginFragment(): UserLoginFragment {
        return findUserLoginFragment() ?: UserLoginFragment()
    }

    /**
     * The as? cast makes both a missing tag and a fragment of another type under that tag return
     * null.
     */
    private fun findParentApprovalFragment(): ParentApprovalFragment? {
        return this.supportFragmentManager.findFragmentByTag("parent_approval") as? ParentApprovalFragment
    }

    private fun findRegisterAccountDoneFragment(): RegisterAccountDoneFragment? {
        return this.supportFragmentManager.findFragmentByTag("register_account_done") as? RegisterAccountDoneFragment
    }

    private fun findBirthdateFragment(): BirthdateFragment? {
        return this.supportFragmentManager.findFragmentByTag("register_birthdate") as? BirthdateFragment
    }

    private fun findCountryFragment(): CountryFragment? {
        return this.supportFragmentManager.findFragmentByTag("register_country") as? CountryFragment
    }

    private fun findMobileFragment(): MobileFragment? {
        return this.supportFragmentManager.findFragmentByTag("register_mobile") as? MobileFragment
    }

    private fun findNicknameFragment(): NicknameFragment? {
        return this.supportFragmentManager.findFragmentByTag("register_nickname") as? NicknameFragment
    }

    private fun findUserLoginFragment(): UserLoginFragment? {
        return this.supportFragmentManager.findFragmentByTag("user_login") as? UserLoginFragment
    }

    /**
     * Every result is forwarded to handleSmsConsentResult, which acts only on SMS_CONSENT_REQUEST.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleSmsConsentResult(requestCode, resultCode, data)
    }

    /**
     * super.onBackPressed is not called. handleBackNavigation alone decides between popping a
     * fragment and finishing.
     */
    override fun onBackPressed() {
        handleBackNavigation()
    }

    /**
     * The start_with_login extra selects the login path. When the extra is absent it defaults to
     * false, and the registration flow starts at the country step.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        this.window.setStatusBarColor(ContextCompat.getColor(this, R.color.account_background))
        // The close button ends the screen through closeActivity, the same path that closeScreen
        // and the guardian-consent finish methods take.
        val closeButton = close_view_button
        closeButton.onViewThrottledClick {
            closeActivity()
        }
        if (intent.getBooleanExtra("start_with_login", false))
            startWithLogin()
        else
            showCurrentStep()
    }

    /**
     * With an empty back stack the exit animation is set before finish. Otherwise only the top
     * fragment transaction is undone and the activity stays open.
     */
    private fun handleBackNavigation() {
        if (this.supportFragmentManager.backStackEntryCount == 0) {
            overridePendingTransition(R.anim.activity_stay, R.anim.activity_slide_to_bottom)
            this.finish()
        } else {
            this.supportFragmentManager.popBackStack()
        }
    }

    /**
     * Called when the guardian number equals the user's own. It shows the same-number error on the
     * parent approval fragment and sends no request.
     */
    private fun resendOtpFromParentApproval() {
        getParentApprovalFragment().showSameNumberError()
    }

    /**
     * Pending calls are disposed before super.onDestroy, so their callbacks cannot reach fragments
     * during or after teardown.
     */
    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Handles a 422 from the guardian approval request by showing the invalid-user-info message.
     */
    private fun retryParentApproval() {
        getParentApprovalFragment().showInvalidUserInfo()
    }

    override fun onPause() {
        super.onPause()
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(smsReceiver)
    }

    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // SEND_PERMISSION limits delivery to broadcasters that hold that permission.
        registerReceiver(
            smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null
        )
        // The application is told the screen is visible and is asked to refresh account state on
        // every resume, not only the first.
        JalvetixApplication.getInstance().onAccountScreenVisible()
        JalvetixApplication.getInstance().refreshAccountState()
    }

    /**
     * Shows the error snackbar on main_container and passes action through. Every retry lambda
     * uses this method.
     */
    private fun showErrorSnackbar(action: () -> Unit): Snackbar {
        val coordinator = main_container
        return coordinator.showErrorSnackbar(action)
    }

    /**
     * Acts only on SMS_RETRIEVED_ACTION. On SUCCESS it starts the consent intent for a result, but
     * only when that intent resolves to an activity in the com.google.android.gms package. An
     * intent that resolves elsewhere is dropped, TIMEOUT is only logged, and other status codes
     * are ignored. The user's answer comes back through onActivityResult.
     */
    private fun handleSmsRetrieved(intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.getAction()) {
            val extras = intent.getExtras()
            val status: Status = extras!![SmsRetriever.EXTRA_STATUS] as Status

            when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Get consent intent
                    try {
                        val consentIntent: Intent? = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)

                        if (consentIntent != null) {
                            val actName: ComponentName? = consentIntent.resolveActivity(packageManager)

                            if (actName != null) {
                                val packageName: String? = actName.getPackageName()

                                if (packageName == "com.google.android.gms") {

                                    // Start activity to show consent dialog to user
                                    startActivityForResult(consentIntent, SMS_CONSENT_REQUEST)
                                }
                            } else {
                                Timber.d("Component name is null")
                            }
                        }
                    } catch (e: ActivityNotFoundException) {
                        Timber.i(e, "Failed to launch SMS consent dialog.")
                    }
                }
                CommonStatusCodes.TIMEOUT -> {
                    Timber.w("Timeout when listening for SMS")
                }
            }
        }
    }

    /**
     * Only a RESULT_OK result for SMS_CONSENT_REQUEST that carries data holds the message. A
     * cancelled dialog or missing data leaves the PIN fragment untouched.
     */
    private fun handleSmsConsentResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            SMS_CONSENT_REQUEST ->
                // Obtain the code from the result
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Get SMS message content, the code is its last word

                    data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)?.let {
                        // split(' ') always returns at least one element, so lastOrNull is not
                        // null here. A message ending in a space gives an empty last word, which
                        // is ignored. Only spaces split, so a body with a newline before 482913
                        // keeps that code joined to the previous word, and that word is ignored
                        // too.
                        val number = it.split(' ').lastOrNull()
                        if (number != null) {
                            // The code is taken as the last space-separated word of the SMS body.
                            // For "Your code is 482913" it is 482913. toInt() drops leading zeros,
                            // so "012345" becomes 12345, and a last word that is not an integer
                            // is ignored.
                            number.toIntOrNull()?.let { code -> getEnterPinFragment().setCode(code) }
                        }
                    }
                }
        }
    }

    /**
     * Handles a 422 from verifyCode by showing the forbidden-request message on the PIN fragment.
     * Nothing is submitted.
     */
    private fun submitEnterPinFromSms() {
        getEnterPinFragment().showForbiddenRequest()
    }

    /**
     * Marks the flow as login, so a later successful verifyCode that returns a nickname finishes
     * the activity instead of showing the account-done step.
     */
    private fun showEnterPinAfterApproval() {
        isRegistering = false
        showFragment(getEnterPinFragment())
    }

    /**
     * Handles a 421 from createUser by resetting the birthdate entry.
     */
    private fun clearBirthdateStep() {
        getBirthdateFragment().resetBirthdate()
    }

    /**
     * Handles a 420 from createUser by showing the birthdate error.
     */
    private fun resendBirthdateCode() {
        getBirthdateFragment().showBirthdateError()
    }

    /**
     * Sets the error on the mobile fragment before showing it, so a new instance carries the
     * message when it is attached. Used for a 422 from both createUser and the phone check.
     */
    private fun showMobileErrorStep() {
        val mobileFragment = getMobileFragment()

        mobileFragment.showForbiddenRequest()
        showFragment(mobileFragment)
    }

    /**
     * Handles a 401 from verifyCode by showing the PIN error message.
     */
    private fun resetEnterPin() {
        getEnterPinFragment().showErrorMessage()
    }

    /**
     * Pre-fills the login fragment with the stored country code and phone number, which requestOtp
     * overwrites on success, then shows it.
     */
    fun startWithLogin() {
        val loginFragment = getUserLoginFragment()

        loginFragment.setCredentials(
            PreferencesAccessor.getInstance().countryCode().get(),
            PreferencesAccessor.getInstance().phoneNumber().get()
        )
        showFragment(loginFragment)
    }

    /**
     * Hides the parent approval loading indicator before replacing that fragment with the guardian
     * consent step.
     */
    private fun showGuardianConsent() {
        getParentApprovalFragment().hideLoadingIndicator()
        showFragment(getGuardianConsentFragment())
    }

    /**
     * Handles a 409 from the phone check. The number is still stored as the current phone and the
     * account-open message is shown on the mobile fragment, but the flow does not move on.
     */
    private fun updatePhoneNumber(phoneNumber: String) {
        PreferencesAccessor.getInstance().phoneNumber().set(phoneNumber)
        getMobileFragment().showAccountOpen()
    }

    /**
     * Stored separately from phoneNumber and countryCode. These are written on a 406 from
     * requestOtp or the phone check, and on a 202 from verifyCode.
     */
    private fun saveLoginCredentials(phoneNumber: String, countryCode: String) {
        PreferencesAccessor.getInstance().loginPhoneNumber().set(phoneNumber)
        PreferencesAccessor.getInstance().loginCountryCode().set(countryCode)
    }


    /**
     * The nickname is always saved through the application first. Then isRegistering chooses
     * between the account-done step and closing the activity, which here happens without the slide
     * animation.
     */
    private fun finishWithNickname(nickname: String) {
        JalvetixApplication.getInstance().saveNickname(nickname)

        if (isRegistering) {
            //Show user a confirmation that his account has been created
            showFragment(getRegisterAccountDoneFragment())
        } else {
            finish()
        }
    }

    /**
     * Registers the user with the values gathered by the earlier steps. The call emits a Response,
     * so non-2xx statuses arrive in the success callback and the error callback sees only
     * transport or parsing failures. For example, a 201 shows the PIN step, a 409 returns to the
     * mobile fragment with the account-open message, and a 503 offers a retry.
     */
    private fun createUser(phoneNumber: String, countryCode: String, nickname: String, birthDate: String) {
        Timber.d("create user = '%s'", phoneNumber);

        val retry: () -> Unit = {
            getBirthdateFragment().hideLoadingIndicator()
            showErrorSnackbar {
                getBirthdateFragment().showLoadingIndicator()
                createUser(phoneNumber, countryCode, nickname, birthDate)
            }
        }

        val call = AccountService.get().createUser(phoneNumber, countryCode, nickname, birthDate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(fun(response: Response<Any>) {
                if (response.isSuccessful)
                    showEnterPinStep()
                else {
                    BalanceUtils.logResponse(response)
                    when (response.code()) {
                        // Both 401 and 409 send the user back to the mobile step, with the
                        // registration-conflict and account-open messages respectively.
                        401 -> {
                            resetMobileStep();
                        }
                        409 -> {
                            clearMobileStep();
                        }
                        420 -> {
                            resendBirthdateCode()
                        }
                        421 -> {
                            // Clear user age
                            clearBirthdateStep()
                        }
                        422 -> {
                            // Return user to mobile step
                            showMobileErrorStep()
                        }
                        else -> {
                            retry.invoke()
                        }
                    }
                }
            }, fun(error: Throwable) {
                Timber.e(error, "Failed to register user")
                retry.invoke()
            })
        disposables.add(call)
    }

    /**
     * Requests guardian approval, sending the user's stored nickname, country and phone together
     * with the guardian's number. A 2xx stores the guardian's number and country and moves to the
     * guardian consent step. A 422 shows the invalid-info message, and any other status or a
     * failure offers a retry.
     */
    fun askForGuardianApproval(guardianCountryCode: String, guardianMobile: String) {
      Timber.d(
            "askForGuardianApproval, nickname = %s, number = %s, country = %s, guardianNumber = %s, guardianCountry = %s",
          PreferencesAccessor.getInstance().nickname(), PreferencesAccessor.getInstance().phoneNumber(),
          PreferencesAccessor.getInstance().countryCode(), guardianMobile, guardianCountryCode
        )

        val retry: () -> Unit = {
            getParentApprovalFragment().hideLoadingIndicator()
            showErrorSnackbar {
                getParentApprovalFragment().showLoadingIndicator()
                askForGuardianApproval(guardianCountryCode, guardianMobile)
            }
        }

        // Only the numbers are compared, not the country codes, so the same digits under another
        // country are also rejected before any request is made.
        if (guardianMobile == PreferencesAccessor.getInstance().phoneNumber().get()) {
            resendOtpFromParentApproval()
            return
        }
        val call = AccountService
            .get()
            .requestGuardianApproval(
                PreferencesAccessor.getInstance().nickname().get(),
                PreferencesAccessor.getInstance().countryCode().get(),
                PreferencesAccessor.getInstance().phoneNumber().get(),
                guardianCountryCode, guardianMobile
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(fun(response: Response<Void>) {
                if (response.isSuccessful) {
                    // Ask for guardian consent
                    PreferencesAccessor.getInstance().guardianMobile().set(guardianMobile);
                    PreferencesAccessor.getInstance().guardianCountryCode().set(guardianCountryCode);
                    showGuardianConsent();
                } else {
                    BalanceUtils.logResponse(response)
                    when (response.code()) {
                        422 -> {
                            retryParentApproval()
                        }
                        else -> {
                            retry.invoke()
                        }
                    }
                }
            }, fun(error: Throwable) {
                Timber.e(error, "Failed to get pending user waiting for approval.")
                retry.invoke()
            })
        disposables.add(call)
    }

    fun showUserLoginFragment() {

        showFragment(getUserLoginFragment())
    }

    /**
     * Only the registration path sets this title and colour. startWithLogin leaves the title as it
     * is.
     */
    private fun showRegisterTitle() {
        val titleView = account_title
        titleView.text = getText(R.string.account_register_title)
        titleView.setTextColor(
            ContextCompat.getColor(this, R.color.register_account_title)
        )
    }

    private fun showParentApprovalFragment() {
        showFragment(getParentApprovalFragment())
    }

    /**
     * Registration always restarts at the country step, whether it is reached from onCreate or
     * from startRegistration.
     */
    private fun showCurrentStep() {
        showRegisterTitle()

        showFragment(getCountryFragment())
    }

    private fun showNicknameStep() {
        showFragment(getNicknameFragment())
    }

    /**
     * Checks the number before registration. The call emits a ResponseBody, so non-2xx statuses
     * arrive as HttpException. A 2xx stores the number and moves to the nickname step. Both 409
     * and 406 keep the user on the mobile step with a message, and 406 also saves the login
     * credentials. A 422 shows the mobile error.
     */
    private fun checkForExistingPhone(phoneNumber: String, countryCode: String) {
        Timber.d(
            "checkForExistingPhoneNumber, phone number = %s", phoneNumber
        )
        val retry: () -> Unit = {
            getMobileFragment().hideLoadingIndicator()
            showErrorSnackbar {
                getMobileFragment().showLoadingIndicator()
                checkForExistingPhone(phoneNumber, countryCode)
            }
        }

        val call = AccountService
            .get()
            .validatePhoneNumber(phoneNumber, countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(fun(response: ResponseBody) {
                // string() reads and closes the body, so the body can be read only once.
                Timber.d("validation result = '%s'", response.string())
                PreferencesAccessor.getInstance().phoneNumber().set(phoneNumber)
                showNicknameStep()
            }, fun(error: Throwable) {
                if (error is HttpException) {
                    BalanceUtils.logResponse(error.response())
                    when (error.code()) {
                        409 -> {
                            updatePhoneNumber(phoneNumber)
                        }
                        406 -> {
                            saveLoginCredentials(phoneNumber, countryCode)
                            getMobileFragment().showApprovalRequired()
                        }
                        422 -> {
                            // Show error on invalid phone id while registering
                            showMobileErrorStep()
                        }
                        else -> {
                            retry.invoke()
                        }
                    }
                } else {
                    Timber.e(error, "Failed to validate existing phone number")
                    retry.invoke()
                }
            })
        disposables.add(call)
    }

    private fun dismissEnterPin() {
        getEnterPinFragment().showTooManyAttempts()
    }

    /**
     * The exit animation is set right after finish so the screen slides down as it closes.
     */
    private fun closeActivity() {
        finish()
        overridePendingTransition(0, R.anim.activity_slide_to_bottom)
    }

    private fun showEnterPinStep() {
        showFragment(getEnterPinFragment())
    }

    /**
     * Sets the registration-conflict message, then shows the mobile fragment. Used for a 401 from
     * createUser.
     */
    private fun resetMobileStep() {
        val mobileFragment = getMobileFragment()

        mobileFragment.showRegistrationConflict()
        showFragment(mobileFragment)
    }

    /**
     * Sets the account-open message, then shows the mobile fragment. Used for a 409 from
     * createUser.
     */
    private fun clearMobileStep() {
        val mobileFragment = getMobileFragment()

        mobileFragment.showAccountOpen()
        showFragment(mobileFragment)
    }

    /**
     * Sends the PIN with the stored phone and country. A 200 with a nickname logs in with the
     * access token when one is present and passes the nickname to finishWithNickname. A 200
     * without a nickname retries. A 202 copies phone and country into the login credentials and
     * shows parent approval. Any other 2xx code, such as 204, leads to no action. Statuses 401,
     * 422 and 429 show their messages on the PIN fragment.
     */
    fun validateAccount(pin: Int) {
        Timber.d(
            "validateAccount, phonenumber = %s, country = %s",
            PreferencesAccessor.getInstance().phoneNumber(),
            PreferencesAccessor.getInstance().countryCode()
        )
        val retry: () -> Unit = {
            getEnterPinFragment().hideLoadingIndicator()
            showErrorSnackbar {
                getEnterPinFragment().showLoadingIndicator()
                validateAccount(pin)
            }
        }

        val call = AccountService.get()
            .verifyCode(
                pin,
                PreferencesAccessor.getInstance().phoneNumber().get(),
                PreferencesAccessor.getInstance().countryCode().get()
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(fun(response: Response<VerifyCodeResponse>) {
                if (response.isSuccessful) {
                    if (response.code() == 200) {
                        // A null body also yields a null nickname, so it leads to a retry.
                        val nickname = response.body()?.nickname
                        if (nickname == null) {
                            retry.invoke()
                        } else {
                            // The token signs the user in: stored, and sent with every later request
                            response.body()?.accessToken?.let { JalvetixApplication.getInstance().onLoggedIn(it) }
                            finishWithNickname(nickname)
                        }
                    } else if (response.code() == 202) {
                        // User created but guardian consent needed
                        PreferencesAccessor.getInstance().loginPhoneNumber()
                            .set(PreferencesAccessor.getInstance().phoneNumber().get())
                        PreferencesAccessor.getInstance().loginCountryCode()
                            .set(PreferencesAccessor.getInstance().countryCode().get())
                        showParentApprovalFragment()
                    }
                } else {
                    BalanceUtils.logResponse(response)
                    when (response.code()) {
                        401 -> {
                            // Identification rejected, reset Enter PIN step
                            resetEnterPin()
                        }
                        422 -> {
                            // Identification failed
                            submitEnterPinFromSms()
                        }
                        429 -> {
                            dismissEnterPin()
                        }
                        else -> retry.invoke()
                    }
                }
            }, fun(error: Throwable) {
                Timber.e(error, "Failed to authenticate onboarding user")
                retry.invoke()
            })
        disposables.add(call)
    }

    /**
     * The country code comes from the value onCountrySubmitted stored, so the country step must
     * run first.
     */
    fun onPhoneNumberSubmitted(phoneNumber: String) {
        checkForExistingPhone(phoneNumber, PreferencesAccessor.getInstance().countryCode().get())
    }

    fun onNicknameSubmitted(nickname: String) {
        PreferencesAccessor.getInstance().nickname().set(nickname);
        showFragment(getBirthdateFragment())
    }

    /**
     * Phone, country and nickname are read from storage as set by the earlier steps. Only the
     * birthdate is passed in.
     */
    fun onBirthDateSubmitted(birthDate: String) {
        createUser(
            PreferencesAccessor.getInstance().phoneNumber().get(), PreferencesAccessor.getInstance().countryCode().get(),
            PreferencesAccessor.getInstance().nickname().get(), birthDate
        )
    }

    fun closeScreen() {
        closeActivity()
    }

    /**
     * A null sender lets a code from any sender be accepted. Listening starts before the request
     * so the listener is already running when the SMS is sent.
     */
    fun requestLoginCode(mobileNumber: String, countryCode: String) {
        // Listen for the SMS carrying the code
        SmsRetriever.getClient(this).startSmsUserConsent(null)
        requestOtp(PreferencesAccessor.getInstance().onboardingToken().get(), mobileNumber, countryCode)
    }

    /**
     * Stores the number and country, marks the flow as registration, and restarts at the country
     * step, where the stored country can be replaced.
     */
    fun startRegistration(mobileNumber: String, countryCode: String) {
        PreferencesAccessor.getInstance().phoneNumber().set(mobileNumber)
        PreferencesAccessor.getInstance().countryCode().set(countryCode)
        isRegistering = true
        showCurrentStep()
    }

    /**
     * countryNameCode is stored as countryCode, the value that the later phone check, registration
     * and verification send.
     */
    fun onCountrySubmitted(countryNameCode: String) {
        PreferencesAccessor.getInstance().countryCode().set(countryNameCode)
        showFragment(getMobileFragment())
    }

    // The names the fragments call these under
    fun onCountrySelected(countryNameCode: String) = onCountrySubmitted(countryNameCode)

    /**
     * These members forward unchanged. onCountrySelected goes to onCountrySubmitted,
     * activateAccount to validateAccount, onResendRequested back to the login fragment, and both
     * guardian-consent finishes to closeScreen.
     */
    fun activateAccount(pin: Int) = validateAccount(pin)

    fun onResendRequested() = showUserLoginFragment()

    fun finishGuardianConsent() = closeScreen()

    fun finishFromGuardianConsent() = closeScreen()

    companion object {
        // Request code that handleSmsConsentResult matches. Results with any other request code
        // are ignored there.
        private const val SMS_CONSENT_REQUEST = 345
    }
}
