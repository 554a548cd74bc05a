/*
 * Shows paged Bluetooth step log records as rows in a debug list that supports fast scrolling.
 * Pages come in through PagedListAdapter, and the companion diff callback decides which rows
 * changed. onCreateViewHolder inflates a row into an ActivityHolder that holds its four text
 * views, and onBindViewHolder fills them and paints alternating row backgrounds.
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
import com.jalvetix.balance.data.BtDailyStepLog
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.ViewUtils
import org.jetbrains.anko.backgroundColor

class ActivityAdapter : PagedListAdapter<BtDailyStepLog, ActivityAdapter.ActivityHolder>(diffCallback), FastScroller.SectionIndexer {

    companion object {

        /**
         * Rows are the same item when uid matches and unchanged only when the whole record is
         * equal, so an edited record keeping its uid is rebound in place.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<BtDailyStepLog>() {

            override fun areContentsTheSame(oldItem: BtDailyStepLog, newItem: BtDailyStepLog): Boolean {
                return oldItem == newItem
            }


            override fun areItemsTheSame(oldItem: BtDailyStepLog, newItem: BtDailyStepLog): Boolean {
                return oldItem.uid == newItem.uid
            }
        }
    }


    /**
     * The fast-scroll bubble shows the adapter position, e.g. "42", not the record's time.
     */
    override fun getSectionText(position: Int) =
        position.toString()


    inner class ActivityHolder(val layout: View) : RecyclerView.ViewHolder(layout) {

        // The !! makes a row layout without this id fail when the holder is built, not later on
        // bind.
        val idText = itemView.findViewById<TextView>(R.id.item_id)!!
        val stepsText = itemView.findViewById<TextView>(R.id.steps)!!
        val timestampText = itemView.findViewById<TextView>(R.id.timestamp)!!
        val deviceNameText = itemView.findViewById<TextView>(R.id.device_name)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityHolder {
        return ActivityHolder(ViewUtils.inflateView(parent, R.layout.tracker_activity_row_layout, false))
    }

    override fun onBindViewHolder(holder: ActivityHolder, position: Int) {
        val item = getItem(position)
        // getItem gives null for placeholders not yet paged in; those rows keep their old text and
        // only get a background.
        if( item != null ) {
            holder.idText.text = item.uid.toString()
            holder.stepsText.text = item.steps.toString()
            holder.timestampText.text = TimeUtils.formatMillisWithPattern(item.timestamp.time, "MM-dd HH:mm.ss")
            holder.deviceNameText.text = item.brandAndType
        }

        // Stripes depend only on position: 0, 2, 4 are white and odd rows use log_row_background.
        val rowColorRes = if( position % 2L ==0L) android.R.color.white else R.color.log_row_background
        holder.layout.backgroundColor = ContextCompat.getColor(holder.layout.context, rowColorRes)
    }
}
