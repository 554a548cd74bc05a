/*
 * Collects a four-digit PIN, sends it to the account activity for activation and offers a resend
 * action. The submit button and the keyboard's Done action both call submitPin, which checks the
 * length and parses the text to an Int. submitPinValue then shows the progress bar, disables both
 * buttons and calls activateAccount. The account activity reports back through the public methods,
 * and the error ones end in showError, which clears the loading state and re-enables both buttons.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewClick

class PinEntryFragment : TaggedFragment("enter_pin") {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_enter_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val pinView = requireView().findViewById<View>(ResourceIds.pin) as TextInputEditText
        pinView.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The submit button is only usable once a full four-digit PIN is entered
                val enterPinView = requireView().findViewById<View>(ResourceIds.activate_account_button) as Button
                // For example, "123" disables the button, "1234" enables it, and a null sequence
                // disables it.
                enterPinView.isEnabled = s != null && s.length == 4
            }
        })
        val pin = requireView().findViewById<View>(ResourceIds.pin) as TextInputEditText
        pin.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Returning true consumes the Done action, so the keyboard's default handling does
                // not also run; any other action returns false and keeps its default behaviour.
                return if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPin()
                    true
                } else false
            }
        })

        requireView().findViewById<Button>(ResourceIds.activate_account_button).onViewClick {
            submitPin()
        }
        requireView().findViewById<TextView>(ResourceIds.account_send_code_again_button).onViewClick {
            resendCode()
        }
        // This starts with the submit button enabled and the bar hidden, so an empty field can
        // still be submitted; submitPin then reports the bad format.
        resetLoadingState()
    }

    /**
     * Disables resend together with submit, so neither a second activation nor a resend can start
     * while a request is pending.
     */
    private fun setSubmitEnabled(isEnabled: Boolean) {
        requireView().findViewById<Button>(ResourceIds.activate_account_button).isEnabled = isEnabled
        requireView().findViewById<TextView>(ResourceIds.account_send_code_again_button).isEnabled = isEnabled
    }

    private fun clearPinInput() {
        // Does nothing once the view is gone. Clearing the text also fires the watcher, which
        // disables submit because the length drops to 0.
        view?.findViewById<TextInputEditText>(ResourceIds.pin)?.text?.clear()
    }

    private fun resendCode() {
        hideKeyboard()
        clearPinInput()
        accountActivity().onResendRequested()
    }

    /**
     * resetLoadingState re-enables only submit. The later setSubmitEnabled(true) also re-enables
     * resend, which submitPinValue had disabled.
     */
    private fun showError(stringId: Int) {
        val errorLabel = requireView().findViewById<TextView>(ResourceIds.account_pin_error)
        resetLoadingState()
        errorLabel.text = getText(stringId)
        errorLabel.visibility = View.VISIBLE
        setSubmitEnabled(true)
    }

    fun showTooManyOtpError() {
        showError(R.string.account_to_many_otp_requests)
    }

    fun showWrongPinError() {
        showError(R.string.account_wrong_pin)
    }

    fun showBadPinError() {
        showError(R.string.account_bad_pin_format)
    }

    fun resetLoadingState() {
        requireView().findViewById<Button>(ResourceIds.activate_account_button).isEnabled = true
        requireView().findViewById<ProgressBar>(ResourceIds.progress_bar).visibility = View.INVISIBLE
    }

    // The names AccountActivity calls these under
    fun setCode(value: Int) = submitPinValue(value)

    fun showErrorMessage() = showWrongPinError()

    fun showForbiddenRequest() = showBadPinError()

    fun showTooManyAttempts() = showTooManyOtpError()

    fun hideLoadingIndicator() = resetLoadingState()

    fun showLoadingIndicator() = showProgress()

    /**
     * Only a length of exactly 4 passes: "" and "12" fail, and "1234" passes.
     */
    private fun isPinComplete(): Boolean {
        val pinText = requireView().findViewById<TextInputEditText>(ResourceIds.pin).text
        return pinText != null && pinText.isNotEmpty() && requireView().findViewById<TextInputEditText>(
                ResourceIds.pin).text?.length == 4
    }


    /**
     * The old error is hidden first so it does not linger during a new attempt; INVISIBLE rather
     * than GONE keeps its space in the layout.
     */
    private fun submitPin() {
        val errorLabel = requireView().findViewById<TextView>(ResourceIds.account_pin_error)
        errorLabel.visibility = View.INVISIBLE
        hideKeyboard()
        if (!isPinComplete()) {
            showBadPinError()
            return
        }
        // The field text is parsed as a decimal Int, so "1234" is submitted as 1234.
        submitPinValue(requireView().findViewById<TextInputEditText>(ResourceIds.pin).text.toString().toInt())
    }

    /**
     * This is public so setCode can submit a code without the text field; it skips the length
     * check that submitPin makes.
     */
    fun submitPinValue(value: Int) {
        showProgress()
        setSubmitEnabled(false)
        accountActivity().activateAccount(value)
    }

    /**
     * Disables only the submit button; resend stays enabled unless setSubmitEnabled(false) runs as
     * well.
     */
    fun showProgress() {
        requireView().findViewById<Button>(ResourceIds.activate_account_button).isEnabled = false
        requireView().findViewById<ProgressBar>(ResourceIds.progress_bar).visibility = View.VISIBLE
    }
}
