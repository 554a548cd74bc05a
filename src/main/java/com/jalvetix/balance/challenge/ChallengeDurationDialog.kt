/*
 * Shows a bottom sheet where the user picks a challenge length of 1 to 30 days and sees the length
 * split into weeks and days, the goal share per day and the end date. A local updateValues
 * recomputes all three labels and passes the day count to the callback. It runs once with the
 * initial days and again on each picker change, so the caller receives the starting value before
 * the user does anything.
 */
package com.jalvetix.balance.challenge

import android.content.Context
import android.view.LayoutInflater
import android.widget.NumberPicker
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jalvetix.balance.R
import com.jalvetix.balance.ui.formatLocalDateWith
import com.jalvetix.balance.ui.formatThousands
import org.threeten.bp.LocalDate

object ChallengeDurationDialog {
  // The name the create screen reaches the dialog under
  val instance: ChallengeDurationDialog get() = this

  private fun fillPicker(picker: NumberPicker, list: List<String>) {
    picker.value = 0
    picker.maxValue = list.size - 1
    picker.displayedValues = list.toTypedArray()
  }

  fun showDurationDialog(context: Context, category: ChallengeType, value: Int, days: Int, call: (Int) -> Unit) {
    val view = LayoutInflater.from(context).inflate(R.layout.dialog_challenge_duration, null)

    val duration = view.findViewById<TextView>(R.id.challenge_days_formatted)
    val chosen = view.findViewById<TextView>(R.id.challenge_goal_chosen)
    val perDay = view.findViewById<TextView>(R.id.challenge_goal_per_day)
    val endAt = view.findViewById<TextView>(R.id.challenge_end_date)

    val start = LocalDate.now()
    // For categories isDuration accepts, the goal is divided by 60 before display and before the
    // per-day math; other goals are used as given.
    val valueDays = if (isDuration(category)) value / 60 else value

    chosen.text = ChallengeUiHelper.getGoalChosenText(context, category, formatThousands(valueDays))

    // picked is a day count, not a picker index. For example, 10 gives 1 week and 3 rest days, and
    // the two plurals are joined with a space; 14 gives "2 weeks " with a trailing blank.
    fun updateValues(picked: Int) {
      val weeks = picked / 7
      val restDays = picked % 7

      var text = if (weeks == 0) "" else context.resources.getQuantityString(R.plurals.challenge_duration_week, weeks, weeks)
      text += " "
      text += if (restDays == 0) "" else context.resources.getQuantityString(R.plurals.challenge_duration_day, restDays, restDays)
      duration.text = text
      // This is integer division, so a goal of 100 over 30 days shows 3; picked is never below 1
      // here.
      perDay.text = context.getString(
        R.string.challenge_goal_per_day, formatThousands(valueDays / picked)
      )

      // The start day counts as day one, so a 10-day challenge starting today ends nine days
      // later.
      val end = start.plusDays((picked - 1).toLong())
      endAt.text = formatLocalDateWith(end, "eeee d MMMM")
      call(picked)
    }

    val daysPicker = view.findViewById<NumberPicker>(R.id.challenge_duration_days_picker)
    daysPicker.wrapSelectorWheel = false
    val list = buildList {
      (1..30).forEach {
        add(context.resources.getQuantityString(R.plurals.challenge_duration_day, it, it))
      }
    }
    fillPicker(daysPicker, list)
    // Picker indexes are zero-based, so a length of days sits at index days - 1; the listener
    // below adds 1 back.
    daysPicker.value = days - 1
    // Blocks the inline text field, so the wheel can only be scrolled, not typed into.
    daysPicker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
    daysPicker.setOnValueChangedListener { _, _, newVal ->
      updateValues(newVal + 1)
    }
    updateValues(days)

    val dialog = BottomSheetDialog(context)
    dialog.setContentView(view)
    dialog.show()
  }
}
