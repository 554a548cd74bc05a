/*
 * RecyclerView adapter that shows the groups between one header row and one footer row. Position 0
 * is the header, the last position is the footer, and each position between them maps to
 * items[position - 1]. Clicks reach the caller through optional listener lambdas, which are
 * attached with a throttled click helper each time a row is bound. The last entry of progressTypes
 * chooses which group average each row shows, with a matching tinted icon and text colour. The
 * icons are loaded once, when the adapter is attached to its RecyclerView.
 */
package com.jalvetix.balance.social

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.social.dto.Visibility
import com.jalvetix.balance.social.group.GroupEntity
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.ViewUtils
import com.jalvetix.balance.util.EventType

/**
 * Assigning items, either directly or through setItems, calls no notify method, so the caller has
 * to request a redraw afterwards.
 */
class GroupListAdapter(var items: List<GroupEntity>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Listeners are read at bind time. A listener that is null then, or set later, has no effect
     * on rows that are already bound until they are bound again.
     */
    var onItemClickListener: ((GroupEntity) -> Unit)? = null
    var onCreateClickListener: (() -> Unit)? = null
    var onJoinClickListener: (() -> Unit)? = null

    // The setter forms the group tab calls
    @JvmName("updateItems") fun setItems(items: List<GroupEntity>) { this.items = items }
    /**
     * This assigns through the property setter below, so it also redraws every row.
     */
    @JvmName("updateProgressTypes") fun setProgressTypes(types: List<EventType>) { progressTypes = types }
    @JvmName("updateOnItemClickListener") fun setOnItemClickListener(listener: (GroupEntity) -> Unit) { onItemClickListener = listener }
    @JvmName("updateOnCreateClickListener") fun setOnCreateClickListener(listener: () -> Unit) { onCreateClickListener = listener }
    @JvmName("updateOnJoinClickListener") fun setOnJoinClickListener(listener: () -> Unit) { onJoinClickListener = listener }

    /**
     * Only the last element is used. The setter notifies positions 0 to itemCount - 1, which
     * includes the header and footer.
     */
    var progressTypes: List<EventType> = emptyList()
        set(value) {
            field = value
            notifyItemRangeChanged(0, itemCount)
        }

    /**
     * These stay null until onAttachedToRecyclerView runs. Until then, progressDrawable returns
     * null and the row's icon is cleared.
     */
    private var screenDrawable: Drawable? = null
    private var pickupsDrawable: Drawable? = null
    private var movementDrawable: Drawable? = null
    private var activityDrawable: Drawable? = null
    private var stepsDrawable: Drawable? = null

    // One header row and one footer row around the groups
    override fun getItemCount(): Int {
        // For example, 3 groups give 5 rows: header at 0, groups at 1 to 3, footer at 4. An empty
        // list still gives 2 rows.
        return items.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> ROW_TYPE_HEADER
            // With no groups, items.size + 1 is 1, so position 1 becomes the footer. The 0 branch
            // is tested first, and the footer position is never 0.
            items.size + 1 -> ROW_TYPE_FOOTER
            else -> ROW_TYPE_SEGMENT
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        loadDrawables(recyclerView.context)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The row kind is taken from the holder's class, which onCreateViewHolder chose from the
        // view type.
        if (holder is FooterViewHolder) {
            onCreateClickListener?.let {
                ViewUtils.onViewThrottledClick(holder.createButtonView) { it() }
            }
            onJoinClickListener?.let {
                ViewUtils.onViewThrottledClick(holder.joinButton) { it() }
            }
        } else if (holder is GroupViewHolder) {
            // The header takes position 0, so a group at position 3 reads items[2].
            val item = items[position - 1]
            onItemClickListener?.let {
                ViewUtils.onViewThrottledClick(holder.itemView) { it(item) }
            }
            holder.nameView.text = item.name
            holder.groupImageView.text = groupIconEmoji(item, holder.itemView.context)
            holder.memberCountView.text = memberCountText(holder.itemView.context, item.members.size)
            // If progressTypes is empty, the icon and counter are not set, and a recycled holder
            // keeps whatever it showed last.
            progressTypes.lastOrNull()?.let {
                holder.valueImageView.setImageDrawable(progressDrawable(it))
                holder.valueCounterView.text = progressValue(item, it)
                holder.valueCounterView.setTextColor(progressColor(holder.itemView.context, it))
            }
        } else if (holder is HeaderViewHolder) {
            // The header's average label is hidden whenever there are no groups.
            holder.averageView.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ROW_TYPE_HEADER -> HeaderViewHolder(
                ViewUtils.inflateView(parent, R.layout.group_header_row_layout)
            )
            ROW_TYPE_FOOTER -> FooterViewHolder(
                ViewUtils.inflateView(parent, R.layout.group_footer_row_layout)
            )
            else -> GroupViewHolder(
                ViewUtils.inflateView(parent, R.layout.group_row_layout)
            )
        }
    }

    private fun progressColor(context: Context, type: EventType): Int {
        // Screen and Pickups share one colour. The when has no else branch, so any new EventType
        // value needs a branch here and in the other two type switches.
        val colorRes = when (type) {
            EventType.Screen, EventType.Pickups -> R.color.screen_progress_color
            EventType.Active -> R.color.activity_progress_color
            EventType.Movement -> R.color.movement_progress_color
            EventType.MovementSteps -> R.color.steps_progress_color
        }
        return ContextCompat.getColor(context, colorRes)
    }

    private fun progressValue(item: GroupEntity, type: EventType): String {
        return when (type) {
            // The three time averages are divided by 60 before they go to the clock formatter.
            // Pickups are printed as a plain number, and steps go through the thousands formatter.
            EventType.Screen -> TimeUtils.formatSecondsAsMinClock(item.screenTimeAverage / 60)
            EventType.Pickups -> item.pickupsAverage.toString()
            EventType.Active -> TimeUtils.formatSecondsAsMinClock(item.activeTimeAverage / 60)
            EventType.Movement -> TimeUtils.formatSecondsAsMinClock(item.movementTimeAverage / 60)
            EventType.MovementSteps -> BalanceUtils.formatThousands(item.movementStepsAverage)
        }
    }

    private fun groupIconEmoji(item: GroupEntity, context: Context): String {
        // Each visibility value selects its own emoji string resource.
        val stringId = when (item.visibility) {
            Visibility.VISIBILITY_TRANSPARENT -> R.string.group_transparent_icon_emoji
            Visibility.VISIBILITY_INCOGNITO -> R.string.group_incognito_icon_emoji
        }
        return context.getString(stringId)
    }

    private fun progressDrawable(type: EventType): Drawable? {
        return when (type) {
            EventType.Screen -> screenDrawable
            EventType.Pickups -> pickupsDrawable
            EventType.Active -> activityDrawable
            EventType.Movement -> movementDrawable
            EventType.MovementSteps -> stepsDrawable
        }
    }

    private fun memberCountText(context: Context, memberCount: Int): String {
        // The same count both prefixes the text and picks the plural form. For example, 1 yields
        // "1 " followed by the singular form from the resource.
        return "$memberCount ${context.resources.getQuantityString(R.plurals.group_number_of_members, memberCount)}"
    }

    /**
     * mutate() gives each icon its own drawable state, so the tint does not change other users of
     * the same resource. Each tint matches the colour progressColor gives its type.
     */
    private fun loadDrawables(context: Context) {
        screenDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_screen)?.mutate()?.apply {
            setTint(ContextCompat.getColor(context, R.color.screen_progress_color))
        }
        pickupsDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_pickups)?.mutate()?.apply {
            setTint(ContextCompat.getColor(context, R.color.screen_progress_color))
        }
        movementDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_movement_shoe)?.mutate()?.apply {
            setTint(ContextCompat.getColor(context, R.color.movement_progress_color))
        }
        activityDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_active_shoe)?.mutate()?.apply {
            setTint(ContextCompat.getColor(context, R.color.activity_progress_color))
        }
        stepsDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_steps)?.mutate()?.apply {
            setTint(ContextCompat.getColor(context, R.color.steps_progress_color))
        }
    }

    companion object {
        /**
         * The values only need to be distinct. getItemViewType and onCreateViewHolder compare
         * against them.
         */
        private const val ROW_TYPE_HEADER = 0
        private const val ROW_TYPE_SEGMENT = 2
        private const val ROW_TYPE_FOOTER = 1
    }

    inner class GroupViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val nameView: TextView = layout.findViewById(R.id.group_name)
        val groupImageView: TextView = layout.findViewById(R.id.group_image)
        val memberCountView: TextView = layout.findViewById(R.id.group_number_of_members)
        val valueImageView: ImageView = layout.findViewById(R.id.member_value_image)
        val valueCounterView: TextView = layout.findViewById(R.id.member_value_counter)
    }

    /**
     * The footer holds the create and join buttons, which are wired to onCreateClickListener and
     * onJoinClickListener in onBindViewHolder.
     */
    inner class FooterViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val createButtonView: TextView = layout.findViewById(R.id.group_create_button)
        val joinButton: Button = layout.findViewById(R.id.group_join_a_group)
    }

    inner class HeaderViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val averageView: TextView = layout.findViewById(R.id.group_average)
    }
}
