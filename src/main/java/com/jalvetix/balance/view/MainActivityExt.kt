/*
 * Casts the host activity to MainActivity, and throws when the fragment is detached or has a
 * different host.
 */
package com.jalvetix.balance.view

fun TaggedFragment.getMainActivity(): MainActivity {
    return (activity as MainActivity)
}
