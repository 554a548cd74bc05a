/*
 * Builds the screen for naming a new group and choosing whether it is incognito or transparent,
 * then hands both choices to the view model's presenter. The layout is inflated in portrait, and
 * onViewCreated wires the create button, the two visibility containers and the keyboard's done
 * action. It also hides the progress bar, so the spinner starts hidden. Submitting a non-empty
 * name shows the progress bar and calls createGroup. The radios are read from the view at submit
 * time rather than kept in a field.
 */
package com.jalvetix.balance.social

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.social.dto.Visibility
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.setThrottledClickListener

class GroupCreateFragment : TaggedFragment("group_create") {
    private val viewModel: GroupSettingsViewModel by groupViewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The screen is locked to portrait before inflation, so the layout is only built in that
        // orientation.
        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        return inflater.inflate(R.layout.fragment_group_create, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(ResourceIds.group_create_button).setThrottledClickListener {
            submitGroup()
        }

        // When the option is offered, tapping either container flips both radios and the gray
        // overlay is removed. Otherwise the containers are disabled and the overlay is shown over
        // them.
        if (isIncognitoAvailable()) {
            requireView().findViewById<ConstraintLayout>(ResourceIds.group_incognito_container).setThrottledClickListener {
                toggleVisibilityRadios()
            }

            requireView().findViewById<ConstraintLayout>(ResourceIds.group_transparent_container).setThrottledClickListener {
                toggleVisibilityRadios()
            }

            requireView().findViewById<View>(ResourceIds.group_transparent_container_gray).visibility = View.GONE
        } else {
            requireView().findViewById<ViewGroup>(ResourceIds.group_incognito_container).isEnabled = false
            requireView().findViewById<ViewGroup>(ResourceIds.group_transparent_container).isEnabled = false
            requireView().findViewById<View>(ResourceIds.group_transparent_container_gray).visibility = View.VISIBLE
        }

        // Only the done action is consumed, which hides the keyboard. Returning false for other
        // actions leaves them to the default handling.
        requireView().findViewById<TextInputEditText>(ResourceIds.group_name).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard()
                true
            } else {
                false
            }
        }

        hideProgress()
    }

    private fun isIncognitoAvailable(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun submitGroup() {
        val editText = requireView().findViewById<TextInputEditText>(ResourceIds.group_name)
        val groupName = editText.text.toString()
        // An empty name sends no request and only moves focus back to the field. A name made only
        // of spaces is not empty, so it is still submitted.
        if (groupName.isEmpty()) {
            editText.requestFocus()
        } else {
            showProgress()
            viewModel.presenter.createGroup(groupName, getSelectedVisibility())
        }
    }

    /**
     * Only the incognito radio is checked. Any other state, including both radios unchecked, gives
     * TRANSPARENT.
     */
    private fun getSelectedVisibility(): Visibility {
        val isIncognito = requireView().findViewById<AppCompatRadioButton>(ResourceIds.group_incognito_radio).isChecked
        return if (isIncognito) {
            Visibility.VISIBILITY_INCOGNITO
        } else {
            Visibility.VISIBILITY_TRANSPARENT
        }
    }

    /**
     * Each radio is inverted on its own, so they stay opposite only if exactly one was checked
     * before the tap.
     */
    private fun toggleVisibilityRadios() {
        val incognitoRadio = requireView().findViewById<AppCompatRadioButton>(ResourceIds.group_incognito_radio)
        incognitoRadio.isChecked = !incognitoRadio.isChecked
        val transparentRadio = requireView().findViewById<AppCompatRadioButton>(ResourceIds.group_transparent_radio)
        transparentRadio.isChecked = !transparentRadio.isChecked
    }

    fun hideProgress() {
        // INVISIBLE keeps the bar's space in the layout, so hiding and showing it does not shift
        // the other views.
        requireView().findViewById<ProgressBar>(ResourceIds.progress_bar).visibility = View.INVISIBLE
    }

    fun showProgress() {
        requireView().findViewById<ProgressBar>(ResourceIds.progress_bar).visibility = View.VISIBLE
    }
}
