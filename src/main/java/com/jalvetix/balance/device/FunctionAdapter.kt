package com.jalvetix.balance.device

/**
 * Wraps a Kotlin function type so it can be passed where the single-method interface
 * androidx.arch.core.util.Function is expected.
 */
internal class FunctionAdapter<T, R>(private val function: (T) -> R) : androidx.arch.core.util.Function<T, R> {

    override fun apply(t: T): R = function(t)

}
