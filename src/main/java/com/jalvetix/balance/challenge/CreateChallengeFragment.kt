/*
 * Collects a challenge's category, name, goal, duration and reward from form widgets, keeps the
 * current choices in its own fields, and on a create tap builds a ChallengeCreateRequest for the
 * view model. Choosing a spinner category sets the goal to that category's default and replaces
 * the name with a suggestion. The goal and duration dialogs write their results back into
 * goalValue, goalStep and selectedDays. The template checkbox and the name text together decide
 * whether the create button is enabled. The view model's createState drives the progress bar.
 */
package com.jalvetix.balance.challenge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.core.widget.doOnTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.jalvetix.balance.R
import com.jalvetix.balance.challenge.dto.ChallengeCreateRequest
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.ui.toUtcZonedDateTime
import kotlinx.android.synthetic.main.fragment_challenge_create.*
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import timber.log.Timber

class CreateChallengeFragment : Fragment() {
    private lateinit var selectedCategory: ChallengeType
    private var typedName : String? = null
    /**
     * Duration in days, starting at 1. The duration dialog replaces it, and createChallenge uses
     * it to compute the end time.
     */
    private var selectedDays = 1
    private var goalValue = 0
    /**
     * Step size handed to the goal dialog and updated from its callback. Changing the category
     * does not reset it.
     */
    private var goalStep = 1

    private val viewModel: ChallengeViewModel by fragmentChallengeViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_challenge_create, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The spinner labels come from the same list that onItemSelected indexes, so a spinner
        // position maps straight back to its ChallengeType.
        val types = defaultTypes
        val names = types.map {
            ChallengeViewModel.getCategoryName(requireContext(), it)
        }.toTypedArray()

        challenge_create_button.onViewThrottledClick {
            createChallenge()
        }

        challenge_save_as_template.setOnCheckedChangeListener {
            _, isChecked -> applyTemplateMode(isChecked)
        }

        challenge_type_spinner.adapter = ArrayAdapter(requireContext(), R.layout.challenge_category_spinner_item, names).also {
            it.setDropDownViewResource(R.layout.challenge_category_spinner_dropdown_item)
        }
        challenge_type_spinner.onItemSelectedListener = object:AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val type = defaultTypes[position]
                applyCategory(type)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // Gives the lateinit field a value before any listener or dialog reads it. The spinner's
        // selection callback replaces it once a category is reported.
        selectedCategory = ChallengeType.values().first()
        updatePeriodText(selectedDays)

        challenge_goal_container.onViewThrottledClick {
            // The dialog gets the current category, duration, goal and step. Its callback stores
            // the chosen value and step and refreshes the goal label.
            GoalDialog.instance.showGoalDialog(requireContext(), selectedCategory, selectedDays, goalValue, goalStep) { value, step ->
                goalValue = value
                goalStep = step
                updateGoal(value)
            }
        }
        challenge_time_period_container.onViewThrottledClick {
            // The chosen day count is stored and the period label is refreshed, so the next
            // request's end time uses it.
            ChallengeDurationDialog.instance.showDurationDialog(requireContext(), selectedCategory, goalValue, selectedDays) { value ->
                selectedDays = value
                updatePeriodText(value)
            }
        }

