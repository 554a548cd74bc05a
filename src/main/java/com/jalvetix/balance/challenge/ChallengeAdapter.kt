/*
 * Shows challenge rows followed by one trailing footer row in a RecyclerView. getItemCount
 * reserves a slot past the items, getItemViewType marks that slot as a footer (type 0, or type 1
 * for the empty-list layout) and every earlier slot as a challenge (type 2), and
 * onCreateViewHolder inflates the matching layout. Click listeners are read only when a row is
 * bound, so they should be set before rows appear. setItems only swaps the list reference and
 * calls no notify method, so the view redraws only when notified separately.
 */
package com.jalvetix.balance.challenge

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.jalvetix.balance.R
import com.jalvetix.balance.challenge.entity.ChallengeEntity
import com.jalvetix.balance.challenge.entity.isDone
import com.jalvetix.balance.challenge.entity.isGoalReached
import com.jalvetix.balance.challenge.entity.timeLeftHours
import com.jalvetix.balance.challenge.entity.timeLeftMinutes
import com.jalvetix.balance.ui.asHoursString
import com.jalvetix.balance.ui.asMinutesString
import com.jalvetix.balance.ui.inflateView
import com.jalvetix.balance.ui.onViewClick

class ChallengeAdapter(var items: List<ChallengeEntity>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null means bound rows get no click handler attached.
     */
    private var onItemClickListener: ((ChallengeEntity) -> Unit)? = null
    private var onFooterClickListener: (() -> Unit)? = null

    fun setOnFooterClickListener(listener: (() -> Unit)?) {
        onFooterClickListener = listener
    }

    fun setOnItemClickListener(listener: ((ChallengeEntity) -> Unit)?) {
        onItemClickListener = listener
    }

    // The setter in the form the challenge tab calls it
    @JvmName("replaceItems")
    fun setItems(items: List<ChallengeEntity>) {
        // The property already generates a JVM setItems with this signature, which is why the
        // annotation renames this one.
        this.items = items
    }

    /**
     * With an empty list the count is 1, so the footer (empty layout) is the only row.
     */
    override fun getItemCount(): Int = items.size + 1 // +1 to account for Footer view

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FooterViewHolder -> {
                // The listener is captured at bind time; a listener set later reaches this footer
                // only after it is rebound.
                onFooterClickListener?.let { listener ->
                    holder.itemView.onViewClick { listener() }
                }
            }
            is ChallengeViewHolder -> {
                // Type 2 holders only exist for positions below items.size, so this index is
                // always in range.
                val challenge = items[position]
                val context = holder.itemView.context
                onItemClickListener?.let { listener ->
                    holder.itemView.onViewClick { listener(challenge) }
                }
                with(challenge) {
                    with(holder) {
                        iconView.setImageDrawable(
                            ChallengeViewModel.getCategoryIcon(
                                context,
                                category
                            )
                        )
                        val color = ChallengeViewModel.getCategoryColor(category)
                        container.backgroundTintList =
                            ContextCompat.getColorStateList(context, color)
                        nameView.text = name
                        // INVISIBLE keeps the view's space, so the row layout does not shift when
                        // the goal is reached.
                        doneView.visibility = if (isGoalReached) View.VISIBLE else View.INVISIBLE
                        valueView.text =
                            ChallengeViewModel.getItemProgressText(context, challenge)
                        progressView.max = goal
                        // Floor of one percent of goal, never below 1: goal 250 gives 2, goal 50
                        // gives 0 by integer division, raised to 1.
                        val minProgress = Math.max(goal / 100, 1)
                        // A value under the floor, including 0, still draws the floor, so some
                        // progress is always visible; e.g. goal 250, value 0 shows 2.
                        progressView.progress = value.takeIf { it >= minProgress } ?: minProgress
                        timeLeftView.setTextColor(ContextCompat.getColor(context, color))
                        timeLeftView.text = formatValue(context, challenge)
                    }
                }

            }
        }
    }

    /**
     * A done challenge shows "0"; otherwise under 24 remaining hours shows minutes, else hours;
     * e.g. 30 hours left gives asHoursString(30).
     */
    private fun formatValue(context: Context, challenge: ChallengeEntity): CharSequence {
        return if (challenge.isDone) {
            "0"
        } else {
            val timeLeft = challenge.timeLeftHours
            if (timeLeft < 24) {
                context.asMinutesString(challenge.timeLeftMinutes.toInt())
            } else {
                context.asHoursString(timeLeft.toInt())
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // viewType values come from getItemViewType: 0 and 1 are footer layouts, anything else a
        // challenge row.
        return when (viewType) {
            0 -> FooterViewHolder(
                parent.inflateView(R.layout.challenge_footer_column_layout)
            )
            1 -> FooterViewHolder(
                parent.inflateView(R.layout.challenge_footer_column_empty_layout)
            )
            else -> ChallengeViewHolder(
                parent.inflateView(R.layout.challenge_column_layout)
            )
        }
    }

    override fun getItemViewType(position: Int): Int =
        if (position == items.size) {
            // An empty list gets the separate empty-state footer layout.
            if (items.isEmpty()) 1 else 0
        } else {
            2
        }

    /**
     * Looks up each child view once, so binding only sets values.
     */
    inner class ChallengeViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val container: View = layout.findViewById(R.id.challenge_container)
        val nameView: TextView = layout.findViewById(R.id.challenge_name)
        val iconView: ImageView = layout.findViewById(R.id.category_type_image)
        val doneView: TextView = layout.findViewById(R.id.challenge_done)
        val valueView: TextView = layout.findViewById(R.id.challenge_value)
        val progressView: LinearProgressIndicator = layout.findViewById(R.id.challenge_progress)
        val timeLeftView: TextView = layout.findViewById(R.id.challenge_time_left)
    }

    inner class FooterViewHolder(layout: View) : RecyclerView.ViewHolder(layout)
}
