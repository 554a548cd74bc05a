/*
 * Turns a retry count into a delay of 5^count seconds, so counts 1, 2 and 3 wait 5, 25 and 125
 * seconds.
 */
package com.jalvetix.balance.util

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import kotlin.math.pow

internal object ExponentialBackoff : Function<Int, ObservableSource<out Long>> {
    override fun apply(retryCount: Int): ObservableSource<out Long> {
        return Observable.timer(5.0.pow(retryCount).toLong(), TimeUnit.SECONDS)
    }
}
