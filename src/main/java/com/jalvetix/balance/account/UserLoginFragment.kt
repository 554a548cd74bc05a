/*
 * Runs a phone-number login screen. The user picks a country and types a mobile number, then
 * either submits through the keyboard's done action or the resend-code button, or taps the
 * start-registration link. Both paths read the same two views and pass the number and the
 * uppercased country name code to accountActivity(), as requestLoginCode or startRegistration. The
 * activity reports back through the public show and hide methods, which toggle the spinner and
 * share one error text view. Prefilled credentials are stored as fragment arguments under two keys
 * and are written into the views on every onResume.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.countryCode
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewThrottledClick
import java.util.Locale

class UserLoginFragment : TaggedFragment("user_login") {

    fun showChildNotApprovedError() {
        showError(R.string.account_child_not_approved)
    }

    /**
     * Hides the progress first, so the button is enabled again when the message appears. The
     * single error view is reused, so each new error replaces the text of the previous one.
     */
    private fun showError(messageRes: Int) {
        hideProgress()

        requireView()
            .findViewById<TextView>(ResourceIds.accountLoginError)
            .apply {
                text = getString(messageRes)
                visibility = View.VISIBLE
            }
    }

    fun showInvalidPhoneError() {
        showError(R.string.account_invalid_phone_number)
    }

    fun showTooManyOtpError() {
        showError(R.string.account_to_many_otp_requests)
    }

    /**
     * This error also reveals the start-registration link, which stays visible until resetButtons
     * hides it on the next onResume.
     */
    fun showPhoneNotRegisteredError() {
        showError(R.string.account_phone_number_not_registered)

        requireView()
            .findViewById<AppCompatTextView>(ResourceIds.accountStartRegistrationButton)
            .apply {
                visibility = View.VISIBLE
            }
    }

    /**
     * Replaces the whole arguments bundle rather than adding to it. The values reach the views
     * only in onResume, so a call made while the fragment is already resumed shows nothing until
     * it resumes again.
     */
    fun putExistingCredentials(defaultCountryCode: String, defaultMobileNumber: String) {
        this.arguments =
            Bundle().apply {
                putString("existing_country_code", defaultCountryCode)
                putString("existing_phone_number", defaultMobileNumber)
            }
    }

    /**
     * Disables the button while a request is pending, which blocks repeat submissions until
     * hideProgress or an error re-enables it.
     */
    fun showProgress() {
        requireView().findViewById<Button>(ResourceIds.accountResendCodeButton).apply {
            this?.isEnabled = false
        }

        requireView().findViewById<ProgressBar>(ResourceIds.progressBar).apply {
            visibility = View.VISIBLE
        }
    }

    fun hideProgress() {
        requireView().findViewById<Button>(ResourceIds.accountResendCodeButton).apply {
            isEnabled = true
        }

        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the form does not
        // shift when it toggles.
        requireView().findViewById<ProgressBar>(ResourceIds.progressBar).apply {
            visibility = View.INVISIBLE
        }
    }

    /**
     * The old error is hidden before the spinner appears, so a message from the previous attempt
     * does not stay on screen during the new request.
     */
    private fun submitLogin() {
        hideKeyboard()

        requireView().findViewById<TextView>(ResourceIds.accountLoginError).apply {
            visibility = View.INVISIBLE
        }

        showProgress()

        val mobileNumber: String =
            requireView()
                .findViewById<TextInputEditText>(ResourceIds.accountResendMobileNumber).text
                .toString()

        // The picker's name code is uppercased with the default locale, so for example "gb" is
        // sent as "GB" whatever case the picker returns.
        val countryCode: String =
            requireView()
                .findViewById<CountryCodePicker>(ResourceIds.countryPicker).selectedCountryNameCode!!
                .uppercase(Locale.getDefault())

        accountActivity().requestLoginCode(mobileNumber = mobileNumber, countryCode = countryCode)
    }

    /**
     * Unlike submitLogin, this path leaves the keyboard and spinner alone. It passes the number as
     * typed, even when the field is empty.
     */
    private fun onRegisterClick() {
        requireView().findViewById<TextView>(ResourceIds.accountLoginError).apply {
            visibility = View.INVISIBLE
        }

        val mobileNumber: String =
            requireView()
                .findViewById<TextInputEditText>(ResourceIds.accountResendMobileNumber).text
                .toString()

        val countryCode: String =
            requireView()
                .findViewById<CountryCodePicker>(ResourceIds.countryPicker).selectedCountryNameCode!!
                .uppercase(Locale.getDefault())

        accountActivity().startRegistration(mobileNumber = mobileNumber, countryCode = countryCode)
    }

    // The names AccountActivity calls these under
    fun hideLoadingIndicator() = hideProgress()

    fun showLoadingIndicator() = showProgress()

    fun showNoGlobalAccount() = showPhoneNotRegisteredError()

    fun showApprovalRequired() = showChildNotApprovedError()

    fun showForbiddenRequest() = showInvalidPhoneError()

    fun showTooManyAttempts() = showTooManyOtpError()

    fun setCredentials(defaultCountryCode: String, defaultMobileNumber: String) =
        putExistingCredentials(defaultCountryCode, defaultMobileNumber)

    private fun setPhoneNumber(phone: String) {
        requireView().findViewById<TextInputEditText>(ResourceIds.accountResendMobileNumber).apply {
            setText(phone, TextView.BufferType.EDITABLE)
        }
    }

    private fun setCountryCode(code: String) {
        requireView().findViewById<CountryCodePicker>(ResourceIds.countryPicker).apply {
            setCountryForNameCode(code)
        }
    }

    /**
     * The default country comes from the context's country code. resetToDefaultCountry then makes
     * the visible selection match that default instead of the picker's own initial choice.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CountryCodePicker>(ResourceIds.countryPicker).apply {
            setDefaultCountryUsingNameCode(context?.countryCode())
        }

        requireView().findViewById<CountryCodePicker>(ResourceIds.countryPicker).apply {
            resetToDefaultCountry()
        }

        requireView().findViewById<TextInputEditText>(ResourceIds.accountResendMobileNumber)
            .setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        submitLogin()
                        true
                    }

                    else -> {
                        false
                    }
                }
            }

        requireView()
            .findViewById<Button>(ResourceIds.accountResendCodeButton)
            .onViewThrottledClick {
                submitLogin()
            }

        requireView()
            .findViewById<AppCompatTextView>(ResourceIds.accountStartRegistrationButton)
            .onViewThrottledClick {
                onRegisterClick()
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_login_user, container, false)

    /**
     * Runs on every resume. Progress and buttons are reset first, then any stored arguments are
     * written into the views, which overwrites whatever the user typed before leaving the screen.
     */
    override fun onResume() {
        super.onResume()

        hideProgress()
        resetButtons()

        arguments?.let {
            it.getString("existing_country_code")?.apply {
                setCountryCode(this)
            }

            it.getString("existing_phone_number")?.apply {
                setPhoneNumber(this)
            }
        }
    }

    /**
     * Re-enables the button and hides the registration link, which only
     * showPhoneNotRegisteredError reveals.
     */
    private fun resetButtons() {
        requireView().findViewById<Button>(ResourceIds.accountResendCodeButton)
            ?.apply {
                isEnabled = true
            }

        requireView().findViewById<AppCompatTextView>(ResourceIds.accountStartRegistrationButton)
            .apply {
                visibility = View.INVISIBLE
            }
    }
}
