/*
 * Binds paged activity log items into rows that show id, activity name, confidence, insert time,
 * event time and the gap from the row above. onBindViewHolder reads the previous item with getItem
 * to find that gap, so it appears only when both rows are loaded and share a type. Paging diffs
 * match items by uid and compare contents by equality. Rows are striped white and grey by
 * position.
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
import com.jalvetix.balance.data.ActivityLogItem
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.inflateView
import org.jetbrains.anko.backgroundColor

class PhysioLogAdapter : PagedListAdapter<ActivityLogItem, PhysioLogAdapter.PhysioLogViewHolder>(diffCallback),
    FastScroller.SectionIndexer {

    override fun getSectionText(pos: Int): String? = pos.toString()

    companion object {

        private val diffCallback = object : DiffUtil.ItemCallback<ActivityLogItem>() {
            override fun areItemsTheSame(oldItem: ActivityLogItem, newItem: ActivityLogItem) =
                oldItem.uid == newItem.uid

            override fun areContentsTheSame(oldItem: ActivityLogItem, newItem: ActivityLogItem) =
                oldItem == newItem
        }
    }

    override fun onBindViewHolder(holder: PhysioLogViewHolder, position: Int) {
        val curr = getItem(position)

        if (curr != null) {
            holder.itemIdView.text = curr.uid.toString()
            holder.typeView.text = BalanceUtils.activityName(curr.type)
            holder.confidenceView.text = curr.confidence.toString()
            // The insert time includes month and day, while the event timestamp below shows only
            // hours, minutes and seconds.
            holder.insertTimeView.text = TimeUtils.formatMillisWithPattern(
                curr.insertTime.time,
                "MM-dd HH:mm.ss"
            )
            holder.timestampView.text =
                TimeUtils.formatMillisWithPattern(curr.timestamp.time, "HH:mm.ss")

            // The first row shows "0". If the row above has the same type, the cell shows the gap
            // between timestamps in seconds. If the type differs, the cell is empty. If the row
            // above has not loaded, the text is null.
            holder.timeDiffView.text = if (position == 0) {
                "0"
            } else {
                val prev = getItem(position - 1)
                if (prev != null) {
                    if (curr.type == prev.type) {
                        ((curr.timestamp.time - prev.timestamp.time) / 1000).toString()
                    } else {
                        ""
                    }
                } else {
                    null
                }
            }
        }

        // The stripe is applied to placeholders as well, so position 0 is white and position 1 is
        // grey even before data loads.
        holder.layout.backgroundColor = (
            if (position % 2.toLong() == 0.toLong()) {
                ContextCompat.getColor(holder.layout.context, android.R.color.white)
            } else {
                ContextCompat.getColor(holder.layout.context, R.color.log_row_background)
            }
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhysioLogViewHolder =
        PhysioLogViewHolder(inflateView(parent, R.layout.physio_row_layout))


    inner class PhysioLogViewHolder(val layout: View) : RecyclerView.ViewHolder(layout) {
        val itemIdView: TextView = layout.findViewById(R.id.item_id)
        val typeView: TextView = layout.findViewById(R.id.type)
        val confidenceView: TextView = layout.findViewById(R.id.confidence)
        val timeDiffView: TextView = layout.findViewById(R.id.time_diff)
        val insertTimeView: TextView = layout.findViewById(R.id.insert_time)
        val timestampView: TextView = layout.findViewById(R.id.timestamp)
    }
}
