/*
 * A RecyclerView adapter that lists fitness trackers and ends with a footer row, showing a single
 * empty-state row in place of the trackers when the list is empty. getItemCount and
 * getItemViewType fix the layout: footer last as type 0, the empty row at position 0 as type 1,
 * and every other position as a tracker row of type 2 whose item index equals its position. Icons
 * and text size are loaded once when the adapter is attached and then reused for every tracker
 * row. The host sets callbacks through properties or the put setters, and these are wired to
 * throttled clicks at bind time, so a listener set later affects only rows bound afterwards.
 */
package com.jalvetix.balance.poll

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.jalvetix.balance.R
import com.jalvetix.balance.fitcare.dao.FitcareTracker
import com.jalvetix.balance.ui.buildIconSpannedText
import com.jalvetix.balance.ui.formatPercent
import com.jalvetix.balance.ui.inflateView
import com.jalvetix.balance.ui.onViewThrottledClick

class TrackerAdapter(items: List<FitcareTracker>) : RecyclerView.Adapter<ViewHolder>() {
  /**
   * Row count and binding read this list directly, so a replaced list appears only after the
   * RecyclerView is told the data changed.
   */
  var items: List<FitcareTracker> = items

  var checkListener: ((item: FitcareTracker, checked: Boolean) -> Unit)? = null
  var itemClickListener: ((item: FitcareTracker) -> Unit)? = null
  var findTrackerListener: (() -> Unit)? = null
  var borrowTrackerListener: (() -> Unit)? = null
  var deleteListener: ((FitcareTracker) -> Unit)? = null

  // The setter forms the settings screen uses
  @JvmName("putCheckListener")
  fun setCheckListener(listener: (FitcareTracker, Boolean) -> Unit) { checkListener = listener }

  @JvmName("putItemClickListener")
  fun setItemClickListener(listener: (FitcareTracker) -> Unit) { itemClickListener = listener }

  @JvmName("putFindTrackerListener")
  fun setFindTrackerListener(listener: () -> Unit) { findTrackerListener = listener }

  @JvmName("putBorrowTrackerListener")
  fun setBorrowTrackerListener(listener: () -> Unit) { borrowTrackerListener = listener }

  @JvmName("putDeleteListener")
  fun setDeleteListener(listener: (FitcareTracker) -> Unit) { deleteListener = listener }

  /**
   * Filled by loadIcons when the adapter is attached. Until then the size is 0 and the icons are
   * null.
   */
  private var textSize: Float = 0f
  private var iconSize: Int = 0
  private var stepsIcon: Drawable? = null
  private var activityIcon: Drawable? = null
  private var batteryIcon: Drawable? = null

  private fun tintIcon(view: ImageView, @ColorRes colorId: Int) {
    view.setColorFilter(ContextCompat.getColor(view.context, colorId))
  }

  private fun loadIcons(context: Context) {
    textSize = context.resources.getDimension(R.dimen.settings_tracker_title_text_size)
    // Icons are drawn at 85% of the title text size; for example, 40 px text gives 34 px square
    // icons.
    iconSize = (textSize * 0.85).toInt()

    // mutate gives this adapter its own drawable state, so the tint and bounds set here do not
    // change other users of the same resource.
    stepsIcon = AppCompatResources.getDrawable(context, R.drawable.ic_steps)?.mutate()
    stepsIcon?.setTint(ContextCompat.getColor(context, R.color.steps_progress_color))
    stepsIcon?.setBounds(0, 0, iconSize, iconSize)

    activityIcon = AppCompatResources.getDrawable(context, R.drawable.ic_active_shoe)?.mutate()
    activityIcon?.setTint(ContextCompat.getColor(context, R.color.activity_progress_color))
    activityIcon?.setBounds(0, 0, iconSize, iconSize)

    batteryIcon = AppCompatResources.getDrawable(context, R.drawable.ic_battery_full_black_18_dp)?.mutate()
    batteryIcon?.setTint(ContextCompat.getColor(context, R.color.tracker_battery_color))
    batteryIcon?.setBounds(0, 0, iconSize, iconSize)
  }

  /**
   * 0 failures gives green, 1 or 2 give yellow, and 3 or more give red. A negative count also
   * falls through to red.
   */
  private fun getStatusColorId(failureCount: Int) : Int {
    return when (failureCount) {
      0 -> R.color.tracker_status_icon_green_tint
      1, 2 -> R.color.tracker_status_icon_yellow_tint
      else -> R.color.tracker_status_icon_red_tint
    }
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    // The dimension and drawables are resolved against the RecyclerView's context, so they load
    // here and not in the constructor.
    loadIcons(recyclerView.context)
  }

