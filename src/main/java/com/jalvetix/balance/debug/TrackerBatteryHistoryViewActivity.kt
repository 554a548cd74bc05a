/*
 * Debug screen that shows tracker battery history records as a paged list in a fast-scroll
 * RecyclerView. A LivePagedListBuilder wraps the data source from DataViewModel, and each
 * PagedList it emits is sent to BatteryHistoryAdapter. Each time the list is sent, the view moves
 * to its newest end only when it was empty or already at the bottom, so a user reading older
 * records is not moved.
 */
package com.jalvetix.balance.debug

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.l4digital.fastscroll.FastScrollRecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.data.DataViewModel
import com.jalvetix.balance.fitcare.dao.TrackerBatteryHistoryData
import com.jalvetix.balance.ui.scrollToLast

class TrackerBatteryHistoryViewActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracker_battery_history_log_view)

        findViewById<FastScrollRecyclerView>(R.id.item_list).setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        val activityAdapter = BatteryHistoryAdapter()

        findViewById<RecyclerView>(R.id.item_list).apply {
            setLayoutManager(layoutManager)
            adapter = activityAdapter
        }

        // Pages of 500 with placeholders enabled, and at most 4000 records held in memory.
        val config = PagedList.Config.Builder()
            .setPageSize(500)
            .setPrefetchDistance(1000)
            .setEnablePlaceholders(true)
            .setMaxSize(4000)
            .build()
        // The type arguments are written out: Int keys and TrackerBatteryHistoryData items.
        LivePagedListBuilder<Int, TrackerBatteryHistoryData>(
            ViewModelProvider(this)
                .get(DataViewModel::class.java)
                .getTrackerBatteryHistory(), config
        ).build()
            .observe(this, Observer<PagedList<TrackerBatteryHistoryData>> { pagedList ->
                // Follow new entries only while the list is shown from its end
                val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
                // Checked before the new list is submitted, while itemCount still reflects the
                // list the user was looking at.
                val wasAtEnd = lastVisible == activityAdapter.itemCount - 1
                activityAdapter.submitList(pagedList)

                // A result of -1 means nothing was fully visible, for example before the first
                // data arrives, and this also leads to a scroll to the end.
                if (lastVisible == -1
                    || wasAtEnd
                ) findViewById<FastScrollRecyclerView>(R.id.item_list).scrollToLast()
            })
    }
}
