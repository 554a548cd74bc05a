/*
 * Lists LogItemViewModel screen events through an EventLogAdapter in a paged fast-scroll
 * RecyclerView. The layout manager and adapter are kept in fields so the LiveData observer can
 * read the last visible position and the item count before each new paged list is submitted.
 */
package com.jalvetix.balance.debug

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.paging.Config
import androidx.paging.toLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import com.l4digital.fastscroll.FastScrollRecyclerView
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.data.LogItemViewModel
import com.jalvetix.balance.ui.ViewUtils

class ScreenEventViewActivity : FragmentActivity() {
    private lateinit var manager: LinearLayoutManager

    private lateinit var adapter: EventLogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screeneventview)

        findViewById<FastScrollRecyclerView>(ResourceIds.logitemList).setHasFixedSize(true)

        manager = LinearLayoutManager(this)

        findViewById<FastScrollRecyclerView>(ResourceIds.logitemList).setLayoutManager(
            manager
        )

        adapter = EventLogAdapter()

        findViewById<FastScrollRecyclerView>(ResourceIds.logitemList).setAdapter(adapter)

        // Pages hold 500 items, with a prefetch distance of 1000, placeholders on, and at most
        // 4,000 items held.
        ViewModelProvider(this)[LogItemViewModel::class.java].screenEventList.toLiveData(
            Config(500, 1000, true,
            maxSize = 4_000)
        ).observe(
            this
        ) { pagedList ->
            val atLast = manager.findLastCompletelyVisibleItemPosition()
            val isLast = atLast == adapter.itemCount - 1
            // The scroll runs in submitList's commit callback, after the new list is applied,
            // using the position captured beforehand; for example, 50 rows with row 49 fully
            // visible keeps following new entries.
            adapter.submitList(pagedList, Runnable {
                // Follow new entries only while the end of the list was in view (or nothing was shown yet)
                if (atLast != -1 && !isLast) return@Runnable
                ViewUtils.scrollToLast(findViewById<FastScrollRecyclerView>(ResourceIds.logitemList))
            })
        }
    }
}
