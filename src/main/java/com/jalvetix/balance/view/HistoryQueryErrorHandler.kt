/*
 * Error consumer for history queries: it logs the throwable at info level and neither rethrows nor
 * retries.
 */
package com.jalvetix.balance.view

import io.reactivex.functions.Consumer
import timber.log.Timber

object HistoryQueryErrorHandler : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        Timber.i(throwable, "Failed to query backend for history data")
    }
}
