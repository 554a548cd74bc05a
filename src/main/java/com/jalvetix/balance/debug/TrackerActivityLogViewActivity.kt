/*
 * Debug screen that lists tracker step log entries from DataViewModel as a paged list in a
 * fast-scroll RecyclerView. A LivePagedListBuilder turns the view model's source into LiveData.
 * Each new PagedList goes to the adapter. The view jumps to the last entry only when it was empty
 * or already scrolled to the bottom.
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
import com.jalvetix.balance.data.BtDailyStepLog
import com.jalvetix.balance.data.DataViewModel
import com.jalvetix.balance.ui.scrollToLast

class TrackerActivityLogViewActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracker_activity_log_view)

        findViewById<FastScrollRecyclerView>(R.id.activity_list).setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        val activityAdapter = ActivityAdapter()

        findViewById<RecyclerView>(R.id.activity_list).apply {
            setLayoutManager(layoutManager)
            adapter = activityAdapter
        }

        // Loads in pages of 500 with placeholders for rows not yet loaded, and keeps at most 4000
        // loaded rows.
        val config = PagedList.Config.Builder()
            .setPageSize(500)
            .setPrefetchDistance(1000)
            .setEnablePlaceholders(true)
            .setMaxSize(4000)
            .build()
        LivePagedListBuilder(
            ViewModelProvider(this)
                .get(DataViewModel::class.java)
                .getBtDailyStepList(), config
        ).build()
            .observe(this, Observer<PagedList<BtDailyStepLog>> { pagedList ->
                // Follow new entries only while the list is shown from its end
                val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
                // Measured before submitList, because itemCount can change once the new list is
                // submitted. For example, with 100 items and position 99 fully visible, the view
                // counts as being at the end.
                val wasAtEnd = lastVisible == activityAdapter.itemCount - 1
                activityAdapter.submitList(pagedList)

                // Position -1 means no item was fully visible, as on the first list, so the view
                // starts at the end.
                if (lastVisible == -1
                    || wasAtEnd
                ) findViewById<FastScrollRecyclerView>(R.id.activity_list).scrollToLast()
            })
    }
}
