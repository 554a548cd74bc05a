/*
 * Shows one challenge template and lets the user adjust its goal, reward, duration and name before
 * turning it into a ChallengeCreateRequest for the view model. onViewCreated wires the start
 * button and name field, observes viewModel.startState and calls showAllChallenges. An
 * OpenTemplate state reaches bindTemplate, which stores the template, fills the views and installs
 * the goal and duration dialogs. The fields timePeriod, goal, reward and template are shared
 * between those dialog callbacks and startChallenge, which reads them when the request is built.
 */
package com.jalvetix.balance.challenge

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.challenge.dto.ChallengeCreateRequest
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.hideKeyboard
import com.jalvetix.balance.ui.onViewThrottledClick
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit
import timber.log.Timber

class ChallengeStartFragment : Fragment() {

    private val viewModel: ChallengeViewModel by fragmentChallengeViewModel()

    /**
     * Duration in days, start-to-end; bindTemplate overwrites the default from the template and
     * the duration dialog overwrites it after that.
     */
    private var timePeriod = 1
    /**
     * Passed into GoalDialog and updated by its callback; the request itself takes its reward from
     * the reward text field instead.
     */
    private var reward = 1
    private var goal = 0
    /**
     * Set only in bindTemplate; bindGoal reads template.category, so it must not run before a
     * template has been bound, and startChallenge checks isInitialized for the same reason.
     */
    private lateinit var template: ChallengeEntity

    /**
     * Back shows the progress bar, OpenChallenge and ShowMessage hide it, and only OpenTemplate
     * changes the displayed content.
     */
    private fun applyState(state: ChallengeNavigation) {
        when (state) {
            is ChallengeNavigation.OpenTemplate -> bindTemplate(state.template)
            is ChallengeNavigation.Back -> showProgress()
            is ChallengeNavigation.OpenChallenge -> hideProgress()
            is ChallengeNavigation.ShowMessage -> hideProgress()
        }
    }

    private fun hideProgress() {
        val progress = requireView().findViewById<ProgressBar>(ResourceIds.progressBar)
        progress.visibility = View.INVISIBLE
    }

    private fun showProgress() {
        val progress = requireView().findViewById<ProgressBar>(ResourceIds.progressBar)
        progress.visibility = View.VISIBLE
    }

    /**
     * Formats the goal for the template's category, so it depends on template being initialized.
     */
    private fun bindGoal(newGoal: Int) {
        val challengeGoal = requireView().findViewById<AppCompatTextView>(ResourceIds.challengeGoal)
        challengeGoal.text = ChallengeViewModel.getValueText(requireContext(), template.category, newGoal)
    }

    /**
     * newTimePeriod both selects the plural form and fills the format placeholder.
     */
    private fun bindTimePeriod(newTimePeriod: Int) {
        val challengeTimePeriod = requireView().findViewById<AppCompatTextView>(ResourceIds.challengeTimePeriod)
        challengeTimePeriod.text = resources.getQuantityString(R.plurals.days_string, newTimePeriod, newTimePeriod)
    }

    private fun bindTemplate(item: ChallengeEntity) {
        template = item
        // bind challenge to views
        val itemText = item
        Timber.d("showTemplate = %s", itemText.name)

        val ctx = requireContext()
        fun context() = ctx

        val tintList = ContextCompat.getColorStateList(context(), ChallengeViewModel.getCategoryColor(item.category))

        val challengeContents = requireView().findViewById<ConstraintLayout>(ResourceIds.challengeContents)
        challengeContents.backgroundTintList = tintList

        val challengeCategoryIcon = requireView().findViewById<AppCompatImageView>(ResourceIds.categoryIcon)
        challengeCategoryIcon.setImageDrawable(ChallengeViewModel.getCategoryIcon(context(), item.category))

        val challengeType = requireView().findViewById<AppCompatTextView>(ResourceIds.challengeType)
        challengeType.isEnabled = false
        challengeType.text = ChallengeViewModel.getCategoryName(context(), item.category)

        val goalText = ChallengeViewModel.getCategoryQueryString(ctx, item.category)
        val challengeGoalValueTitle = requireView().findViewById<AppCompatTextView>(ResourceIds.challengeGoalValueTitle)
        challengeGoalValueTitle.text = goalText

        // Counts whole days only: a template running from day 1 08:00 to day 8 08:00 gives 7,
        // while one ending at day 8 07:59 gives 6.
        timePeriod = ChronoUnit.DAYS.between(item.startTime, item.endTime).toInt()
        goal = item.goal
        // Captured once so both dialogs use the category of this template.
        val category = template.category

        val challengeGoalContainer = requireView().findViewById<ConstraintLayout>(ResourceIds.challengeGoalContainer)

        // The lambda reads goal, timePeriod and reward when tapped, so the dialog opens with
        // whatever the other dialog last set.
        challengeGoalContainer.onViewThrottledClick {
            // The callback updates both goal and reward, then redraws only the goal text.
            GoalDialog.showGoalDialog(requireContext(), category, timePeriod, goal, reward) { newGoal, newReward ->
                goal = newGoal
                reward = newReward
                bindGoal(goal)
            }
        }

        val challengeTimePeriodContainer = requireView().findViewById<ConstraintLayout>(ResourceIds.challengeTimePeriodContainer)

        challengeTimePeriodContainer.onViewThrottledClick {
            // The duration dialog receives the current goal but its callback changes only
            // timePeriod.
            ChallengeDurationDialog.showDurationDialog(requireContext(), category, goal, timePeriod) { selectedTimePeriod ->
                timePeriod = selectedTimePeriod
                bindTimePeriod(timePeriod)
            }
        }

        // Initial display of the values taken from the template, before any dialog has run.
        bindGoal(goal)
        bindTimePeriod(timePeriod)

        // This local shadows the reward field; it fills the text field from the template's reward.
        val reward = requireView().findViewById<AppCompatEditText>(ResourceIds.challengeReward)
        reward.setText(item.reward)

        val challengeName = requireView().findViewById<AppCompatEditText>(ResourceIds.challengeName)
        // Setting the suggested name fires the TextWatcher from onViewCreated, which enables the
        // start button when the suggestion is non-empty.
        challengeName.setText(ChallengeViewModel.getNameSuggestion(requireContext(), item.category, PreferencesAccessor.getInstance().user().licenseAccount))
    }

