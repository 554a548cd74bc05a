/*
 * Collects a phone number, checks only that it is non-empty, and passes it to the account
 * activity. While it waits, both buttons are disabled and progress is shown. The activity answers
 * through the error methods and the loading aliases. An error reported while the fragment is not
 * added is kept in the arguments under "error_id_key" and shown on the next onResume. Otherwise
 * onResume fills the field from the stored phone number preference, which saveAndOpenLogin writes
 * before switching to login.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.textfield.TextInputEditText
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewThrottledClick

class MobileFragment : TaggedFragment("register_mobile") {
    fun showInvalidPhone() {
        showErrorMessage(R.string.account_invalid_phone_number)
    }

    fun showAlreadyRegistered() {
        showErrorMessage(R.string.account_already_registered_phone_number)
    }

    /**
     * When the fragment is not added, requireView would throw, so the message resource is stored
     * for onResume instead.
     */
    private fun showErrorMessage(messageRes: Int) {
        if (isAdded) {
            showError(messageRes)
        } else {
            storeErrorArgument(messageRes)
        }
    }

    fun showChildNotApproved() {
        showErrorMessage(R.string.account_child_not_approved)
    }

    fun showConnectionError() {
        showErrorMessage(R.string.connection_error)
    }

    fun resetContinueButton() {
        requireView().findViewById<androidx.appcompat.widget.AppCompatButton>(ResourceIds.continueButton).isEnabled = true
        requireView().findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.INVISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_mobile, container, false)
    }

    override fun onResume() {
        super.onResume()
        // getInt returns 0 for an absent key, so 0 means no pending error. Removing the key makes
        // a stored error show only once.
        val pendingErrorRes = arguments?.getInt("error_id_key") ?: 0
        if (pendingErrorRes > 0) {
            showError(pendingErrorRes)
            arguments?.remove("error_id_key")
        } else {
            // Runs on every resume that has no pending error, setting the field to the stored
            // preference value.
            requireView()
                .findViewById<TextInputEditText>(ResourceIds.phoneNumber)
                .setText(
                    PreferencesAccessor.getInstance().phoneNumber().get(),
                    TextView.BufferType.EDITABLE
                )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(ResourceIds.continueButton).onViewThrottledClick {
            submitPhone()
        }
        requireView()
            .findViewById<AppCompatTextView>(ResourceIds.accountLoginExistingUserButton)
            .onViewThrottledClick {
                saveAndOpenLogin()
            }
        requireView()
            .findViewById<TextInputEditText>(ResourceIds.phoneNumber)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPhone()
                    true
                } else {
                    false
                }
            }
        // Start state: continue is enabled and the progress bar is hidden.
        resetContinueButton()
    }

    fun setLoading() {
        requireView().findViewById<androidx.appcompat.widget.AppCompatButton>(ResourceIds.continueButton).isEnabled = false
        requireView().findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.VISIBLE
    }

    // The names AccountActivity calls these under
    fun hideLoadingIndicator() = resetContinueButton()

    fun showLoadingIndicator() = setLoading()

    fun showApprovalRequired() = showChildNotApproved()

    fun showRegistrationConflict() = showAlreadyRegistered()

    fun showAccountOpen() = showAlreadyRegistered()

    fun showForbiddenRequest() = showInvalidPhone()

    private fun setButtonsEnabled(enabled: Boolean) {
        requireView()
            .findViewById<AppCompatTextView>(ResourceIds.accountLoginExistingUserButton)
            .isEnabled = enabled
        requireView()
            .findViewById<androidx.appcompat.widget.AppCompatButton>(ResourceIds.continueButton)
            .isEnabled = enabled
    }

    private fun getPhoneInput(): String {
        return requireView()
            .findViewById<TextInputEditText>(ResourceIds.phoneNumber)
            .text
            .toString()
    }

    // Keeps the error until onResume can show it
    private fun storeErrorArgument(messageRes: Int) {
        // The whole arguments bundle is replaced, so only the most recent undelivered error is
        // kept.
        arguments =
            Bundle().apply {
                putInt("error_id_key", messageRes)
            }
    }

    private fun showError(messageRes: Int) {
        val errorView =
            requireView().findViewById<AppCompatTextView>(ResourceIds.accountMobileNumberError)
        // This re-enables continue and hides progress. setButtonsEnabled then also re-enables the
        // login button that submitPhone disabled.
        resetContinueButton()
        errorView.text = getText(messageRes)
        errorView.visibility = View.VISIBLE
        setButtonsEnabled(true)
    }

    private fun hasPhoneInput(): Boolean {
        return getPhoneInput().isNotEmpty()
    }

    private fun saveAndOpenLogin() {
        PreferencesAccessor.getInstance().phoneNumber().set(getPhoneInput())
        val activity = accountActivity()
        activity.startWithLogin()
    }

    private fun submitPhone() {
        val errorView =
            requireView().findViewById<AppCompatTextView>(ResourceIds.accountMobileNumberError)
        // Any previous error is cleared before the new attempt.
        errorView.visibility = View.INVISIBLE
        hideKeyboard()
        if (hasPhoneInput()) {
            setLoading()
            // Both buttons stay disabled until an error method runs. hideLoadingIndicator
            // re-enables only continue.
            setButtonsEnabled(false)
            val activity = accountActivity()
            activity.onPhoneNumberSubmitted(getPhoneInput())
        } else {
            showError(R.string.account_enter_phone_number)
        }
    }
}
