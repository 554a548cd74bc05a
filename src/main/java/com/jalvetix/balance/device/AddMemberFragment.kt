/*
 * Reads a phone number and a timeout in minutes from a form and passes them to the host
 * DeviceActivity's addUserToHc when the add button is clicked. A timeout that cannot be parsed
 * becomes 0. The phone number is only trimmed and is not checked. showProgress and hideProgress
 * switch the progress bar and need the view to exist.
 */
package com.jalvetix.balance.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputEditText
import com.jalvetix.balance.R
import com.jalvetix.balance.ui.ViewUtils
import com.jalvetix.balance.ui.hideKeyboard

class AddMemberFragment : BaseDeviceFragment() {

    fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
    }

    private fun submitAddMember() {
        hideKeyboard(this)
        // This stays 0 when parsing fails, and that includes numbers outside the Int range; a
        // negative entry such as "-5" parses and is passed on as it is.
        var timeoutSec = 0
        try {
            val minutes = requireView().findViewById<TextInputEditText>(R.id.device_hc_time).text.toString()
            // The minutes are passed on as they are (the client converts them). Blank or
            // non-numeric input throws and leaves timeoutSec at 0.
            timeoutSec = minutes.trim().toInt()
        } catch (e: Exception) {
            // Ignore invalid timeout, default to 0
        }

        // An empty phone field still reaches addUserToHc as an empty string.
        val phoneStr = requireView().findViewById<TextInputEditText>(R.id.device_hc_mobile).text.toString().trim()
        deviceActivity.addUserToHc(phoneStr, timeoutSec)
    }

    fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_hc_add_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtils.onViewClickWithDelay(requireView().findViewById<AppCompatButton>(R.id.add_user_button)) { submitAddMember() }
        ViewUtils.animateUnderConstruction(view)
    }
}