        challenge_name.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Move cursor to end of text
                challenge_name.setSelection(challenge_name.text?.length ?: 0)
            }
        }

        challenge_name.doOnTextChanged { s, _, _, _ ->
            updateCreateButton(s.toString())
            // Only edits made while the field has focus are saved to typedName. A setText from
            // applyCategory while the field is unfocused changes the button state but not
            // typedName.
            if (challenge_name.hasFocus())
                typedName = s.toString()
            Timber.d("challenge_name.doOnTextChanged, has focus = %s", challenge_name.hasFocus())
        }
        // Returning true consumes IME_ACTION_NEXT and just hides the keyboard when there is text.
        // Otherwise it returns false, so the default editor action still runs.
        challenge_name.setOnEditorActionListener { edit, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT && edit.text.isNotEmpty()) {
                hideKeyboard()
                true
            }
            else {
                false
            }
        }

        challenge_time_period.text = requireContext().resources.getQuantityString(R.plurals.challenge_duration_day, selectedDays, selectedDays)
        challenge_create_button.isEnabled = false

        // Observing with viewLifecycleOwner ties the observer to the view's lifetime rather than
        // the fragment's.
        viewModel.createState.observe(viewLifecycleOwner, Observer { applyState(it) })
        viewModel.showAllChallenges()

        hideProgress()
    }

    /**
     * Dismissed shows the progress bar. A loaded challenge or an error hides it, and the error
     * message is only logged.
     */
    private fun applyState(event: ChallengeUiEvent) {
        when(event) {
            is ChallengeUiEvent.Dismissed -> { showProgress()}
            is ChallengeUiEvent.ChallengeLoaded -> {hideProgress()}
            is ChallengeUiEvent.ShowError -> {
                Timber.d("Failed = %s", event.message)
                hideProgress()
            }
        }
    }

    private fun applyTemplateMode(isTemplate: Boolean) {
        challenge_create_button.setText(if (isTemplate) R.string.challenge_save_template else R.string.challenge_activate_challenge)
        challenge_name_title.setText(if (isTemplate) R.string.challenge_template_name_title else R.string.challenge_name_title)
        challenge_name.setHint (if (isTemplate) R.string.challenge_template_name_hint else R.string.challenge_name_hint)

        // Template mode lifts the non-empty name requirement, so the button state is checked again
        // after each toggle.
        updateCreateButton(challenge_name.text.toString())
    }

    private fun applyCategory(type: ChallengeType) {
        selectedCategory = type

        val colorStateList = ContextCompat.getColorStateList(requireContext(), ChallengeViewModel.getCategoryColor(type))
        challenge_contents.backgroundTintList = colorStateList

        category_image.setImageDrawable(ChallengeViewModel.getCategoryIcon(requireContext(), type))
        challenge_goal_value_title.text = ChallengeViewModel.getCategoryQueryString(requireContext(), type)
        // Choosing a category overwrites whatever name was in the field with a suggestion built
        // from the profile's display name.
        val text = ChallengeViewModel.getNameSuggestion(requireContext(), type, PreferencesAccessor.instance.userProfile().displayName())
        challenge_name.setText(text)

        // Steps, for example, gives 10000. Any category missing from DEFAULT_GOALS falls back to
        // 0.
        val value = DEFAULT_GOALS.get(type) ?: 0
        goalValue = value
        updateGoal(value)
    }

    private fun updateGoal(value: Int) {
        challenge_goal.text = ChallengeViewModel.getValueText(requireContext(), selectedCategory, value)
    }

    private fun updatePeriodText(days: Int) {
        challenge_time_period.text = requireContext().resources.getQuantityString(R.plurals.challenge_duration_day, days, days)
    }

    private fun hideProgress() {
        progress_bar.visibility = View.INVISIBLE
    }

    private fun showProgress() {
        progress_bar.visibility = View.VISIBLE
    }

    private fun updateCreateButton(name: String) {
        // Enabled when saving as a template or when the name is not empty. For example, an empty
        // name with the template box checked still enables it.
        challenge_create_button.isEnabled = challenge_save_as_template.isChecked() || !name.isEmpty()
    }

    private fun createChallenge() {
        // Disabled before the request is built so a second tap cannot submit again. A later name
        // edit or template toggle enables it again through updateCreateButton.
        challenge_create_button.isEnabled = false
        val asTemplate = challenge_save_as_template.isChecked()
        // The start is midnight today in local time, and the end is selectedDays later. For
        // example, 7 days gives midnight seven days on, and both times are converted with
        // toUtcZonedDateTime.
        val startTime = LocalDateTime.of(LocalDate.now(), LocalTime.of(0, 0))
        // A template carries null for templateId; an active challenge sends "0".
        val challenge = ChallengeCreateRequest(
            category = selectedCategory,
            type = ChallengeMode.ClosedCollaborate,
            templateId = if(asTemplate) null else "0",
            goal = goalValue,
            value = 0,
            name = challenge_name.text.toString(),
            reward = challenge_reward.text.toString(),
            startTime = startTime.toUtcZonedDateTime(),
            endTime = startTime.plusDays(selectedDays.toLong()).toUtcZonedDateTime(),
        )
        viewModel.createChallenge(challenge)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Default goal per category, applied by applyCategory whenever the spinner selection
         * changes.
         */
        private val DEFAULT_GOALS = mapOf(
            ChallengeType.Steps to 10000,
            ChallengeType.ActiveTime to 3600,
            ChallengeType.MovementTime to 7200,
            ChallengeType.ScreenTime to 7200,
            ChallengeType.Pickups to 50, )
    }
}
