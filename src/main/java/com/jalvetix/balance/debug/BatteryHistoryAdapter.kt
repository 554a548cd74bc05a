/*
 * Shows paged tracker battery history records as striped rows in a debug list with fast scrolling.
 * The paging library supplies the records, and the companion diff callback matches rows by date.
 * onCreateViewHolder inflates a row into a BatteryHistoryHolder that keeps four text views, and
 * onBindViewHolder copies date, level, tracker name and insert time into them.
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
import com.jalvetix.balance.fitcare.dao.TrackerBatteryHistoryData
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.ViewUtils
import org.jetbrains.anko.backgroundColor

class BatteryHistoryAdapter : PagedListAdapter<TrackerBatteryHistoryData, BatteryHistoryAdapter.BatteryHistoryHolder>(diffCallback), FastScroller.SectionIndexer {

    companion object {

        private val diffCallback = object : DiffUtil.ItemCallback<TrackerBatteryHistoryData>() {

            override fun areContentsTheSame(oldItem: TrackerBatteryHistoryData, newItem: TrackerBatteryHistoryData): Boolean {
                return oldItem == newItem
            }

            // Identity is the date alone, so two records sharing a date count as one item when
            // rows are animated; the content check then compares whole records.
            override fun areItemsTheSame(oldItem: TrackerBatteryHistoryData, newItem: TrackerBatteryHistoryData): Boolean {
                return oldItem.date == newItem.date
            }
        }
    }

    inner class BatteryHistoryHolder(val layout: View) : RecyclerView.ViewHolder(layout) {

        /**
         * Each lookup uses !!, so a row layout missing one of these ids fails as soon as the
         * holder is created.
         */
        val dateText = itemView.findViewById<TextView>(R.id.date)!!
        val levelText = itemView.findViewById<TextView>(R.id.level)!!
        val nameText = itemView.findViewById<TextView>(R.id.name)!!
        val insertTimeText = itemView.findViewById<TextView>(R.id.insert_time)!!
    }

    /**
     * The bubble text is just the position, e.g. row 7 shows "7".
     */
    override fun getSectionText(position: Int) = position.toString()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BatteryHistoryHolder {
        return BatteryHistoryHolder(ViewUtils.inflateView(parent, R.layout.tracker_battery_history_row_layout, false))
    }

    override fun onBindViewHolder(holder: BatteryHistoryHolder, position: Int) {
        val item = getItem(position)
        // A null item is an unloaded placeholder; its text views keep what the recycled holder
        // last showed.
        if (item != null) {
            holder.dateText.text = item.date
            holder.levelText.text = item.level.toString()
            holder.nameText.text = item.tracker
            // insertTime is a time object turned to epoch millis before it is formatted.
            holder.insertTimeText.text = TimeUtils.formatFullDateTimeMillis(item.insertTime.time)
        }

        // Even positions are white and odd ones log_row_background, whatever the record holds.
        val rowColorRes = if (position % 2L == 0L) android.R.color.white else R.color.log_row_background
        holder.layout.backgroundColor = ContextCompat.getColor(holder.layout.context, rowColorRes)
    }
}
