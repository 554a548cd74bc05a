/*
 * Renders a device list as up to two sections, running devices then sleeping ones, each made of a
 * header, its device rows and a footer. setDevices rebuilds the flat row list, and the three view
 * types map each row class to its layout. Pending state strings and a countdown value are kept
 * next to the rows and read at bind time. setDeviceState, updateDevice and setRemainingSeconds
 * change that state and then ask RecyclerView to rebind the affected positions. Taps on a device's
 * name and state area go to listeners registered through the two setters.
 */
package com.jalvetix.balance.device

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.device.entity.DeviceEntity
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.inflateView
import com.jalvetix.balance.ui.onViewThrottledClick
import org.jetbrains.anko.backgroundColor
import timber.log.Timber

internal class HcDeviceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val DEVICE_TYPE = 0
        private const val HEADER_TYPE = 1
        private const val FOOTER_TYPE = 2
    }

    /**
     * Rows are matched by class in getItemViewType and onBindViewHolder, and any row that is
     * neither a header nor a footer gets the device view type.
     */
    abstract class AdapterRow
    /**
     * running marks the active-devices header, which is the only header that shows the countdown.
     */
    private data class HcDeviceHeaderRow(@StringRes val titleRes: Int, val running: Boolean) : AdapterRow()
    private class FooterRow() : AdapterRow()
    data class HcDeviceRow(val device: DeviceEntity) : AdapterRow()

    private var rows: List<AdapterRow> = ArrayList()
    /**
     * Keyed by deviceId. Only the presence of an entry is read, to show the progress bar, and the
     * string itself is not displayed here.
     */
    private val stateStrings = mutableMapOf<Int, String>()

    private var onNameClick: ((DeviceEntity) -> Unit)? = null
    private var onStateClick: ((DeviceEntity) -> Unit)? = null

    /**
     * Read only when the running header is bound.
     */
    private var remainingSeconds = 0

    /**
     * Compares by deviceId rather than entity equality, so a changed copy of a device still finds
     * its row. Returns -1 when the device has no row.
     */
    private fun indexOfDevice(device: DeviceEntity): Int = rows.indexOfFirst { it is HcDeviceRow && it.device.deviceId == device.deviceId }

    /**
     * The rebind is only scheduled, so it runs after the clear and finds no pending state for any
     * device. That hides every progress bar, not just this device's.
     */
    fun updateDevice(device: DeviceEntity) { notifyItemChanged(indexOfDevice(device)); stateStrings.clear() }

    /**
     * For example, one active and two sleeping devices give seven rows: header, device, footer,
     * header, device, device, footer. An empty list drops its whole section, header and footer
     * included.
     */
    fun setDevices(activeDevices: List<DeviceEntity>, sleepingDevices: List<DeviceEntity>) {
        val activeRows = activeDevices.map { HcDeviceRow(it) }
        val sleepingRows = sleepingDevices.map { HcDeviceRow(it) }
        val rows = ArrayList<AdapterRow>()
        if (activeRows.isNotEmpty()) {
            rows += HcDeviceHeaderRow(R.string.device_running_devices_title, true)
            rows += activeRows
            rows += FooterRow()
            Timber.d("active devices = %s", activeRows)
        }
        if (sleepingRows.isNotEmpty()) {
            rows += HcDeviceHeaderRow(R.string.device_sleeping_devices_title, false)
            rows += sleepingRows
            Timber.d("inactive devices = %s", sleepingRows)
            rows += FooterRow()
        }
        this.rows = rows
        // The whole list is refreshed because row positions can move between sections.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is HcDeviceHeaderRow -> HEADER_TYPE
        is FooterRow -> FOOTER_TYPE
        else -> DEVICE_TYPE
    }

    fun setOnNameClickListener(listener: (device: DeviceEntity) -> Unit) { onNameClick = listener }
    fun setOnStateClickListener(listener: (device: DeviceEntity) -> Unit) { onStateClick = listener }
    fun setDeviceState(device: DeviceEntity, stateString: String) { stateStrings[device.deviceId] = stateString; notifyItemChanged(indexOfDevice(device)) }
    /**
     * The countdown belongs to the running header, which can only sit at position 0. If the first
     * row is the sleeping header, or there are no rows, the value is only stored for the next
     * bind.
     */
    fun setRemainingSeconds(seconds: Int) { remainingSeconds = seconds
        (rows.firstOrNull() as? HcDeviceHeaderRow)?.let { header ->
            if (header.running) {
                Timber.v("remainingSeconds = %s", remainingSeconds)
                notifyItemChanged(0)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (row is HcDeviceRow) {
            val deviceViewHolder = holder as DeviceViewHolder
            // Listeners are set on every bind because holders are recycled between devices, and
            // each listener must capture the current row's device.
            onNameClick?.let { callback -> deviceViewHolder.nameText.onViewThrottledClick { callback(row.device) } }
            onStateClick?.let { callback -> deviceViewHolder.stateContainer.onViewThrottledClick { callback(row.device) } }
            deviceViewHolder.nameText.text = row.device.name
            // Any state other than the exact string "activated" is drawn as inactive and offers
            // the start action. An active device offers the stop action.
            if (row.device.state == "activated") {
                val color = ContextCompat.getColor(holder.itemView.context, R.color.device_state_active_tint)
                deviceViewHolder.stateImage.setColorFilter(color)
                deviceViewHolder.stateText.setTextColor(color)
                deviceViewHolder.stateContainer.backgroundColor = ContextCompat.getColor(holder.itemView.context, R.color.device_state_background_active_tint)
                deviceViewHolder.stateText.setText(R.string.device_stop_action)
            } else {
                val color = ContextCompat.getColor(holder.itemView.context, R.color.device_state_inactive_tint)
                deviceViewHolder.stateImage.setColorFilter(color)
                deviceViewHolder.stateText.setTextColor(color)
                deviceViewHolder.stateContainer.backgroundColor = ContextCompat.getColor(holder.itemView.context, R.color.device_state_background_inactive_tint)
                deviceViewHolder.stateText.setText(R.string.device_start_action)
            }
            // The spinner shows while a state string is stored for this device, from
            // setDeviceState until updateDevice clears all entries.
            deviceViewHolder.progressBar.visibility = if (stateStrings[row.device.deviceId] != null) View.VISIBLE else View.GONE
        } else if (row is HcDeviceHeaderRow) {
            val headerHolder = holder as HeaderViewHolder
            headerHolder.deviceTypeTitle.setText(row.titleRes)
            if (row.running) {
                headerHolder.timeLeft.text = TimeUtils.formatSecondsAsHourClock(remainingSeconds)
                headerHolder.timeLeft.visibility = View.VISIBLE
                headerHolder.timeLeftTitle.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the countdown's space in the header layout.
                headerHolder.timeLeft.visibility = View.INVISIBLE
                headerHolder.timeLeftTitle.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Unknown view types fall back to the device layout, mirroring the else branch of
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        HEADER_TYPE -> HeaderViewHolder(parent.inflateView(R.layout.hc_device_header_row_layout))
        FOOTER_TYPE -> FooterViewHolder(parent.inflateView(R.layout.hc_device_footer_row_layout))
        else -> DeviceViewHolder(parent.inflateView(R.layout.hc_device_row_layout))
    }

    /**
     * Child views are looked up once per holder and reused on every rebind.
     */
    internal inner class DeviceViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val nameText: TextView = layout.findViewById(R.id.device_name)
        val stateContainer: View = layout.findViewById(R.id.device_state_container)
        val stateImage: ImageView = layout.findViewById(R.id.device_state_image)
        val progressBar: ProgressBar = layout.findViewById(R.id.state_progress_bar)
        val stateText: TextView = layout.findViewById(R.id.device_state_text)
    }

    internal inner class HeaderViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val deviceTypeTitle: TextView = layout.findViewById(R.id.device_device_type_title)
        val timeLeft: TextView = layout.findViewById(R.id.device_time_left)
        val timeLeftTitle: TextView = layout.findViewById(R.id.device_time_left_title)
    }

    /**
     * Footer rows bind nothing, because the inflated layout alone closes a section.
     */
    internal inner class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
