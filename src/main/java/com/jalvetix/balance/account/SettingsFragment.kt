/*
 * Builds the settings screen and turns each of its buttons into either a preference edit or a
 * navigation step. The four goal buttons and the dual-flag button all go through showGoalDialog.
 * That dialog reads the current preference values and lets the user change them with pickers and
 * checkboxes. It hands the result to a save action only when Save is pressed. The reminder-hours
 * button uses showTimeRangeDialog, whose callback writes both hours back. The other buttons
 * replace this fragment with a sub-page, open DeviceActivity, pick a profile image through the
 * main activity, or run SignOutAction.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.R
import com.jalvetix.balance.device.DeviceActivity
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.view.SignOutAction
import com.jalvetix.balance.view.TaggedFragment
import com.jalvetix.balance.view.getMainActivity
import kotlin.jvm.internal.Ref

/**
 * The settings in the main screen: each goal opens a dialog of hour and minute pickers with its notification
 * checkboxes, the reminder hours open a start/end hour dialog, and the rest lead to the profile image, Google Fit,
 * the trackers and sign-out.
 */
class SettingsFragment : TaggedFragment(TAG) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fetched once per view, but every click handler calls get() when it runs, so each dialog
        // opens with the values stored at that moment.
        val preferences = PreferencesAccessor.getInstance()
        // Screen-time goal: capped by maxGoalScreenMinutes, and because halfGoal is true the
        // second checkbox is labelled with half the picked goal.
        view.findViewById<View>(R.id.settings_screen_goal_button).onViewThrottledClick {
            showGoalDialog(
                R.string.settings_screen_goal, preferences.goalPreference().get(), preferences.maxGoalScreenMinutes.get(),
                preferences.notificationPreference().get(), preferences.halfTimePreference().get(),
                R.string.settings_half_goal_notification, true, SaveGoalSettingsAction
            )
        }
        // Same dialog as the goal, but bound to the alert preferences and saved by
        // SaveAlertSettingsAction.
        view.findViewById<View>(R.id.settings_alert_button).onViewThrottledClick {
            showGoalDialog(
                R.string.settings_alert, preferences.alertGoalPreference().get(), preferences.maxGoalScreenMinutes.get(),
                preferences.alertNotificationPreference().get(), preferences.alertHalfTimePreference().get(),
                R.string.settings_half_goal_notification, true, SaveAlertSettingsAction
            )
        }
        // Vibration passes a null thirdOption, so its second checkbox is hidden, and it has its
        // own cap, maxGoalScreenStretchMinutes.
        view.findViewById<View>(R.id.settings_vibration_button).onViewThrottledClick {
            showGoalDialog(
                R.string.settings_vibration, preferences.vibrationPreference().get(), preferences.maxGoalScreenStretchMinutes.get(),
                preferences.vibrationEnabledPreference().get(), false, null, false, SaveVibrationSettingsAction
            )
        }
        // The reminder's second checkbox is the reminder sound. halfGoal is false here, so that
        // label keeps the fixed settings_reminder_sound text instead of a duration.
        view.findViewById<View>(R.id.settings_reminder_button).onViewThrottledClick {
            showGoalDialog(
                R.string.settings_reminder, preferences.reminderPreference().get(), preferences.maxGoalSedentaryMinutes.get(),
                preferences.reminderEnabledPreference().get(), preferences.reminderSoundPreference().get(),
                R.string.settings_reminder_sound, false, SaveReminderSettingsAction
            )
        }
        view.findViewById<View>(R.id.settings_reminder_hours_button).onViewThrottledClick {
            // Nothing is written unless Save is pressed in the dialog; the start hour is stored
            // before the end hour.
            showTimeRangeDialog(preferences.activeStartHour.get(), preferences.activeEndHour.get()) { start, end ->
                preferences.activeStartHour.set(start)
                preferences.activeEndHour.set(end)
            }
        }
        view.findViewById<View>(R.id.settings_dual_flag_button).onViewThrottledClick {
            // The two flags are not edited here: they are written back as stored
            val firstFlag = Ref.BooleanRef().apply { element = preferences.firstDualFlagPreference().get() }
            val secondFlag = Ref.BooleanRef().apply { element = preferences.secondDualFlagPreference().get() }
            // Like vibration, this dialog hides the second checkbox; SaveDualFlagSettingsAction
            // receives the two stored flags alongside the picked goal and notification state.
            showGoalDialog(
                R.string.settings_dual_flag, preferences.dualFlagPreference().get(), preferences.maxGoalScreenMinutes.get(),
                preferences.dualFlagEnabledPreference().get(), false, null, false,
                SaveDualFlagSettingsAction(firstFlag, secondFlag)
            )
        }
        view.findViewById<View>(R.id.settings_profile_image_button).onViewThrottledClick {
            getMainActivity().pickProfileImage()
        }
        view.findViewById<View>(R.id.settings_google_fit_button).onViewThrottledClick {
            // Sub-pages go through showSettingsPage, so Back returns to this screen.
            showSettingsPage(GoogleFitSettingsFragment())
        }
        view.findViewById<View>(R.id.settings_trackers_button).onViewThrottledClick {
            showSettingsPage(TrackerSettingsFragment())
        }
        view.findViewById<View>(R.id.settings_device_time_button).onViewThrottledClick {
            DeviceActivity.open(requireActivity())
        }
        view.findViewById<View>(R.id.settings_sign_out_button).onViewThrottledClick {
            SignOutAction(getMainActivity(), preferences.nickname().get()).invoke()
        }
    }

    /**
     * The minute picker shows labels ("0", "10", ...), so the minutes are the label of the selected entry.
     */
    fun minutesFromPicker(picker: NumberPicker): Int = picker.displayedValues[picker.value].toInt()

    /**
     * Clears the signed-in account; SignOutAction then leads the main screen on.
     */
    fun signOut() = JalvetixApplication.instance.logout()

    // The fragment keeps no view of its own to release
    override fun onFragmentDestroyed() = Unit

    /**
     * id is the id this fragment is known by, its container or layout id, so the sub-page takes
     * its place. The back stack entry under the sub-page's tag lets Back restore the settings
     * screen.
     */
    private fun showSettingsPage(fragment: TaggedFragment) {
        parentFragmentManager.beginTransaction()
            .replace(id, fragment, fragment.fragmentTag)
            .addToBackStack(fragment.fragmentTag)
            .commit()
    }

    /**
     * The goal is picked as hours and minutes up to maxMinutes. The notification checkbox names the goal; the
     * second checkbox names half the goal when halfGoal is set, shows thirdOption as it is otherwise, and is hidden
     * without a thirdOption.
     */
    private fun showGoalDialog(
        title: Int,
        goalMinutes: Int,
        maxMinutes: Int,
        notificationEnabled: Boolean,
        thirdOptionEnabled: Boolean,
        thirdOption: Int?,
        halfGoal: Boolean,
        saveSettings: (Int, Boolean, Boolean) -> Unit
    ) {
        // Inflated with no parent because the AlertDialog provides the container through setView.
        val layout = layoutInflater.inflate(R.layout.dialog_goal_settings, null)
        val hourPicker = layout.findViewById<NumberPicker>(R.id.goal_hour_picker)
        val minutePicker = layout.findViewById<NumberPicker>(R.id.goal_minute_picker)
        val notificationBox = layout.findViewById<CheckBox>(R.id.goal_notification_checkbox)
        val thirdBox = layout.findViewById<CheckBox>(R.id.goal_half_time_checkbox)

        // One goal reader is shared by both label callbacks and the save listener, so all three
        // work from the same two pickers.
        val goal = GoalMinutesProvider(this, hourPicker, minutePicker)
        // The hour cap and the leftover minutes of the last hour are passed to the minute-picker
        // updater; for example, maxMinutes 150 gives 2 and 30.
        val minuteUpdater = MinutePickerUpdater(MINUTE_LABELS, maxMinutes / 60, maxMinutes % 60, minutePicker)
        val goalChanged = GoalChangeCallback({ notificationBox.text = getString(R.string.settings_goal_notification, durationText(it)) }, goal)
        // The callback gets a label setter only when halfGoal is true and thirdOption exists, as
        // for the goal and alert dialogs; otherwise it is built with null.
        val halfGoalChanged = HalfGoalCallback(
            if (halfGoal && thirdOption != null) { half -> thirdBox.text = getString(thirdOption, durationText(half)) } else null,
            goal
        )

        hourPicker.minValue = 0
        // Integer division: maxMinutes 150 allows hours 0 to 2, and a stored goal of 90 opens at
        // hour 1.
        hourPicker.maxValue = maxMinutes / 60
        hourPicker.value = goalMinutes / 60
        // Sets up the minute picker for the starting hour before any listener is attached; a goal
        // of 90 hands it hour 1 and minute 30.
        minuteUpdater(goalMinutes / 60, goalMinutes % 60)
        // On an hour change the minute picker is adjusted for the new hour first, with the current
        // minute passed by its label. Only then are the labels redrawn, so they read the minutes
        // as they stand after that update.
        hourPicker.setOnValueChangedListener { _, _, hour ->
            minuteUpdater(hour, minutesFromPicker(minutePicker))
            goalChanged()
            halfGoalChanged()
        }
        minutePicker.setOnValueChangedListener { _, _, _ ->
            goalChanged()
            halfGoalChanged()
        }

        notificationBox.isChecked = notificationEnabled
        thirdBox.isChecked = thirdOptionEnabled
        // When halfGoal is set, the label is left to halfGoalChanged, which writes the half
        // duration into it.
        if (thirdOption == null) thirdBox.visibility = View.GONE else if (!halfGoal) thirdBox.setText(thirdOption)
        // The listeners fire only on changes, so both labels are filled once here for the starting
        // goal.
        goalChanged()
        halfGoalChanged()

        // The save listener reads the pickers and checkboxes when Save is tapped, not when the
        // dialog is built; Cancel saves nothing.
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setView(layout)
            .setPositiveButton(
                R.string.settings_save,
                SaveSettingsClickListener(saveSettings, goal, NotificationCheckedProvider(notificationBox), HalfTimeNotificationCheckedProvider(thirdBox))
            )
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The start hour stays before the end hour: each picker bounds the other.
     */
    private fun showTimeRangeDialog(startHour: Int, endHour: Int, onConfirm: (startHour: Int, endHour: Int) -> Unit) {
        val layout = layoutInflater.inflate(R.layout.dialog_time_range, null)
        val startHourPicker = layout.findViewById<NumberPicker>(R.id.start_hour_picker)
        val endHourPicker = layout.findViewById<NumberPicker>(R.id.end_hour_picker)
        startHourPicker.minValue = 0
        // These bounds keep the start hour strictly below the end hour. With start 8 and end 20,
        // the start picker runs 0 to 19 and the end picker 9 to 23.
        startHourPicker.maxValue = endHour - 1
        startHourPicker.value = startHour
        endHourPicker.minValue = startHour + 1
        endHourPicker.maxValue = 23
        endHourPicker.value = endHour
        // Each listener is given the opposite picker, so a change on one side can move the other
        // side's limit.
        startHourPicker.setOnValueChangedListener(StartHourListener(endHourPicker))
        endHourPicker.setOnValueChangedListener(EndHourListener(startHourPicker))

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.settings_reminder_hours)
            .setView(layout)
            .setPositiveButton(R.string.settings_save, TimeRangeConfirmListener(onConfirm, startHourPicker, endHourPicker))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Formats minutes as a localized duration for the checkbox labels; requireContext means the
     * fragment must be attached.
     */
    private fun durationText(minutes: Int) = TimeUtils.asDurationString(requireContext(), minutes).toString()

    companion object {
        // Passed to TaggedFragment as this fragment's tag.
        const val TAG = "settings"

        // The minute picker's steps besides "0"
        private val MINUTE_LABELS = listOf("10", "20", "30", "40", "50")
    }
}
