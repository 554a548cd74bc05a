/*
 * Shows the tracker sync attempts from DataViewModel in a paged RecyclerView and follows new
 * entries at the bottom while the user is already viewing the end. The scroll position is captured
 * before each new paged list is handed to the adapter.
 */
package com.jalvetix.balance.debug

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.paging.Config
import androidx.paging.toLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.data.DataViewModel
import com.jalvetix.balance.ui.scrollToLast
import kotlinx.android.synthetic.main.activity_tracker_sync_attempt_log_view.sync_attempts_list

class TrackerSyncAttemptLogViewActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracker_sync_attempt_log_view)

        sync_attempts_list.setHasFixedSize(true)
        sync_attempts_list.layoutManager = LinearLayoutManager(this)

        // This manager takes the place of the one assigned above, and the observer reads positions
        // from it.
        val layoutManager = LinearLayoutManager(this)
        val adapter = SyncActivityAdapter()
        sync_attempts_list.layoutManager = layoutManager
        sync_attempts_list.adapter = adapter

        val dataViewModel = ViewModelProvider(this).get(DataViewModel::class.java)
        // Placeholders make itemCount equal the full list size; pages load 500 items each, with up
        // to 40000 kept.
        dataViewModel.btSyncAttemptList.toLiveData(
            Config(
                pageSize = 500,
                prefetchDistance = 2000,
                enablePlaceholders = true,
                maxSize = 40000
            )
        ).observe(this, { pagedList ->
            val lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition()
            val lastItem = lastVisibleItem == adapter.itemCount - 1
            // The position checks above run before this call, so they reflect the list that was
            // shown until now.
            adapter.submitList(pagedList)
            // The list scrolls to the end only if no row was fully visible, such as on first load,
            // or if the last row was fully visible. Otherwise the user's scroll position is kept.
            if (lastVisibleItem == RecyclerView.NO_POSITION || lastItem) {
                sync_attempts_list.scrollToLast()
            }
        })
    }
}
