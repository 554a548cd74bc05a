/*
 * Shows a fixed list of per-time step totals, one row for each StepDetailsData with counts for
 * three sources side by side. Colors are read once in onAttachedToRecyclerView and kept in fields.
 * onBindViewHolder then picks text and background colors from two things: whether the row has any
 * positive count, and whether its position is even. The list comes from the constructor and is
 * read directly by getItemCount, getSectionText and onBindViewHolder.
 */
package com.jalvetix.balance.debug

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.l4digital.fastscroll.FastScroller
import com.jalvetix.balance.R
import com.jalvetix.balance.data.StepDetailsData
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.ViewUtils
import org.jetbrains.anko.backgroundColor
import timber.log.Timber

class DateStepsAdapter(var items: List<StepDetailsData>) :
    RecyclerView.Adapter<DateStepsAdapter.DateStepsHolder>(), FastScroller.SectionIndexer {

    /**
     * All six color fields stay 0, a fully transparent color, until onAttachedToRecyclerView sets
     * them, so rows bound before attachment would get no visible text or background.
     */
    private var textColor: Int = 0
    private var noValueTextColor: Int = 0
    private var evenRowColor: Int = 0
    private var evenNoValueRowColor: Int = 0
    private var oddRowColor: Int = 0
    private var oddNoValueRowColor: Int = 0

    inner class DateStepsHolder(val layout: View) :
        RecyclerView.ViewHolder(layout) {

        val dateText = itemView.findViewById<TextView>(R.id.step_details_date_string)!!
        val phoneStepsText = itemView.findViewById<TextView>(R.id.phone_steps)!!
        val fitStepsText = itemView.findViewById<TextView>(R.id.fit_steps)!!
        val fitcareStepsText = itemView.findViewById<TextView>(R.id.fitcare_steps)!!
    }

   override fun getItemCount() = items.size

    /**
     * The fast-scroll bubble shows the same clock text as the row's first column; position must
     * lie within items.
     */
    override fun getSectionText(position: Int) =
        TimeUtils.formatSecondsAsClock(items[position].dayMinute)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DateStepsHolder {
        return DateStepsHolder(
            ViewUtils.inflateView(
                parent,
                R.layout.step_details_date_row_layout,
                false
            )
        )
    }

    /**
     * Missing entries read as 0, so steps [120] shows phone 120, Fit 0 and FitCare 0 instead of
     * throwing.
     */
    private fun valueAt(index: Int, list: List<Int>) =
        if (index < list.size) list[index] else 0

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: DateStepsHolder, position: Int) {
        val item = items[position]
        val dayMinute = item.dayMinute
        holder.dateText.text =
            TimeUtils.formatSecondsAsClock(dayMinute)

        val stepsList = item.steps

        // 0 -> phone, 1 -> Fit, 2 -> FitCare

        holder.phoneStepsText.text = valueAt(0, stepsList).toString()
        holder.fitStepsText.text = valueAt(1, stepsList).toString()
        holder.fitcareStepsText.text = valueAt(2, stepsList).toString()

        // This scans the whole list, not only the first three entries. An empty list, or one
        // holding only zeros or negatives, counts as having no value and gets the dimmed colors.
        val hasAnyValue = stepsList.any { it > 0 }
        val color = if( hasAnyValue ) textColor else noValueTextColor
        // This logs once per bind, so scrolling a long list writes many log lines.
        Timber.d("using %s for row = %s", color, position)
        holder.dateText.setTextColor(color)
        holder.phoneStepsText.setTextColor(color)
        holder.fitStepsText.setTextColor(color)
        holder.fitcareStepsText.setTextColor(color)

        // Parity and presence of values choose among four backgrounds; e.g. position 3 with steps
        // [0, 0, 0] gets oddNoValueRowColor.
        val evenRow = position % 2 == 0
        val rowColor = when {
            evenRow && hasAnyValue -> evenRowColor
            evenRow && !hasAnyValue -> evenNoValueRowColor
            !evenRow && hasAnyValue -> oddRowColor
            !evenRow && !hasAnyValue -> oddNoValueRowColor
            else -> textColor
        }
        holder.layout.backgroundColor = rowColor
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        Timber.d("onAttachedToRecyclerView")
        // The primary text color comes from the RecyclerView context's theme, so it follows that
        // theme; the rest are fixed color resources.
        textColor = ViewUtils.resolveColorCompat(recyclerView.context, android.R.attr.textColorPrimary)
        noValueTextColor = ContextCompat.getColor(recyclerView.context, R.color.debug_step_row_no_value_text_color)

        evenRowColor = ContextCompat.getColor(recyclerView.context, R.color.debug_step_row_even_background)
        oddRowColor = ContextCompat.getColor(recyclerView.context, R.color.debug_step_row_odd_background)
        evenNoValueRowColor = ContextCompat.getColor(recyclerView.context, R.color.debug_step_row_even_no_values_background)
        oddNoValueRowColor = ContextCompat.getColor(recyclerView.context, R.color.debug_step_row_odd_no_values_background)
    }
}
