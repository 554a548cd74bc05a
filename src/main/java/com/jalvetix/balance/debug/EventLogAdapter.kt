/*
 * Binds paged screen events into log rows and works out, for each event that is not ON, how long
 * after the nearest earlier ON event it came. onBindViewHolder finds that earlier event through
 * findLastOnRow, which walks back with getItem, so the duration shown depends on the rows above
 * being loaded. Row color marks the event: ON rows are white, HB rows are light yellow, and other
 * events are colored through colorForSeconds by their duration. Items are matched by uid for
 * paging diffs.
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
import com.jalvetix.balance.data.ScreenEventData
import com.jalvetix.balance.data.ScreenEventType
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.inflateView
import org.jetbrains.anko.backgroundColor
import java.util.Locale
import java.util.concurrent.TimeUnit

class EventLogAdapter : PagedListAdapter<ScreenEventData, EventLogAdapter.EventLogViewHolder>(diffCallback),
    FastScroller.SectionIndexer {

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<ScreenEventData>() {
            override fun areItemsTheSame(oldItem: ScreenEventData, newItem: ScreenEventData) =
                oldItem.uid == newItem.uid

            override fun areContentsTheSame(oldItem: ScreenEventData, newItem: ScreenEventData) =
                oldItem == newItem
        }
    }

    override fun onBindViewHolder(holder: EventLogViewHolder, position: Int) {
        val curr = getItem(position)

        // A placeholder row gets only the white or grey stripe for its position, and its text
        // views are not set.
        if (curr == null) {
            holder.layout.backgroundColor = (
                if (position % 2 == 0) {
                    ContextCompat.getColor(holder.layout.context, android.R.color.white)
                } else {
                    ContextCompat.getColor(holder.layout.context, R.color.log_row_background)
                }
            )
        } else {
            holder.itemIdView.text = curr.uid.toString()
            // "U" marks an uploaded event; otherwise the cell is empty.
            holder.uploadedView.text = if (curr.isUploaded) "U" else ""
            holder.dailyTotalView.text =
                TimeUtils.formatElapsedMillis(curr.dailyTotal * 1000.toLong())
            holder.timestampView.text = TimeUtils.formatFullDateString(curr.timestamp)
            holder.typeView.text = curr.type.name.lowercase(Locale.getDefault())

            // An ON event opens an interval, so it shows a duration of "0" on a white row.
            if (curr.type == ScreenEventType.ON) {
                holder.bindStartTime(curr.timestamp.time)
                holder.durationView.text = "0"
                holder.layout.backgroundColor = (
                    ContextCompat.getColor(holder.layout.context, android.R.color.white)
                )
            } else {
                holder.layout.backgroundColor = (
                    ContextCompat.getColor(holder.layout.context, R.color.log_row_background)
                )
                // The search starts one row up so the current row never counts as its own start.
                // Position 0 has no rows above it, so it keeps the grey background.
                val lastOnRow = if (position > 0) findLastOnRow(position - 1) else null
                if (lastOnRow != null) {
                    // Example: an ON at 10:00:00.000 and this event at 10:00:11.000 give 11000 ms,
                    // which formatElapsedMillis shows, and 11 seconds, which colorForSeconds maps
                    // to the under-60-seconds color.
                    val durationInMillis = curr.timestamp.time - lastOnRow.timestamp.time
                    val durationInSeconds = TimeUnit.MILLISECONDS.toSeconds(durationInMillis)
                    holder.durationView.text = formatDuration(durationInMillis)
                    val backgroundColor =
                        if (curr.type == ScreenEventType.HB) {
                            R.color.log_row_light_yellow
                        } else {
                            colorForSeconds(durationInSeconds)
                        }
                    holder.layout.backgroundColor = (
                        ContextCompat.getColor(holder.layout.context, backgroundColor)
                    )
                }
            }
        }
    }

    /**
     * Gaps under one second print as seconds with three-digit milliseconds, so 250 gives "0.250s".
     * Longer gaps go to formatElapsedMillis.
     */
    private fun formatDuration(durationInMillis: Long): String {
        return if (durationInMillis < 1000) {
            String.format("0.%03ds", durationInMillis)
        } else {
            TimeUtils.formatElapsedMillis(durationInMillis)
        }
    }

    /**
     * Walks upward from fromIndex until it reaches an ON event or index 0. Null placeholders count
     * as not ON and are passed over. At index 0 the row is returned whatever its type, or null if
     * it has not loaded.
     */
    private fun findLastOnRow(fromIndex: Int): ScreenEventData? {
        var row = getItem(fromIndex)
        var index = fromIndex
        while (index >= 1 && row?.type != ScreenEventType.ON) {
            index--
            row = getItem(index)
        }
        return row
    }

    override fun getSectionText(pos: Int): String? = pos.toString()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventLogViewHolder =
        EventLogViewHolder(inflateView(parent, R.layout.log_row_layout))

    /**
     * The bounds are exclusive: 9 seconds falls under 10, 10 to 59 fall under 60, and 60 or more
     * gets the usual grey.
     */
    private fun colorForSeconds(durationInSeconds: Long) = when {
        durationInSeconds < 10 -> R.color.debug_less_than_10_seconds_background
        durationInSeconds < 60 -> R.color.debug_less_than_60_seconds_background
        else -> R.color.log_row_background
    }


    inner class EventLogViewHolder(val layout: View) : RecyclerView.ViewHolder(layout) {
        val itemIdView: TextView = layout.findViewById(R.id.item_id)
        val typeView: TextView = layout.findViewById(R.id.type)
        val uploadedView: TextView = layout.findViewById(R.id.uploaded)
        val durationView: TextView = layout.findViewById(R.id.duration)
        val dailyTotalView: TextView = layout.findViewById(R.id.daily_total)
        val timestampView: TextView = layout.findViewById(R.id.timestamp)

        fun bindStartTime(startTime: Long) {
            // Intentionally does nothing.
        }
    }
}