    /**
     * Returns silently if no template has arrived yet.
     */
    private fun startChallenge() {
        if (!::template.isInitialized) return
        val challengeStartButton = requireView().findViewById<AppCompatButton>(ResourceIds.challengeStartButton)
        // Disabled before submitting; the name watcher enables it again on the next text change.
        challengeStartButton.isEnabled = false
        val template = template

        // The challenge starts today and runs timePeriod days, keeping the template's times of
        // day: with timePeriod 7, start 08:00 and end 20:00, today day 10 gives day 10 08:00 to
        // day 17 20:00.
        val today = LocalDate.now()

        val endDate = today.plusDays(timePeriod.toLong())

        val startTime = LocalDateTime.of(today, template.startTime.toLocalTime())
        val endTime = LocalDateTime.of(endDate, template.endTime.toLocalTime())

        // Reward and name come from the edit fields as typed, not from the reward field.
        val reward = requireView().findViewById<AppCompatEditText>(ResourceIds.challengeReward).text.toString()
        val challengeName = requireView().findViewById<AppCompatEditText>(ResourceIds.challengeName).text.toString()

        // The fifth positional argument is the literal 0; both times are converted with
        // TimeUtils.toUtcZonedDateTime before sending.
        val challenge = ChallengeCreateRequest(
            template.category,
            template.type,
            template.uuid.toString(),
            goal,
            0,
            name = challengeName,
            reward = reward,
            startTime = TimeUtils.toUtcZonedDateTime(startTime),
            endTime = TimeUtils.toUtcZonedDateTime(endTime)
        )

        // The outcome comes back through startState and is handled in applyState.
        viewModel.startChallenge(challenge)
    }


    /**
     * Any non-empty text enables the button, including whitespace only.
     */
    private fun updateStartButton(text: String) {
        val challengeStartButton = requireView().findViewById<AppCompatButton>(ResourceIds.challengeStartButton)
        challengeStartButton.isEnabled = text.isNotEmpty()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_challenge_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val challengeStartButton = requireView().findViewById<AppCompatButton>(ResourceIds.challengeStartButton)
        challengeStartButton.onViewThrottledClick(action = { startChallenge() })

        val editText = requireView().findViewById<AppCompatEditText>(ResourceIds.challengeName)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Only onTextChanged does work, so the button state follows every edit.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateStartButton(s.toString())
            }
        })

        // On IME_ACTION_NEXT with non-empty text the keyboard is hidden and the event consumed;
        // empty text or other actions return false so default handling runs.
        editText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                val text = v.text
                if (text.isNotEmpty()) {
                    hideKeyboard()
                    return@setOnEditorActionListener true
                }
            }

            false
        }

        val challengeStartButtonOnInit = requireView().findViewById<AppCompatButton>(ResourceIds.challengeStartButton)


        // Starts disabled until a non-empty name is present.
        challengeStartButtonOnInit.isEnabled = false
        // Bound to viewLifecycleOwner, so states are delivered only while the view exists, which
        // the requireView calls in applyState need.
        viewModel.startState.observe(viewLifecycleOwner) {
            applyState(it)
        }
        // Called after the observer is registered, so states it produces reach applyState.
        viewModel.showAllChallenges()
        // The progress bar starts hidden; only a Back state shows it.
        hideProgress()
    }
}
