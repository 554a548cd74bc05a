/*
 * Shows a header row followed by one row per member, with the member's nick, hours per day and
 * increase/decrease buttons. Position 0 is always the header (view type 1), and every later
 * position maps to members[position - 1] (view type 0). The editable flag is read at bind time:
 * only then are the caller's callbacks attached and the buttons enabled. setMembers replaces the
 * list and rebinds every row, which is also how a change to editable reaches rows already on
 * screen.
 */
package com.jalvetix.balance.device

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.device.entity.MemberEntity
import com.jalvetix.balance.ui.animateUnderConstruction
import com.jalvetix.balance.ui.inflateView
import com.jalvetix.balance.ui.onViewClick
import java.util.concurrent.TimeUnit

class HcMemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each callback receives the member the row showed when it was bound; a null callback means no
     * handler is attached on the next bind.
     */
    private var itemClickListener: ((member: MemberEntity) -> Unit)? = null
    private var increaseListener: ((member: MemberEntity) -> Unit)? = null
    private var decreaseListener: ((member: MemberEntity) -> Unit)? = null
    /**
     * Starts empty, so until setMembers is called the list shows only the header (item count 1).
     */
    private var members: List<MemberEntity> = emptyList()
    /**
     * Changing this alone does not redraw anything; rows pick it up only when they are rebound.
     */
    var editable: Boolean = false

    fun setItemClickListener(listener: ((member: MemberEntity) -> Unit)?) {
        this.itemClickListener = listener
    }

    fun setDecreaseListener(listener: ((member: MemberEntity) -> Unit)?) {
        this.decreaseListener = listener
    }

    fun setIncreaseListener(listener: ((member: MemberEntity) -> Unit)?) {
        this.increaseListener = listener
    }

    inner class HeaderViewHolder(layout: View) : RecyclerView.ViewHolder(layout)

    inner class MemberViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val nameView = itemView.findViewById(R.id.hc_member_name) as TextView
        val increaseButton = itemView.findViewById(R.id.increase_button) as TextView
        val decreaseButton = itemView.findViewById(R.id.decrease_button) as TextView
        val hoursView = itemView.findViewById(R.id.device_member_hours_per_day) as TextView
    }

    // One extra row for the header at position 0
    override fun getItemCount() = members.size + 1

    /**
     * Type 1 is the header and 0 is a member row; onCreateViewHolder relies on the same numbers.
     */
    override fun getItemViewType(position: Int) = if (position == 0) 1 else 0


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position > 0) {
            holder as MemberViewHolder
            // Offset by one for the header: position 1 shows members[0].
            val member = members[position - 1]
            holder.itemView.setOnClickListener(null)
            if (editable) {
                // Listeners are set only when editable; the row click handler is cleared on every
                // bind, so a recycled row does not keep a handler from an earlier editable bind.
                itemClickListener?.let { listener ->
                    holder.itemView.onViewClick {
                        listener(member)
                    }
                }
                increaseListener?.let { listener ->
                    holder.increaseButton.onViewClick {
                        listener(member)
                    }
                }
                decreaseListener?.let { listener ->
                    holder.decreaseButton.onViewClick {
                        listener(member)
                    }
                }
                holder.increaseButton.isEnabled = true
                holder.decreaseButton.isEnabled = true
            } else {
                // Button handlers from an earlier editable bind are not removed here; only
                // isEnabled changes.
                holder.increaseButton.isEnabled = false
                holder.decreaseButton.isEnabled = false
            }

            holder.nameView.text = member.nick
            // Stored seconds are shown as whole hours, truncated: 5400 seconds shows "1".
            holder.hoursView.text = TimeUnit.SECONDS.toHours(member.secondsPerDay.toLong()).toString()
            holder.increaseButton.animateUnderConstruction()
            holder.decreaseButton.animateUnderConstruction()
            holder.hoursView.animateUnderConstruction()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 1 gets a member row, which matches the 0 from getItemViewType.
        if (viewType != 1) {
            return MemberViewHolder(
                parent.inflateView(
                    R.layout.hc_member_row_layout
                )
            )
        }
        return HeaderViewHolder(parent.inflateView(R.layout.hc_member_header_row_layout))
    }

    fun setMembers(members: List<MemberEntity>) {
        this.members = members
        // Rebinds every row, so a new editable value is applied at the same time.
        notifyDataSetChanged()
    }
}

// The form HcSettingsFragment sets it in
fun HcMemberAdapter.setEditable(editable: Boolean) {
    // Same as assigning the property directly; it takes effect only on the next bind.
    this.editable = editable
}
