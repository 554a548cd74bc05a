/*
 * Fragment that collects a nickname. Either the throttled continue button or the keyboard's Done
 * action runs one submit path. That path checks the field is non-empty, locks the form, shows
 * progress and hands the text to the hosting account activity. An empty field shows the error
 * label and re-enables the button instead. showProgress and hideProgress are public, so code
 * outside the fragment can switch the busy state.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.jalvetix.balance.R
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewThrottledClick
import kotlinx.android.synthetic.main.fragment_nickname.*

class NicknameFragment : TaggedFragment("register_nickname") {

    private fun onSubmitRequested() {
        hideKeyboard(this)

        // Null text counts as length 0, so empty and missing text both fail the check.
        if ((nickname.text?.length ?: 0) < 1) {
            showNicknameError()
            return
        }
        showProgress()
        // Button and field stay disabled after submitting. hideProgress later re-enables only the
        // button, never the field.
        continue_button.isEnabled = false
        nickname.isEnabled = false
        account_nickname_error.visibility = View.INVISIBLE
        accountActivity().onNicknameSubmitted(
            nickname.text.toString()
        )
    }

    private fun showNicknameError() {
        hideProgress()
        account_nickname_error.visibility = View.VISIBLE
    }

    fun showProgress() {
        continue_button.isEnabled = false
        progress_bar.visibility = View.VISIBLE
    }

    fun hideProgress() {
        continue_button.isEnabled = true
        progress_bar.visibility = View.INVISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_nickname, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        onViewThrottledClick(continue_button) { onSubmitRequested() }
        nickname.setOnEditorActionListener {
            _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmitRequested()
                    // Returning true consumes Done; any other action returns false and keeps its
                    // default handling.
                    return@setOnEditorActionListener true
                }
                return@setOnEditorActionListener false
        }
        // The view starts idle, with the button enabled and the spinner hidden.
        hideProgress()
    }
}
