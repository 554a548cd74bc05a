/*
 * Shows paged Bluetooth sync attempt log records in a debug list with fast scrolling, with each
 * row colored by whether the attempt succeeded. Paging supplies BtSyncAttemptLogItem pages, and
 * the companion diff callback matches rows by uid. onCreateViewHolder inflates a
 * SyncActivityHolder with three text views, and onBindViewHolder writes id, timestamp and device
 * name and picks the background from the record.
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
import com.jalvetix.balance.data.BtSyncAttemptLogItem
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.ViewUtils
import org.jetbrains.anko.backgroundColor

class SyncActivityAdapter : PagedListAdapter<BtSyncAttemptLogItem, SyncActivityAdapter.SyncActivityHolder>(diffCallback), FastScroller.SectionIndexer {

    companion object {

        private val diffCallback = object : DiffUtil.ItemCallback<BtSyncAttemptLogItem>() {

            override fun areContentsTheSame(oldItem: BtSyncAttemptLogItem, newItem: BtSyncAttemptLogItem): Boolean {
                return oldItem == newItem
            }


            // A record keeps its row while its uid stays the same; any other field change only
            // triggers a rebind, because contents are compared with full equality.
            override fun areItemsTheSame(oldItem: BtSyncAttemptLogItem, newItem: BtSyncAttemptLogItem): Boolean {
                return oldItem.uid== newItem.uid
            }
        }
    }


    /**
     * The bubble text is the bare position, e.g. "3".
     */
    override fun getSectionText(position: Int) =
        position.toString()


    inner class SyncActivityHolder(val layout: View) : RecyclerView.ViewHolder(layout) {

        // Each lookup uses !!, so a missing id in the row layout fails when the holder is built.
        val idText = itemView.findViewById<TextView>(R.id.item_id)!!
        val timestampText = itemView.findViewById<TextView>(R.id.timestamp)!!
        val deviceNameText = itemView.findViewById<TextView>(R.id.device_name)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SyncActivityHolder {
        return SyncActivityHolder(ViewUtils.inflateView(parent, R.layout.tracker_sync_activity_row_layout, false))
    }

    override fun onBindViewHolder(holder: SyncActivityHolder, position: Int) {
        val item = getItem(position)
        // Placeholders not yet loaded get the same green as a successful attempt, and their text
        // views keep whatever the recycled holder last showed.
        if( item == null ) {
            holder.layout.backgroundColor = ContextCompat.getColor(holder.layout.context, android.R.color.holo_green_light)
        } else {
            holder.idText.text = item.uid.toString()
            holder.timestampText.text = TimeUtils.formatMillisWithPattern(item.timestamp.time, "MM-dd HH:mm.ss")
            holder.deviceNameText.text = item.brandAndType

            // Unlike the other debug lists there are no position stripes; color reflects only the
            // outcome, e.g. isSucceed false gives holo_red_light.
            val rowColorRes = if (item.isSucceed) android.R.color.holo_green_light
            else android.R.color.holo_red_light
            holder.layout.backgroundColor = ContextCompat.getColor(holder.layout.context, rowColorRes)
        }
    }
}
