/*
 * Binds paged daily step records into rows that show a date, three step counts and a change time,
 * with white and grey rows taking turns by position. Paging diffs match items by date and compare
 * contents by equality, so new counts for a date already shown rebind that row rather than add a
 * new one. An optional listener set through setRowClickListener is attached when a row is bound,
 * and it receives that row's date string.
 */
package com.jalvetix.balance.debug

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.l4digital.fastscroll.FastScroller
import com.jalvetix.balance.R
import com.jalvetix.balance.data.DailyStepData
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.inflateView
import com.jalvetix.balance.ui.onViewClickWithDelay
import org.jetbrains.anko.backgroundColor

class DailyStepsAdapter : PagedListAdapter<DailyStepData, DailyStepsAdapter.DailyStepsViewHolder>(diffCallback),
    FastScroller.SectionIndexer {

    /**
     * The fast-scroll bubble shows the raw adapter position, e.g. "42" for the 43rd row.
     */
    override fun getSectionText(pos: Int): String? = pos.toString()

    companion object {

        private val diffCallback = object : DiffUtil.ItemCallback<DailyStepData>() {
            override fun areItemsTheSame(oldItem: DailyStepData, newItem: DailyStepData) =
                oldItem.date == newItem.date

            override fun areContentsTheSame(oldItem: DailyStepData, newItem: DailyStepData) =
                oldItem == newItem
        }
    }

    /**
     * Placeholder positions return null from getItem, and those rows get only the background
     * stripe.
     */
    override fun onBindViewHolder(holder: DailyStepsViewHolder, position: Int) {
        val curr = getItem(position)

        if (curr != null) {
            holder.dateView.text = curr.date
            // A null count shows as "0" through toDisplayString.
            holder.phoneStepsView.text = curr.phoneSteps.toDisplayString()
            holder.fitStepsView.text = curr.fitSteps.toDisplayString()
            holder.fitcareStepsView.text = curr.fitcareSteps.toDisplayString()
            holder.changeTimeView.text =
                TimeUtils.formatLocalDateTimeWith(curr.changeTime, "MM-dd HH:mm.ss")

            // The listener is read while binding, so changing it affects only rows bound
            // afterwards. With no listener set, no click handler is attached here.
            rowClickListener?.let { click ->
                holder.itemView.onViewClickWithDelay {
                    click(curr.date)
                }
            }
        }

        // Even positions are white and odd ones use log_row_background, so position 0 is white and
        // position 1 is grey.
        holder.layout.backgroundColor = (
            if (position % 2.toLong() == 0.toLong()) {
                ContextCompat.getColor(holder.layout.context, android.R.color.white)
            } else {
                ContextCompat.getColor(holder.layout.context, R.color.log_row_background)
            }
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DailyStepsViewHolder =
        DailyStepsViewHolder(inflateView(parent, R.layout.daily_steps_row_layout))

    private var rowClickListener: ((String) -> Unit)? = null

    fun setRowClickListener(listener: ((String) -> Unit)?) {
        rowClickListener = listener
    }

    inner class DailyStepsViewHolder(val layout: View) : RecyclerView.ViewHolder(layout) {
        val dateView: TextView = layout.findViewById(R.id.date)
        val phoneStepsView: TextView = layout.findViewById(R.id.phone_steps)
        val fitStepsView: TextView = layout.findViewById(R.id.fit_steps)
        val fitcareStepsView: TextView = layout.findViewById(R.id.fitcare_steps)
        val changeTimeView: TextView = layout.findViewById(R.id.change_time)
    }
}
