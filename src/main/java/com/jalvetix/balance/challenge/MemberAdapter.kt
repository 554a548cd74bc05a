/*
 * This RecyclerView adapter draws one row per challenge member. Each row shows the nickname, an
 * avatar (a network image or the first character of the nick), a badge for the current user, and
 * the member's value formatted and tinted for the selected category. Changing category or
 * showValueImages redraws the rows. Assigning members sends no change notification of its own.
 * Avatar loads go through Picasso with a per-holder Target, and that Target is cancelled whenever
 * the holder is rebound.
 */
package com.jalvetix.balance.challenge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.challenge.entity.ChallengeMemberEntity
import com.jalvetix.balance.ui.formatSecondsAsMinClock
import com.jalvetix.balance.ui.formatThousands
import com.jalvetix.balance.ui.inflateView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import timber.log.Timber

class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigned without any notify call. getItemCount and onBindViewHolder read this list directly.
     */
    var members: List<ChallengeMemberEntity> = emptyList()
    var category: ChallengeType = ChallengeType.ScreenTime
        set(value) {
            field = value
            // Rebinds every current row, so each value is reformatted and recoloured for the new
            // category.
            notifyItemRangeChanged(0, itemCount)
        }

    var showValueImages = false
        set(value) {
            field = value
            // notifyDataSetChanged rebinds all rows, which applies the new visibility to every
            // value icon and text.
            notifyDataSetChanged()
        }

    // The setters in the form the details screen calls them
    @JvmName("replaceMembers")
    fun setMembers(members: List<ChallengeMemberEntity>) {
        // Assigns through the property. The JvmName keeps this method's JVM signature from
        // clashing with the property's own generated setter.
        this.members = members
    }

    @JvmName("replaceCategory")
    fun setCategory(category: ChallengeType) {
        // Going through the property setter means the row refresh still happens.
        this.category = category
    }

    @JvmName("replaceShowValueImages")
    fun setShowValueImages(show: Boolean) {
        // Going through the property setter means the full refresh still happens.
        showValueImages = show
    }

    inner class MemberViewHolder(
        layout: View
    ) : RecyclerView.ViewHolder(layout) {
        val nameText: TextView = itemView.findViewById(R.id.member_name)
        val meBadge: TextView = itemView.findViewById(R.id.me_member)
        val avatarImage: ImageView = itemView.findViewById(R.id.member_avatar_image)
        val avatarText: TextView = itemView.findViewById(R.id.member_avatar_text)
        /**
         * Nullable because findViewById returns null when the row layout has no such view. Every
         * use goes through a safe call.
         */
        val valueImage: ImageView? = itemView.findViewById(R.id.type1_value_image)
        val valueText: TextView = itemView.findViewById(R.id.type1_value_counter)
        /**
         * The Target of the avatar load currently in flight for this row. It is used to cancel
         * that load when the row is reused.
         */
        var avatarTarget: Target? = null
    }

    /**
     * The when has no else branch, so any new ChallengeType value needs a case here before this
     * compiles. The three time categories divide value by 60 before formatting. For example, 3600
     * is passed on as 60.
     */
    private fun formatValue(member: ChallengeMemberEntity, category: ChallengeType): String =
        when (category) {
            ChallengeType.ScreenTime -> formatSecondsAsMinClock(member.value / 60)
            ChallengeType.Pickups -> member.value.toString()
            ChallengeType.ActiveTime -> formatSecondsAsMinClock(member.value / 60)
            ChallengeType.MovementTime -> formatSecondsAsMinClock(member.value / 60)
            ChallengeType.Steps -> member.value.formatThousands()
        }

    /**
     * Runs when the adapter is attached, using the RecyclerView's context. It mutates and tints
     * five category icons, one colour per category.
     */
    private fun tintIcons(context: Context) {
        AppCompatResources.getDrawable(context, R.drawable.ic_screen)
            ?.mutate()
            ?.apply {
                setTint(
                    ContextCompat.getColor(
                        context,
                        R.color.screen_progress_color
                    )
                )
            }
        AppCompatResources.getDrawable(context, R.drawable.ic_pickups)
            ?.mutate()
            ?.apply {
                setTint(
                    ContextCompat.getColor(
                        context,
                        R.color.screen_progress_color
                    )
                )
            }
        AppCompatResources.getDrawable(context, R.drawable.ic_movement_shoe)
            ?.mutate()
            ?.apply {
                setTint(
                    ContextCompat.getColor(
                        context,
                        R.color.movement_progress_color
                    )
                )
            }
        AppCompatResources.getDrawable(context, R.drawable.ic_active_shoe)
            ?.mutate()
            ?.apply {
                setTint(
                    ContextCompat.getColor(
                        context,
                        R.color.activity_progress_color
                    )
                )
            }
        AppCompatResources.getDrawable(context, R.drawable.ic_steps)
            ?.mutate()
            ?.apply {
                setTint(
                    ContextCompat.getColor(
                        context,
                        R.color.steps_progress_color
                    )
                )
            }
    }

    override fun getItemCount(): Int = members.count()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        tintIcons(recyclerView.context)
    }

    /**
     * There is only one view type, so every holder created here is a MemberViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MemberViewHolder(parent.inflateView(R.layout.challenge_member_row_layout))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This check only narrows the generic holder type. Given onCreateViewHolder, it does not
        // filter anything.
        if (holder !is MemberViewHolder) return

        // position comes from the RecyclerView and stays below itemCount, which is the size of
        // this same list.
        val member = members[position]

        holder.itemView.apply {
            Timber.d("member at %s = %s", position, member.nick)
            holder.nameText.text = member.nick
            // Cancelling the previous load stops an older member's avatar from landing in a
            // recycled row.
            holder.avatarTarget?.let { Picasso.get().cancelRequest(it) }
            holder.avatarTarget = null

            // A null or empty URL falls back to the text avatar, and the image view is hidden.
            if (member.profileUrl.isNullOrEmpty()) {
                holder.avatarImage.visibility = View.INVISIBLE
                holder.avatarText.apply {
                    visibility = View.VISIBLE
                    // Takes the first code point rather than the first char so a surrogate pair
                    // such as an emoji is not split; an empty nick leaves the text empty.
                    text = if (member.nick.isEmpty()) "" else member.nick.substring(
                        0,
                        member.nick.offsetByCodePoints(0, 1)
                    )
                }
            } else {
                holder.avatarImage.visibility = View.VISIBLE
                holder.avatarText.visibility = View.INVISIBLE
                // Cleared so a reused row does not show the previous member's picture while the
                // new one loads. On failure it simply stays empty.
                holder.avatarImage.setImageDrawable(null)

                // Picasso holds Target instances weakly, so the holder keeps a strong reference
                // to this object until the load completes.
                val avatar = object : Target {
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        Timber.d(
                            "onPrepareLoad, %s drawable = %s",
                            position,
                            placeHolderDrawable
                        )
                    }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        Timber.d("onBitmapLoaded, e = %s", e?.message)
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        // The previous request of a recycled holder is cancelled on rebind, so
                        // this bitmap belongs to the current member.
                        holder.avatarImage.setImageDrawable(
                            RoundedBitmapDrawableFactory.create(
                                holder.itemView.resources,
                                bitmap
                            ).apply {
                                // A radius equal to the full height is at least half of any side,
                                // so a square bitmap is drawn as a circle.
                                cornerRadius = intrinsicHeight.toFloat()
                            }
                        )
                    }
                }

                holder.avatarTarget = avatar
                // The suffix is appended to the stored URL as is, and the result goes into the
                // strongly held target.
                Picasso.get().load(member.profileUrl + "=s40").into(avatar)
            }

            // Other members get an empty string, so a reused row loses any badge it had before.
            holder.meBadge.text =
                if (member.isMe) context.getString(R.string.group_member_is_me) else ""

            // update category icon and colors
            val resColor = ChallengeViewModel.getCategoryColor(category)
            // The icon is mutated before tinting so the tint stays on this row's copy and does not
            // reach the shared drawable state.
            val color = ContextCompat.getColor(context, resColor)

            val img = ChallengeViewModel.getCategoryIcon(context, category)?.mutate()?.apply {
                setTint(color)
            }

            holder.valueImage?.setImageDrawable(img)

            holder.valueText.apply {
                text = formatValue(member, category)
                setTextColor(color)
            }

            // The icon and value are hidden or shown together. INVISIBLE keeps the row's layout
            // unchanged when they are hidden.
            val visibility = if (showValueImages) View.VISIBLE else View.INVISIBLE
            holder.valueImage?.visibility = visibility
            holder.valueText.visibility = visibility
        }
    }
}
