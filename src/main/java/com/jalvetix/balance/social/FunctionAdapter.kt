package com.jalvetix.balance.social

/**
 * Implements a by calling the wrapped function with the same argument and returning its result.
 */
private class FunctionAdapter(private val function: (Any?) -> Any?) : e.b.a.c.a {
    override fun a(o: Any?) = function.invoke(o)
}
