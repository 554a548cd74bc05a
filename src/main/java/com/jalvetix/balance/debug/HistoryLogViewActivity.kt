/*
 * Shows the result of HistoryViewModel's loadHistory, called with Integer.MAX_VALUE, in a
 * fast-scroll RecyclerView. Each non-null emission replaces the adapter's items, refreshes every
 * row and scrolls to the end, wherever the user had scrolled.
 */
package com.jalvetix.balance.debug

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.l4digital.fastscroll.FastScrollRecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.history2.HistoryViewModel
import com.jalvetix.balance.ui.ViewUtils

class HistoryLogViewActivity : FragmentActivity() {
    private lateinit var adapter: HistoryActivityAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracker_activity_log_view)

        findViewById<FastScrollRecyclerView>(ResourceIds.activityList).setHasFixedSize(true)
        findViewById<FastScrollRecyclerView>(ResourceIds.activityList).setLayoutManager(
            LinearLayoutManager(this)
        )

        // Starts with an empty list so the RecyclerView has an adapter before the first result
        // arrives; the lateinit field is set here, before the observer that uses it is registered.
        adapter = HistoryActivityAdapter(emptyList())

        findViewById<FastScrollRecyclerView>(ResourceIds.activityList).setAdapter(adapter)

        ViewModelProvider(this)[HistoryViewModel::class.java].loadHistory(Integer.MAX_VALUE).observe(this) { result ->
            if (result != null) {
                adapter.setItems(result)
                adapter.notifyDataSetChanged()
                ViewUtils.scrollToLast(findViewById<FastScrollRecyclerView>(ResourceIds.activityList))
            }
        }
    }
}
