/*
 * Binds a list of HistoryItem days to RecyclerView rows, one compact row per item followed by a
 * single footer row. getItemCount reserves one position past the list, getItemViewType marks it as
 * type 1, and onCreateViewHolder inflates the footer layout for it while every other position gets
 * a RowViewHolder. onBindViewHolder fills only row holders: a date label, a month label where a
 * new month starts, and five metric pairs whose visibility is decided on every bind. setItems
 * swaps the backing list that the counting and binding methods all read.
 */
package com.jalvetix.balance.history

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.history2.HistoryItem
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.ViewUtils
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import java.util.Locale

class HistoryAdapter(private var items: List<HistoryItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both formatters take the default locale at adapter creation; 'EEE' gives a short weekday
     * name for formatDateLabel and 'MMM' a short month name for the month label.
     */
    private val weekDayFormatter = DateTimeFormatter.ofPattern("EEE")
    private val monthNameFormatter = DateTimeFormatter.ofPattern("MMM")

    /**
     * Looks up every child view once when the holder is created, so each bind only writes text and
     * visibility to the stored references.
     */
    inner class RowViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val monthView: TextView = layout.findViewById(R.id.history_month)
        val dayView: TextView = layout.findViewById(R.id.history_day)

        val screenValueImage: ImageView = layout.findViewById(R.id.screen_value_image)
        val screenTimeView: TextView = layout.findViewById(R.id.screen_time_counter)

        val movementValueImage: ImageView = layout.findViewById(R.id.movement_value_image)
        val movementTimeView: TextView = layout.findViewById(R.id.movement_time_counter)

        val activeValueImage: ImageView = layout.findViewById(R.id.active_value_image)
        val activityTimeView: TextView = layout.findViewById(R.id.activity_time_counter)

        val pickupsView: TextView = layout.findViewById(R.id.phone_pickups)
        val pickupsImage: ImageView = layout.findViewById(R.id.phone_pickups_image)

        val stepsView: TextView = layout.findViewById(R.id.daily_steps)
        val stepsImage: ImageView = layout.findViewById(R.id.steps_image)
    }

    inner class FooterViewHolder(layout: View) : RecyclerView.ViewHolder(layout)

    // The extra position after the last item is the footer row
    override fun getItemViewType(position: Int): Int =
        if (position == items.size) {
            1
        } else {
            0
        }

    /**
     * Replaces the list read by getItemCount, getItemViewType and onBindViewHolder; no notify call
     * is made here.
     */
    fun setItems(items: List<HistoryItem>) {
        this.items = items
    }

    /**
     * Groups thousands by the default locale, so 12345 steps show as 12,345 in an English locale.
     */
    private fun formatCount(count: Int) = String.format("%,d", count)

    /**
     * Compares against the device's current day at call time: if today is the 10th, the 10th shows
     * the today string, the 9th the yesterday string, and a Monday the 8th shows as 'Mon 8' in
     * English.
     */
    private fun formatDateLabel(appContext: Context, date: LocalDate): String {
        val today = LocalDate.now()
        return when (date) {
            today -> appContext.getString(R.string.today)
            today.minusDays(1) -> appContext.getString(R.string.yesterday)
            else -> {
                val label = date.format(weekDayFormatter)
                "${label.capitalize(Locale.getDefault())} ${date.dayOfMonth}"
            }
        }
    }

    /**
     * Formats, strips trailing periods that some locales put on short names, then capitalizes, so
     * a month abbreviation written as 'sept.' becomes 'Sept'.
     */
    private fun DateTimeFormatter.asString(date: LocalDate) =
        date.format(this).trimEnd('.').capitalize(Locale.getDefault())

    /**
     * Footer holders fall through with nothing bound, so items[position] is only read for
     * positions below items.size.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RowViewHolder) {
            val item = items[position]
            val appContext = holder.itemView.context
            holder.dayView.text = formatDateLabel(appContext, item.date)

            // The month label is shown on the first row and where the month changes, and hidden
            // elsewhere. INVISIBLE rather than GONE keeps the row height and alignment the same as
            // the other rows.
            if (position > 0 && items[position - 1].date.month == item.date.month) {
                // Only the month field is compared, so for rows dated 30 March, 31 March and 1
                // April the label appears on the first row and on the April row.
                holder.monthView.visibility = View.INVISIBLE
            } else {
                holder.monthView.text = monthNameFormatter.asString(item.date)
                holder.monthView.visibility = View.VISIBLE
            }

            // Every metric branch sets visibility both ways because a recycled holder keeps
            // whatever visibility its previous bind left; settings are read on each bind, so a
            // changed preference shows as rows are rebound.
            if (PreferencesAccessor.getInstance().showScreenTime().get()) {
                holder.screenTimeView.visibility = View.VISIBLE
                holder.screenValueImage.visibility = View.VISIBLE
                holder.screenTimeView.text =
                    TimeUtils.asDurationString(appContext, item.screenMinutes)
            } else {
                holder.screenTimeView.visibility = View.GONE
                holder.screenValueImage.visibility = View.GONE
            }

            // The movement pair depends only on BalanceUtils.hasDebugAccess(), not on a
            // preference.
            if (BalanceUtils.hasDebugAccess()) {
                holder.movementTimeView.visibility = View.VISIBLE
                holder.movementValueImage.visibility = View.VISIBLE
                holder.movementTimeView.text =
                    TimeUtils.asDurationString(appContext, item.movementMinutes)
            } else {
                holder.movementTimeView.visibility = View.GONE
                holder.movementValueImage.visibility = View.GONE
            }

            if (PreferencesAccessor.getInstance().showActivityTime().get()) {
                holder.activityTimeView.visibility = View.VISIBLE
                holder.activeValueImage.visibility = View.VISIBLE
                holder.activityTimeView.text =
                    TimeUtils.asDurationString(appContext, item.activityMinutes)
            } else {
                holder.activityTimeView.visibility = View.GONE
                holder.activeValueImage.visibility = View.GONE
            }

            // Pickups are shown as a plain number, without the grouping that steps get.
            if (PreferencesAccessor.getInstance().showPickups().get()) {
                holder.pickupsView.visibility = View.VISIBLE
                holder.pickupsImage.visibility = View.VISIBLE
                holder.pickupsView.text = item.pickups.toString()
            } else {
                holder.pickupsView.visibility = View.GONE
                holder.pickupsImage.visibility = View.GONE
            }

            // Steps use a separate check, hasDebugAccessAlt(), and are shown as a grouped count
            // rather than a duration.
            if (BalanceUtils.hasDebugAccessAlt()) {
                holder.stepsView.visibility = View.VISIBLE
                holder.stepsImage.visibility = View.VISIBLE
                holder.stepsView.text = formatCount(item.movementSteps)
            } else {
                holder.stepsView.visibility = View.GONE
                holder.stepsImage.visibility = View.GONE
            }
        }
    }

    /**
     * viewType comes from getItemViewType, so 1 is the footer position and any other value builds
     * a data row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> FooterViewHolder(
                ViewUtils.inflateView(
                    parent,
                    R.layout.history_footer_row_layout
                )
            )
            else -> RowViewHolder(
                ViewUtils.inflateView(
                    parent,
                    R.layout.history_compact_row_layout
                )
            )
        }
    }

    /**
     * One more than the list size for the footer, so an empty list still yields one row, the
     * footer.
     */
    override fun getItemCount(): Int = items.size + 1
}
