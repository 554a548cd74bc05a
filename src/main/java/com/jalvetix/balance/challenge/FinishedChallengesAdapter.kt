/*
 * Binds finished challenges into RecyclerView rows and adds one spacer row after the last item.
 * Each row takes its category icon, color, info and result text from ChallengeUiHelper. The
 * displayFlags bit field decides the background tint and whether the reached-status line shows.
 * Items, click listener and flags are plain mutable fields read at bind time, so a change reaches
 * only rows bound after it.
 */
package com.jalvetix.balance.challenge

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.challenge.entity.isGoalReached
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.formatLocalDateTimeDate
import com.jalvetix.balance.ui.inflateView
import com.jalvetix.balance.ui.onViewThrottledClick
import timber.log.Timber

class FinishedChallengesAdapter(
  var items: List<ChallengeEntity>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  var itemClickListener: ((ChallengeEntity) -> Unit)? = null
  /**
   * Read once from preferences when the adapter is built; replaceDisplayFlags overwrites it later.
   */
  var displayFlags = PreferencesAccessor.getInstance().displayFlags().get()

  // The setters in the form the challenge tab calls them
  @JvmName("replaceItems")
  fun setItems(items: List<ChallengeEntity>) {
    this.items = items
  }

  @JvmName("replaceItemClickListener")
  fun setItemClickListener(listener: ((ChallengeEntity) -> Unit)?) {
    itemClickListener = listener
  }

  @JvmName("replaceDisplayFlags")
  fun setDisplayFlags(flags: Int) {
    displayFlags = flags
  }

  /**
   * The extra count is the trailing spacer row, so an empty list still yields one row.
   */
  override fun getItemCount() = items.size + 1

  inner class ChallengeViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
    val container: View = layout.findViewById(R.id.challenge_container)
    val categoryImage: ImageView = layout.findViewById(R.id.category_type_image)
    val name: TextView = layout.findViewById(R.id.challenge_name)
    val nameTwo: TextView = layout.findViewById(R.id.challenge_name_two)
    val info: TextView = layout.findViewById(R.id.challenge_info)
    val result: TextView = layout.findViewById(R.id.challenge_result)
    val doneEmoji: TextView = layout.findViewById(R.id.challenge_done_emoji)
    val doneStatus: TextView = layout.findViewById(R.id.challenge_done_status)
    val time: TextView = layout.findViewById(R.id.challenge_time)
  }

  inner class LastSpacerViewHolder(layout: View) : RecyclerView.ViewHolder(layout)

  /**
   * Type 1 marks the spacer at the index just past the last item; every other position is a
   * challenge row of type 0.
   */
  override fun getItemViewType(position: Int) = if (position == items.size) 1 else 0

  override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
    // The spacer has nothing to bind, and returning here also keeps items[position] from being
    // read one past the end.
    if (viewHolder !is ChallengeViewHolder) return

    val item = items[position]
    Timber.d("challenge finished item = %s", item)
    val holder = viewHolder as ChallengeViewHolder
    val context = viewHolder.itemView.context

    // With no listener set, no click handler is attached during this bind.
    itemClickListener?.let { listener ->
      holder.itemView.onViewThrottledClick {
        listener(item)
      }
    }

    holder.categoryImage.setImageDrawable(ChallengeUiHelper.getCategoryIcon(context, item.category))
    holder.name.text = item.name
    holder.nameTwo.text = item.name
    // A stored challengeInfo is used first; only an empty string falls back to text built by
    // ChallengeUiHelper.
    holder.info.text = if (item.challengeInfo.isEmpty())
      ChallengeUiHelper.getItemText(context, item, true)
    else
      item.challengeInfo
    holder.result.text = ChallengeUiHelper.getResultText(context, item)

    // The shown date comes from one hour before the stored endTime, so an endTime of 00:30 is
    // formatted from 23:30 of the previous day.
    val endTime = item.endTime.minusHours(1)
    holder.time.text = context.getString(
      R.string.challenge_ended_at_date, formatLocalDateTimeDate(endTime)
    )
    val categoryColor = ChallengeUiHelper.getCategoryColor(item.category)

    // The category color tints the inner container, while the flag branches below tint the whole
    // row view.
    holder.container.backgroundTintList = ContextCompat.getColorStateList(context, categoryColor)

    // Background highlighting depends on the display flag bits 2 and 4
    when {
      (displayFlags and 2) == 2 ->
        if (isGoalReached(item)) {
          // Bit 2 is checked first, so with flags 6 only reached rows are tinted and the bit-4
          // tint never applies.
          holder.itemView.backgroundTintList = ContextCompat.getColorStateList(context, R.color.challenge_finished_reached_background)
        } else {
          // Clearing the tint keeps a recycled view from keeping a previous row's highlight.
          holder.itemView.backgroundTintList = null
        }

      (displayFlags and 4) == 4 ->
        holder.itemView.backgroundTintList = ContextCompat.getColorStateList(context, R.color.challenge_finished_background)

      else ->
        holder.itemView.backgroundTintList = null
    }

    // The member count picks the plural form of the reached text and fills in its number.
    val members = item.members.size

    val reached = isGoalReached(item)
    if (reached) {
      holder.doneEmoji.visibility = View.VISIBLE
      holder.doneEmoji.text = context.getString(R.string.challenge_reached_emoji)
      holder.doneStatus.visibility = View.VISIBLE
      holder.doneStatus.text = context.resources.getQuantityString(
        R.plurals.challenge_reached_text, members, members
      )
    } else {
      // Both views are set on every bind, because recycled holders keep the visibility of the row
      // they showed before.
      holder.doneEmoji.visibility = View.GONE
      holder.doneStatus.visibility = View.GONE
    }

    // Runs after the reached block and overrides doneStatus visibility: bit 1 hides it, otherwise
    // it is shown only for reached items.
    when (displayFlags and 1) {
      // Both branches show name and hide nameTwo; they differ only in doneStatus.
      1 -> {
        holder.name.visibility = View.VISIBLE
        holder.nameTwo.visibility = View.GONE
        holder.doneStatus.visibility = View.GONE
      }

      else -> {
        holder.name.visibility = View.VISIBLE
        holder.nameTwo.visibility = View.GONE
        holder.doneStatus.visibility = if (reached) View.VISIBLE else View.GONE
      }
    }
    Timber.d("item type = %s", item.type)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      // Spacer rows use their own layout and hold no views.
      1 -> LastSpacerViewHolder(
        parent.inflateView<View>(R.layout.challenge_finished_last_row_spacer_layout)
      )

      else -> ChallengeViewHolder(
        parent.inflateView<View>(R.layout.challenge_finished_row_layout)
      )
    }
  }
}
