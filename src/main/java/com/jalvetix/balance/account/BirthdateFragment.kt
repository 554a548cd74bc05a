/*
 * Shows a birthdate picker limited to days from 150 years ago up to 4 years ago, each bound taken
 * at 23:59 local time. On continue it formats the picked day as a padded year-month-day string,
 * shows the progress bar and hands the string to the account activity. The activity later ends
 * loading through the alias methods. Its error calls hide the progress bar and show a snackbar
 * message.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.ui.snackbar
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import java.util.Locale

class BirthdateFragment : TaggedFragment("register_birthdate") {

    fun clearPickerState() {
    }

    fun hideLoading() {
        requireView().findViewById<ProgressBar>(ResourceIds.progressBar).visibility = View.INVISIBLE
    }

    fun showLoading() {
        view?.findViewById<ProgressBar>(ResourceIds.progressBar)?.requestFocus()
        view?.findViewById<ProgressBar>(ResourceIds.progressBar)?.visibility = View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_birthdate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(ResourceIds.continueButton).onViewThrottledClick {
            submit()
        }
        val birthdayPicker = requireView().findViewById<DatePicker>(ResourceIds.birthdayPicker)
        // maxDate is the latest day a user can pick and minDate the earliest, so a birthdate less
        // than 4 years before today cannot be chosen.
        birthdayPicker.maxDate = maxBirthdateMillis()
        birthdayPicker.minDate = minBirthdateMillis()
        // The progress bar starts hidden and only appears after a submit.
        hideLoading()
    }

    private fun submit() {
        hideKeyboard()
        val picker = requireView().findViewById<DatePicker>(ResourceIds.birthdayPicker)
        // DatePicker months are zero-based, hence the + 1. Locale.US keeps the digits ASCII
        // whatever the device language. For example, month index 0 and day 5 become "01" and "05",
        // and the year is padded to four digits.
        val birthdate = String.format(
            Locale.US,
            "%04d-%02d-%02d",
            picker.year,
            picker.month + 1,
            picker.dayOfMonth
        )
        // The progress bar stays visible until the activity calls hideLoadingIndicator or one of
        // the error methods.
        showLoading()
        val activity = accountActivity()
        activity.onBirthDateSubmitted(birthdate)
    }

    fun resetPicker() {
        showError(R.string.account_birthdate_out_of_range)
    }

    // The names AccountActivity calls these under
    fun resetBirthdate() = resetPicker()

    fun showBirthdateError() = showError(R.string.account_birthdate_invalid)

    fun hideLoadingIndicator() = hideLoading()

    fun showLoadingIndicator() = showLoading()

    // The backend's answer on the date: loading ends, and its message shows
    private fun showError(messageRes: Int) {
        hideLoading()
        requireView().snackbar(messageRes)
    }

    private fun minBirthdateMillis(): Long {
        return endOfDayMillisYearsAgo(150)
    }

    private fun maxBirthdateMillis(): Long {
        return endOfDayMillisYearsAgo(4)
    }

    /**
     * Takes the date that many years before today at 23:59 and converts it with TimeUtils to the
     * millisecond value DatePicker bounds expect.
     */
    private fun endOfDayMillisYearsAgo(years: Long): Long {
        val date = LocalDateTime.of(
            LocalDate.now().minusYears(years),
            LocalTime.of(23, 59)
        )
        return TimeUtils.localDateTimeToMillis(date)
    }
}