  inner class EmptyViewHolder(layout: View) : ViewHolder(layout)
  inner class TrackerViewHolder(layout: View) : ViewHolder(layout) {
    /**
     * The !! checks make a row layout that lacks any of these ids fail when the holder is created,
     * not later during binding.
     */
    val activeCheckBox: CheckBox = itemView.findViewById(R.id.tracker_active_state)!!
    val nameView: TextView = itemView.findViewById(R.id.tracker_name)!!
    val stepsView: TextView = itemView.findViewById(R.id.tracker_daily_steps)!!
    val activeMinutesView: TextView = itemView.findViewById(R.id.tracker_active_minutes)!!
    val batteryView: TextView = itemView.findViewById(R.id.tracker_battery_level)!!
    val statusIcon: ImageView = itemView.findViewById(R.id.tracker_status_icon)!!
    val deleteButton: ImageButton = itemView.findViewById(R.id.tracker_delete)!!
  }
  inner class FooterViewHolder(layout: View) : ViewHolder(layout) {
    val findTrackerView: TextView = itemView.findViewById(R.id.tracker_find_tracker)!!
    val borrowTrackerView: TextView = itemView.findViewById(R.id.borrow_tracker_button)!!
  }

  @SuppressLint("SetTextI18n")
  override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
    // Footer clicks are wired only if their listeners were set before this row was bound.
    if (viewHolder is FooterViewHolder) {
      findTrackerListener?.let { listener ->
        viewHolder.findTrackerView.onViewThrottledClick { listener.invoke() }
      }
      borrowTrackerListener?.let { listener ->
        viewHolder.borrowTrackerView.onViewThrottledClick { listener.invoke() }
      }
    }
    else if (viewHolder is TrackerViewHolder) {
      val tracker = items[position]
      checkListener?.let { listener ->
        viewHolder.activeCheckBox.onViewThrottledClick {
          val checked = viewHolder.activeCheckBox.isChecked
          // Only checking is reported; an unchecked box is set back to checked
          if (checked) {
            // Reads items at click time, so it reports whatever tracker the current list holds at
            // this position. The row click below reports the tracker captured at bind time
            // instead.
            listener.invoke(items[position], checked)
          }
          else {
            viewHolder.activeCheckBox.isChecked = true
          }
        }
      }
      deleteListener?.let { listener ->
        viewHolder.deleteButton.onViewThrottledClick { listener.invoke(items[position]) }
      }
      itemClickListener?.let { listener ->
        viewHolder.itemView.onViewThrottledClick { listener.invoke(tracker) }
      }
      // Every field is rewritten on each bind because holders are recycled and would otherwise
      // show the previous tracker's values.
      viewHolder.activeCheckBox.isChecked = tracker.isActive
      viewHolder.nameView.text = tracker.name

      viewHolder.stepsView.text = buildIconSpannedText(stepsIcon, tracker.dailySteps.toString(), textSize)
      // Only the active-minutes text gets a leading space after its icon; the step count gets
      // none.
      viewHolder.activeMinutesView.text = buildIconSpannedText(activityIcon, " ${tracker.activeMinutes}", textSize)
      viewHolder.batteryView.text = buildIconSpannedText(batteryIcon, formatPercent(tracker.batteryLevel), textSize)
      tintIcon(viewHolder.statusIcon, getStatusColorId(tracker.failureCount))
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    return when (viewType) {
      // View types: 0 is the footer, 1 is the empty-state row, and any other value is a tracker
      // row.
      0 -> FooterViewHolder(inflateView(parent, R.layout.tracker_footer_row_layout))
      1 -> EmptyViewHolder(inflateView(parent, R.layout.tracker_empty_item_layout))
      else -> TrackerViewHolder(inflateView(parent, R.layout.tracker_row_layout))
    }
  }

  override fun getItemCount(): Int {
    // Starts at 1 for the footer, then adds one empty row or one row per item. For example, 0
    // items gives 2 and 3 items give 4.
    var count = 1
    if (items.isEmpty()) {
      count++
    }
    else {
      count += items.size
    }
    return count
  }
  override fun getItemViewType(position: Int): Int {
    // With 3 items, positions 0 to 2 are trackers (type 2) and position 3 is the footer (type 0).
    // With no items, position 0 is the empty row (type 1) and position 1 is the footer.
    return if (position == 0) {
      if (items.isEmpty()) 1 else 2
    }
    else if (position == itemCount - 1) {
      0
    }
    else {
      2
    }
  }
}
