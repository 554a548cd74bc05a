/*
 * Shows paged period step records from the tracker database as striped debug rows with fast
 * scrolling. Paging supplies PeriodStepData pages, and the companion diff callback treats records
 * with equal dates as the same row. onCreateViewHolder inflates a StepActivityHolder holding five
 * text views, and onBindViewHolder fills in id, active steps, active minutes, timestamp and
 * tracker name.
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
import com.jalvetix.balance.fitcare.dao.PeriodStepData
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.ViewUtils
import org.jetbrains.anko.backgroundColor

class StepActivityAdapter : PagedListAdapter<PeriodStepData, StepActivityAdapter.StepActivityHolder>(diffCallback), FastScroller.SectionIndexer {

    companion object {

        private val diffCallback = object : DiffUtil.ItemCallback<PeriodStepData>() {

            override fun areContentsTheSame(oldItem: PeriodStepData, newItem: PeriodStepData): Boolean {
                return oldItem == newItem
            }


            // Rows are matched by date even though the id is what is shown, so two records with
            // one date are treated as a single item when the list changes.
            override fun areItemsTheSame(oldItem: PeriodStepData, newItem: PeriodStepData): Boolean {
                return oldItem.date== newItem.date
            }
        }
    }


    /**
     * The bubble shows the position number, e.g. "15", not the date.
     */
    override fun getSectionText(position: Int) =
        position.toString()


    inner class StepActivityHolder(val layout: View) : RecyclerView.ViewHolder(layout) {

        // The !! lookups make a layout missing any of these five ids fail when the holder is
        // constructed.
        val idText = itemView.findViewById<TextView>(R.id.item_id)!!
        val stepsText = itemView.findViewById<TextView>(R.id.steps)!!
        val minutesText = itemView.findViewById<TextView>(R.id.minutes)!!
        val timestampText = itemView.findViewById<TextView>(R.id.timestamp)!!
        val trackerNameText = itemView.findViewById<TextView>(R.id.tracker_name)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepActivityHolder {
        return StepActivityHolder(ViewUtils.inflateView(
            parent,
            R.layout.tracker_activity_step_row_layout,
            false
        ))
    }

    override fun onBindViewHolder(holder: StepActivityHolder, position: Int) {
        val item = getItem(position)
        // Null means a placeholder not yet loaded; its text views are left as the recycled holder
        // had them.
        if( item != null ) {
            holder.idText.text = item.id.toString()
            holder.stepsText.text = item.activeSteps.toString()
            holder.minutesText.text = item.activeMinutes.toString()
            // The timestamp is shown as month-day hour:minute.second, e.g. "03-14 09:26.53".
            holder.timestampText.text = TimeUtils.formatMillisWithPattern(item.timestamp.time, "MM-dd HH:mm.ss")
            holder.trackerNameText.text = item.trackerName
        }

        // Background stripes follow position alone: even rows white, odd rows log_row_background.
        val rowColorRes = if( position % 2L ==0L) android.R.color.white else R.color.log_row_background
        holder.layout.backgroundColor = ContextCompat.getColor(holder.layout.context, rowColorRes)
    }
}
