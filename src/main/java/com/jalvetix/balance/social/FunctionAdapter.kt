/*
 * Adapts a Kotlin lambda to an androidx Function, and apply forwards its argument.
 */
package com.jalvetix.balance.social

private class FunctionAdapter(private val function: (Any?) -> Any?) : androidx.arch.core.util.Function<Any?, Any?> {
    override fun apply(o: Any?) = function.invoke(o)
}
