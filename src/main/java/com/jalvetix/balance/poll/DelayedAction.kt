/*
 * Wraps a lambda as a Runnable so that Handler.postDelayed can run it.
 */
package com.jalvetix.balance.poll

class DelayedAction(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
