/*
 * Lists the DataViewModel activity entries through a PhysioLogAdapter in a fast-scroll
 * RecyclerView that is fed by paged LiveData. Each new paged list goes to the adapter, and the
 * view jumps to the last row only when the user was already at the end.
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
import com.jalvetix.balance.data.DataViewModel
import com.jalvetix.balance.ui.ViewUtils

class ActivityLogViewActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activityview)

        findViewById<FastScrollRecyclerView>(ResourceIds.activityList).setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this)

        val adapter = PhysioLogAdapter()

        with(findViewById<FastScrollRecyclerView>(ResourceIds.activityList)) {
            setLayoutManager(layoutManager)
            setAdapter(adapter)
        }

        // Pages hold 500 items, with a prefetch distance of 1000 and placeholders on; maxSize must
        // be at least 500 + 2 × 1000 = 2500, so 4,000 passes.
        ViewModelProvider(this)[DataViewModel::class.java].activityList.toLiveData(Config(500, 1000,
            true, maxSize = 4_000)).observe(
            this
        ) { pagedList ->
            val atLast = layoutManager.findLastCompletelyVisibleItemPosition()
            // Both values are read before submitList changes itemCount: with 20 rows and row 19
            // fully visible, isLast is true.
            val isLast = atLast == adapter.itemCount - 1
            adapter.submitList(pagedList)
            // Follow new entries only while the end of the list was in view (or nothing was shown yet)
            if (atLast != -1 && !isLast) return@observe
            ViewUtils.scrollToLast(findViewById<FastScrollRecyclerView>(ResourceIds.activityList))
        }
    }
}
