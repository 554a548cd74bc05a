/*
 * Shows a list of per-day stat history items, one row each with a date and two duration values.
 * Rows are white at even positions and grey at odd ones. The list comes from the constructor or
 * from setItems, and getItemCount reports its current size.
 */
package com.jalvetix.balance.debug

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.data.StatHistoryLogItem
import com.jalvetix.balance.ui.inflateView
import org.jetbrains.anko.backgroundColor

class HistoryActivityAdapter(private var items: List<StatHistoryLogItem>) :
    RecyclerView.Adapter<HistoryActivityAdapter.HistoryActivityViewHolder>() {

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: HistoryActivityViewHolder, position: Int) {
        val curr = items[position]

        holder.dateView.text = curr.date
        // Each duration shows its raw value, then that value divided by 60 in parentheses.
        holder.activityDurationView.text =
            "${curr.activityDuration} (${curr.activityDuration / 60})"
        holder.screenDurationView.text =
            "${curr.screenDuration} (${curr.screenDuration / 60})"

        holder.layout.backgroundColor = (
            if (position % 2L == 0L) {
                ContextCompat.getColor(holder.layout.context, android.R.color.white)
            } else {
                ContextCompat.getColor(holder.layout.context, R.color.log_row_background)
            }
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryActivityViewHolder =
        HistoryActivityViewHolder(
            inflateView(
                parent,
                R.layout.history_activity_row_layout
            )
        )

    /**
     * Replaces the list that onBindViewHolder reads by position and whose size getItemCount
     * reports.
     */
    fun setItems(items: List<StatHistoryLogItem>) {
        this.items = items
    }

    override fun getItemCount(): Int = items.size

    inner class HistoryActivityViewHolder(val layout: View) : RecyclerView.ViewHolder(layout) {
        val dateView: TextView = layout.findViewById(R.id.date)
        val activityDurationView: TextView = layout.findViewById(R.id.activity_duration)
        val screenDurationView: TextView = layout.findViewById(R.id.screen_duration)
    }
}
