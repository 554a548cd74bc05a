/*
 * Adapts a Kotlin lambda to SwipeRefreshLayout's listener, calling it on each refresh.
 */
package com.jalvetix.balance.device

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RefreshListenerAdapter(private val onRefreshAction: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        onRefreshAction()
    }
}
