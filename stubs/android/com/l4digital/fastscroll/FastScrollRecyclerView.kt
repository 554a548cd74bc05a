// Stand-in for com.l4digital.fastscroll (no registry serves it): own code, written from the debug
// lists that use it. A RecyclerView, inflated from layouts, with a FastScroller on its right edge.
package com.l4digital.fastscroll

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class FastScrollRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    init {
        FastScroller(this)
    }
}
