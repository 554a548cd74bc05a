package com.jalvetix.balance.view

import g.b.r.d_2
import n.a.a

object HistoryQueryErrorHandler : d_2<Throwable> {

    override fun f(throwable: Throwable) {
        // Only logged; the history view keeps whatever data it already had.
        a.i(throwable, "Failed to query backend for history data")
    }
}
