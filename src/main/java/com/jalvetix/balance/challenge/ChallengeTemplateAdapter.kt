/*
 * Shows challenge templates in a RecyclerView followed by exactly one footer row. getItemViewType
 * decides the row kind from the position: the row at items.size is the footer, type 0 when there
 * are templates and 1 when the list is empty, and every earlier row is type 2. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills template rows and attaches whichever
 * click listener is set at bind time. The list and both listeners are mutable properties that can
 * be replaced through the setter methods.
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
import com.jalvetix.balance.ui.inflateView
import com.jalvetix.balance.ui.onViewThrottledClick
import timber.log.Timber

class ChallengeTemplateAdapter(items: List<ChallengeEntity>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items = items
    var itemClickListener: ((data: ChallengeEntity) -> Unit)? = null
    var footerClickListener: (() -> Unit)? = null

    // The setters in the form the challenge tab calls them
    @JvmName("replaceItems")
    fun setItems(items: List<ChallengeEntity>) {
        this.items = items
    }

    @JvmName("replaceItemClickListener")
    fun setItemClickListener(listener: ((data: ChallengeEntity) -> Unit)?) {
        itemClickListener = listener
    }

    @JvmName("replaceFooterClickListener")
    fun setFooterClickListener(listener: (() -> Unit)?) {
        footerClickListener = listener
    }

    // Size of the dataset plus one footer row
    override fun getItemCount() = items.size + 1

    /**
     * With 3 items, positions 0 to 2 are type 2 and position 3 is type 0; with none, position 0 is
     * type 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == items.size) {
            if (items.isEmpty()) {
                1
            } else {
                0
            }
        } else {
            2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A listener set after a row is bound only takes effect when that row is bound again.
        if (holder is FooterViewHolder) {
            footerClickListener?.let { click ->
                holder.itemView.onViewThrottledClick { click() }
            }
        } else if (holder is TemplateViewHolder) {
            // Safe to index because only positions below items.size produce a TemplateViewHolder.
            val item = items[position]
            Timber.d("challenge item = %s", item)

            val context = holder.itemView.context

            itemClickListener?.let { itemClick ->
                holder.itemView.onViewThrottledClick { itemClick(item) }
            }

            holder.categoryImage.setImageDrawable(ChallengeViewModel.getCategoryIcon(context, item.category))
            // Templates with an empty name fall back to text built from the item by
            // ChallengeViewModel.getItemText.
            holder.nameText.text = if (item.name.isNotEmpty()) {
                item.name
            } else {
                ChallengeViewModel.getItemText(context, item)
            }

            val color = ChallengeViewModel.getCategoryColor(item.category)
            val backgroundTint = ContextCompat.getColorStateList(holder.itemView.context, color)
            holder.container.backgroundTintList = backgroundTint

            Timber.d("item type = %s", item.type)
        }
    }

    // Provide a reference to the views for each template item
    inner class TemplateViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        /**
         * These ids must exist in challenge_template_column_layout; the properties are non-null,
         * so a missing view fails when the holder is created.
         */
        val container: View = layout.findViewById(R.id.template_container)
        val categoryImage: ImageView = layout.findViewById(R.id.category_type_image)
        val nameText: TextView = layout.findViewById(R.id.challenge_name)
    }

    inner class FooterViewHolder(layout: View) : RecyclerView.ViewHolder(layout)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        /**
         * Any type other than 0 or 1 gets the template row layout.
         */
        return when (viewType) {
            0 -> {
                FooterViewHolder(parent.inflateView(R.layout.challenge_template_footer_column_layout))
            }
            1 -> {
                FooterViewHolder(parent.inflateView(R.layout.challenge_template_footer_column_empty_layout))
            }
            else -> {
                // create a new view
                TemplateViewHolder(parent.inflateView(R.layout.challenge_template_column_layout))
            }

        }
    }

}
