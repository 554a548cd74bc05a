package com.jalvetix.balance.device

/**
 * Wraps a Kotlin function type so it can be passed where the single-method interface e.b.a.c.a is
 * expected.
 */
internal class FunctionAdapter<T, R>(private val function: (T) -> R) : e.b.a.c.a<T, R> {

    override fun a(t: T): R = function(t)

}
