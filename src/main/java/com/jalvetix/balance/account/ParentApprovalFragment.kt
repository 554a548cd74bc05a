/*
 * Collects a parent or guardian phone number with a country and sends both to the account
 * activity's askForGuardianApproval. The country picker defaults to the code BalanceUtils derives
 * from the context, not to a saved preference. Submission checks only that the field is non-empty.
 * Error messages from the activity appear in an inline text view and end loading. Loading and its
 * end switch the continue button and the progress bar together.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewThrottledClick
import java.util.Locale

class ParentApprovalFragment : TaggedFragment("parent_approval") {

    fun showInvalidPhone() {
        showError(R.string.account_invalid_phone_number)
    }

    fun showOwnPhoneError() {
        showError(R.string.account_own_phone_number_err)
    }

    fun hideLoading() {
        setContinueEnabled(true)
        requireView().findViewById<ProgressBar>(ResourceIds.progressBar).visibility =
            View.INVISIBLE
    }

    fun showLoading() {
        setContinueEnabled(false)
        requireView().findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_parent_approval, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(ResourceIds.accountContinueButton).onViewThrottledClick {
            submit()
        }
        // The keyboard's Done action submits like the continue button. Other actions return false
        // and are left to the default handling.
        requireView()
            .findViewById<TextInputEditText>(ResourceIds.accountParentMobileNumber)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit()
                    true
                } else {
                    false
                }
            }

        val countryPicker = requireView().findViewById<CountryCodePicker>(ResourceIds.countryPicker)
        // With no context attached, null is passed as the default code.
        countryPicker.setDefaultCountryUsingNameCode(
            context?.let { BalanceUtils.countryCode(it) }
        )
        countryPicker.resetToDefaultCountry()
        // Start state: continue is enabled and the progress bar is hidden.
        hideLoading()
    }

    // The names AccountActivity calls these under
    fun showSameNumberError() = showOwnPhoneError()

    fun showInvalidUserInfo() = showInvalidPhone()

    fun hideLoadingIndicator() = hideLoading()

    fun showLoadingIndicator() = showLoading()

    private fun setContinueEnabled(enabled: Boolean) {
        val continueButton =
            requireView().findViewById<androidx.appcompat.widget.AppCompatButton>(
                ResourceIds.accountContinueButton
            )
        continueButton.isEnabled = enabled
    }

    private fun showError(messageRes: Int) {
        val errorView =
            requireView().findViewById<AppCompatTextView>(ResourceIds.accountPhonenumberError)
        // Ending loading here re-enables continue, so the user can edit the number and try again.
        hideLoading()
        errorView.text = getText(messageRes)
        errorView.visibility = View.VISIBLE
        setContinueEnabled(true)
    }

    private fun hasPhoneInput(): Boolean {
        val parentNumber =
            requireView().findViewById<TextInputEditText>(ResourceIds.accountParentMobileNumber)
        // The text can be null, and comparing with true treats null as empty.
        return parentNumber.text?.isNotEmpty() == true
    }

    private fun submit() {
        val errorView =
            requireView().findViewById<AppCompatTextView>(ResourceIds.accountPhonenumberError)
        // The previous error is hidden before the new attempt is checked.
        errorView.visibility = View.INVISIBLE
        hideKeyboard()
        if (hasPhoneInput()) {
            showLoading()
            setContinueEnabled(false)
            val parentOrGuardianNumber =
                requireView().findViewById<TextInputEditText>(ResourceIds.accountParentMobileNumber)
                    .text
                    .toString()
            // The number is sent exactly as typed. The country goes as the picker's name code,
            // upper-cased with the device locale.
            val countryCodeIso =
                requireView().findViewById<CountryCodePicker>(ResourceIds.countryPicker)
                    .selectedCountryNameCode
                    .uppercase(Locale.getDefault())
            val activity = accountActivity()
            // Loading stays on until the activity calls hideLoadingIndicator or an error method.
            activity.askForGuardianApproval(countryCodeIso, parentOrGuardianNumber)
        } else {
            showError(R.string.account_empty_phone_number)
        }
    }
}
