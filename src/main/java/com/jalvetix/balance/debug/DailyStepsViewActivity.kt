/*
 * Lists the dailyStepList entries from DataViewModel in a paged fast-scroll RecyclerView and opens
 * StepDetailsViewActivity for a tapped row. A tap hands the row's date string to itemClicked,
 * which sends it as the "date_string" extra. Each new paged list replaces the adapter contents,
 * and the view follows to the last row only while the end was showing.
 */
package com.jalvetix.balance.debug

import android.content.Intent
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

class DailyStepsViewActivity : FragmentActivity() {

    private fun itemClicked(dateString: String) {
        val detailIntent = Intent(this, StepDetailsViewActivity::class.java)
        // The opened activity has to read this same key to know which date to show.
        detailIntent.putExtra("date_string", dateString)
        startActivity(detailIntent, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dailystepsview)

        findViewById<FastScrollRecyclerView>(ResourceIds.stepDateList).setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(this)

        val adapter = DailyStepsAdapter().apply {
            setRowClickListener(this@DailyStepsViewActivity::itemClicked)
        }

        with(findViewById<FastScrollRecyclerView>(ResourceIds.stepDateList)) {
            setLayoutManager(layoutManager)
            setAdapter(adapter)
        }

        ViewModelProvider(this)[DataViewModel::class.java].dailyStepList.toLiveData(Config(500, 1000,
            true, maxSize = 4_000)).observe(
            this
        ) { pagedList ->
            val atLast = layoutManager.findLastCompletelyVisibleItemPosition()
            // Taken before submitList, whose new list changes itemCount; for example, 30 rows with
            // row 29 fully visible gives isLast true.
            val isLast = atLast == adapter.itemCount - 1
            adapter.submitList(pagedList)
            // Follow new entries only while the end of the list was in view (or nothing was shown yet)
            if (atLast != -1 && !isLast) return@observe
            ViewUtils.scrollToLast(findViewById<FastScrollRecyclerView>(ResourceIds.stepDateList))
        }
    }
}
