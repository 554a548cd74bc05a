/*
 * A RecyclerView adapter that draws one row per group member, with the member's name, an avatar, a
 * "me" label and activity counters. In single-type mode a row shows one counter for selectedType.
 * In the other mode it fills five counters, one per EventType in declaration order. Type icons are
 * tinted once when the adapter is attached, and avatars load through Picasso into a Target stored
 * in the image view's tag. Changing selectedType or counter visibility rebinds the rows. Assigning
 * members does not notify the RecyclerView.
 */
package com.jalvetix.balance.social

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.social.group.GroupMemberEntity
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.formatSecondsAsMinClock
import com.jalvetix.balance.ui.inflateView
import com.jalvetix.balance.util.EventType
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import timber.log.Timber

/**
 * currentUserId is compared with each member's id to decide whether that row gets the "me" label.
 */
class MemberListItem(
        private val currentUserId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read only when a MemberViewHolder is built, and the setter sends no notify. Holders created
     * before a change keep the counter list they were built with.
     */
    var singleTypeMode: Boolean = true
    var selectedType: EventType = EventType.Screen
        set(value) {
            field = value
            // Rebinds every row so the counters and the type icon follow the new type.
            notifyItemRangeChanged(0, itemCount)
        }

    @ColorInt
    private fun getColorForType(context: Context, type: EventType) = ContextCompat.getColor(
            context,
            when (type) {
                EventType.Screen -> R.color.screen_progress_color
                EventType.Movement -> R.color.movement_progress_color
                EventType.Active -> R.color.activity_progress_color
                EventType.MovementSteps -> R.color.steps_progress_color
                // Pickups reuses the screen colour, which matches the tint of its icon in
                // loadIcons.
                EventType.Pickups -> R.color.screen_progress_color
            }
    )

    private fun formatValue(member: GroupMemberEntity, type: EventType): String {
        return when (type) {
            // The three time fields are divided by 60 before formatting. For example, a stored
            // 7200 is passed on as 120.
            EventType.Screen -> formatSecondsAsMinClock(member.screenTime / 60)
            EventType.Movement -> formatSecondsAsMinClock(member.movementTime / 60)
            EventType.Active -> formatSecondsAsMinClock(member.activeTime / 60)
            EventType.MovementSteps -> BalanceUtils.formatThousands(member.movementSteps)
            EventType.Pickups -> member.pickups.toString()
        }
    }

    /**
     * Tinted type icons. Each stays null until loadIcons runs on attach, or if its drawable cannot
     * be loaded, and a null icon leaves the type image empty.
     */
    private var pickupsIcon: Drawable? = null
    private var screenIcon: Drawable? = null
    private var movementIcon: Drawable? = null
    private var activeShoeIcon: Drawable? = null
    private var stepsIcon: Drawable? = null

    private fun getTypeIcon(type: EventType): Drawable? =
            when (type) {
                EventType.Screen -> screenIcon
                EventType.Movement -> movementIcon
                EventType.Active -> activeShoeIcon
                EventType.MovementSteps -> stepsIcon
                EventType.Pickups -> pickupsIcon
            }

    /**
     * getItemCount and onBindViewHolder read this list directly. Replacing it does not notify the
     * RecyclerView, so the caller must do so.
     */
    var members: List<GroupMemberEntity> = listOf()

    // The forms the day view calls: one counter in portrait, all five otherwise
    var isPortrait: Boolean
        get() = singleTypeMode
        set(value) { singleTypeMode = value }
    /**
     * JvmName is needed because the public members property already generates a JVM setMembers
     * with the same signature. Kotlin callers use setMembers, and Java sees updateMembers.
     */
    @JvmName("updateMembers") fun setMembers(members: List<GroupMemberEntity>) { this.members = members }
    fun setEventType(type: EventType) { selectedType = type }
    /**
     * Passes its argument straight through, so true shows the counters and the type icon.
     */
    fun setTransparent(transparent: Boolean) = setCountersVisible(transparent)

    inner class MemberViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {

        private val nameView: TextView = layout.findViewById(R.id.member_name)
        private val meView: TextView = layout.findViewById(R.id.me_member)
        private val stateView: TextView = layout.findViewById(R.id.member_state)
        private val avatarText: TextView = layout.findViewById(R.id.member_avatar_text)
        private val avatarImage: ImageView = layout.findViewById(R.id.member_avatar_image)

        // Sized once from singleTypeMode when the holder is created: one view in single-type mode,
        // five otherwise. onBindViewHolder indexes this list by each type's position in the list
        // of shown types.
        private val counterViews: List<TextView> =
                if (singleTypeMode)
                    listOf(layout.findViewById(R.id.type1_value_counter))
                else
                    listOf(
                            layout.findViewById(R.id.type1_value_counter),
                            layout.findViewById(R.id.type2_value_counter),
                            layout.findViewById(R.id.type3_value_counter),
                            layout.findViewById(R.id.type4_value_counter),
                            layout.findViewById(R.id.type5_value_counter)
                    )
        // Declared nullable and used only through ?., so a layout without this view binds without
        // an icon.
        private val typeImage: ImageView? = layout.findViewById(R.id.type1_value_image)

        fun getMeLabel(): TextView {
            return meView
        }

        fun getAvatarImage(): ImageView {
            return avatarImage
        }

        fun getAvatarText(): TextView {
            return avatarText
        }

        fun getNameView(): TextView {
            return nameView
        }

        fun getStateView(): TextView {
            return stateView
        }

        fun getCounterViews(): List<TextView> {
            return counterViews
        }

        fun getTypeImage(): ImageView? {
            return typeImage
        }

    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        val ctx = recyclerView.context
        // Icons are built from the RecyclerView's context. Until this runs, getTypeIcon returns
        // null.
        loadIcons(ctx)
    }

    private fun loadIcons(ctx: Context) {
        // mutate() gives each icon its own state, so the tint does not reach other users of the
        // same drawable resource.
        screenIcon = AppCompatResources.getDrawable(ctx, R.drawable.ic_screen)
                ?.mutate()
                ?.apply { setTint(ContextCompat.getColor(ctx, R.color.screen_progress_color)) }
        pickupsIcon = AppCompatResources.getDrawable(ctx, R.drawable.ic_pickups)
                ?.mutate()
                ?.apply { setTint(ContextCompat.getColor(ctx, R.color.screen_progress_color)) }
        movementIcon = AppCompatResources.getDrawable(ctx, R.drawable.ic_movement_shoe)
                ?.mutate()
                ?.apply { setTint(ContextCompat.getColor(ctx, R.color.movement_progress_color)) }
        activeShoeIcon = AppCompatResources.getDrawable(ctx, R.drawable.ic_active_shoe)
                ?.mutate()
                ?.apply { setTint(ContextCompat.getColor(ctx, R.color.activity_progress_color)) }
        stepsIcon = AppCompatResources.getDrawable(ctx, R.drawable.ic_steps)
                ?.mutate()
                ?.apply { setTint(ContextCompat.getColor(ctx, R.color.steps_progress_color)) }
    }

    /**
     * Every row uses the same layout, and viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = parent.inflateView(R.layout.group_member_row_layout)
        return MemberViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return members.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Only MemberViewHolder rows are bound, and any other holder is left untouched.
        if (holder !is MemberViewHolder) {
            return
        }

        val member = members[position]
        Timber.d("member at %s = %s", position, member.name)

        holder.getNameView().text = member.name

        if (member.profileImageUrl.isNullOrEmpty()) {
            holder.getAvatarImage().visibility = View.INVISIBLE
            holder.getAvatarText().visibility = View.VISIBLE
            // With no image URL, the first character of the name is shown instead.
            // offsetByCodePoints keeps a surrogate pair whole, so a name that starts with an emoji
            // shows that entire emoji.
            holder.getAvatarText().text = member.name.substring(0, member.name.offsetByCodePoints(0, 1))
        } else {
            holder.getAvatarImage().visibility = View.VISIBLE
            holder.getAvatarText().visibility = View.INVISIBLE
            // Clears the previous bitmap so that a recycled row does not show another member's
            // avatar while the new one loads.
            holder.getAvatarImage().setImageDrawable(null)

            val target = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    // The row may have been rebound to another member since this load started.
                    if (holder.getAvatarImage().tag !== this) return
                    val roundedDrawable = RoundedBitmapDrawableFactory.create(holder.itemView.resources, bitmap)
                    // Sets the corner radius to the bitmap's full intrinsic height so the corners
                    // are fully rounded.
                    roundedDrawable.cornerRadius = roundedDrawable.intrinsicHeight.toFloat()
                    holder.getAvatarImage().setImageDrawable(roundedDrawable)
                }

                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
                    Timber.d("onBitmapLoaded, e = %s", e?.message)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    Timber.d("onPrepareLoad, %s drawable = %s", position, placeHolderDrawable)
                }
            }

            // The tag marks this Target as the current load, which onBitmapLoaded checks. It also
            // keeps a strong reference, because Picasso holds targets only weakly.
            holder.getAvatarImage().tag = target
            Picasso.get()
                    .load("${member.profileImageUrl}=s40")
                    .into(target)
        }

        // Set on every bind, including to empty, so a recycled row never keeps another member's
        // label.
        holder.getMeLabel().text = if (member.id == currentUserId)
            holder.itemView.context.getString(R.string.group_member_is_me) else ""

        // A sleeping member shows only the state text. The counters and icon are hidden whatever
        // countersVisible says.
        if (member.isSleeping) {
            holder.getStateView().visibility = View.VISIBLE
            holder.getTypeImage()?.visibility = View.INVISIBLE
            holder.getCounterViews().forEach {
                it.visibility = View.INVISIBLE
            }
        } else {
            holder.getStateView().visibility = View.INVISIBLE
            // The icon always follows selectedType, even when all five counters are shown.
            holder.getTypeImage()?.setImageDrawable(getTypeIcon(selectedType))
            // one counter per shown type, in the order of the types
            (if (singleTypeMode) listOf(selectedType) else enumValues<EventType>().toList()).forEachIndexed { i, type ->
                val tv = holder.getCounterViews()[i]
                // Index i maps each shown type to a counter view. In single-type mode i is always
                // 0; otherwise the third EventType, for example, goes to the third view.
                tv.text = formatValue(member, type)
                tv.setTextColor(getColorForType(holder.itemView.context, type))
            }
            // countersVisible applies to the icon and all counter views of every non-sleeping row
            // alike.
            val visible = countersVisible

            holder.getTypeImage()?.visibility = if (!visible) View.INVISIBLE else View.VISIBLE
            holder.getCounterViews().forEach {
                it.visibility = if (!visible) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    /**
     * Defaults to false, so rows bind with counters hidden until setCountersVisible(true) is
     * called.
     */
    private var countersVisible: Boolean = false

    fun setCountersVisible(visible: Boolean) {
        countersVisible = visible
        // The flag affects every row, so the whole list is rebound.
        notifyDataSetChanged()
    }

}
