/*
 * Binds a list of trackers to rows that show a 1-based position and the tracker name, and passes
 * the tracker of a tapped row to the listener. The activity replaces items and scanning directly
 * and then calls the notify methods itself, because setting these fields does not redraw anything.
 */
package com.jalvetix.balance.activityband.activitybanddeviceslist

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.fitcare.dao.FitcareId
import com.jalvetix.balance.ui.ViewUtils

class DeviceListAdapter(
    var items: List<FitcareId>,
    var scanning: Boolean,
    private val listener: (FitcareId) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        // Every position uses the same row type.
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        return DeviceViewHolder(ViewUtils.inflateView(parent, R.layout.activityband_device_row_layout))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is DeviceViewHolder -> ({
                val fitcareId = items[position]

                // The counter is 1-based, so position 0 shows "1".
                holder.counterView.text = (position + 1).toString()
                holder.nameView.text = fitcareId.name

                // The click handler is set on every bind so that a recycled row reports the
                // tracker now at its position.
                ViewUtils.onViewThrottledClick(holder.itemView) { listener(fitcareId) }
            })()
        }
    }

    inner class DeviceViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val counterView: TextView = layout.findViewById(R.id.counter)
        val nameView: TextView = layout.findViewById(R.id.name_title)
    }
}
