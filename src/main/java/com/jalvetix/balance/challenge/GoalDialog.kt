/*
 * Shows a bottom sheet for picking a goal from a fixed per-category list and a participant count
 * from 1 to 100, and shows the resulting goal per day per participant. Every recompute, at open
 * and on either picker change, sends the selected goal and participant count to the callback.
 * goalValues and participantCount live on the object itself, so each call overwrites what the
 * previous dialog left there.
 */
package com.jalvetix.balance.challenge

import android.content.Context
import android.view.LayoutInflater
import android.widget.NumberPicker
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalvetix.balance.R

object GoalDialog {
  // The name the create screen reaches the dialog under
  val instance: GoalDialog get() = this

  private var goalValues: List<Int> = emptyList()
  private var participantCount = 1

  /**
   * Steps gives 71 values from 1,000 to 2,000,000. The time categories are steps of 30 to 10,000
   * multiplied by 60, giving 1,800 to 600,000. Pickups runs from 10 to 3,000 in 29 values.
   */
  private fun buildGoalOptions(category: ChallengeType) = when (category) {
    ChallengeType.Pickups -> (10..100 step 10) + (200..1_000 step 100) + (1_200..3_000 step 200)
    ChallengeType.Steps -> ((1..20 step 1) + (25..100 step 5) + (120..500 step 20) + (600..2_000 step 100))
      .map { it * 1_000 }

    ChallengeType.ScreenTime, ChallengeType.MovementTime, ChallengeType.ActiveTime -> ((30..200 step 10) + (220..500 step 20) + (550..1_000 step 50) + (1_200..5_000 step 200) + (6_000..10_000 step 1_000))
      .map { it * 60 }
  }

  private fun fillPicker(picker: NumberPicker, list: List<String>) {
    picker.value = 0
    picker.maxValue = list.size - 1
    picker.displayedValues = list.toTypedArray()
  }

  fun showGoalDialog(
    context: Context,
    category: ChallengeType,
    days: Int,
    value: Int,
    participants: Int,
    call: (Int, Int) -> Unit
  ) {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_challenge_goal, null)

    val goalPerDayValue = view.findViewById<TextView>(R.id.challenge_goal_per_day_value)
    val daysSelected = view.findViewById<TextView>(R.id.challenge_days)

    val participantsPicker = view.findViewById<NumberPicker>(R.id.challenge_participant_picker)
    val goalPicker = view.findViewById<NumberPicker>(R.id.challenge_goal_picker)

    participantCount = participants

    daysSelected.text = context.resources.getQuantityString(
      R.plurals.challenge_duration_day_selected, days, days
    )

    // Reads the goal from the picker position, not from the raw value passed to updateValues.
    fun submitValues() {
      call(goalValues[goalPicker.value], participantCount)
    }

    fun updateValues(goal: Int, chosenParticipants: Int) {
      // Integer division with days first: a goal of 10,000 over 5 days and 2 participants gives
      // 1,000 per day.
      val goalPerDay = goal / days / chosenParticipants
      goalPerDayValue.text = ChallengeUiHelper.getGoalProgressText(context, category, goalPerDay)
      submitValues()
    }

    participantsPicker.wrapSelectorWheel = false
    val list = buildList {
      (1..100).forEach {
        add(context.resources.getQuantityString(R.plurals.challenge_edit_participants, it, it))
      }
    }
    fillPicker(participantsPicker, list)
    // Indexes are zero-based, so a count of participants sits at index participants - 1; the
    // listener adds 1 back.
    participantsPicker.value = participantCount - 1
    participantsPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
    participantsPicker.setOnValueChangedListener { _, _, newVal ->
      participantCount = newVal + 1
      updateValues(goalValues[goalPicker.value], participantCount)
    }

    goalValues = buildGoalOptions(category).toList()
    goalPicker.wrapSelectorWheel = false
    // The labels are built from the same list, so a picker index maps straight back to an entry in
    // goalValues.
    val goalList = goalValues.map { ChallengeUiHelper.getValueText(context, category, it) }
    fillPicker(goalPicker, goalList)
    goalPicker.value = goalValues.indexOf(value)
    goalPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
    goalPicker.setOnValueChangedListener { _, _, newVal ->
      updateValues(goalValues[newVal], participantCount)
    }

    // Runs once before the sheet appears, so the caller receives the current goal and participant
    // count even if nothing is changed.
    updateValues(value, participantCount)

    val dialog = BottomSheetDialog(context)
    dialog.setContentView(view)
    dialog.show()
  }
}
