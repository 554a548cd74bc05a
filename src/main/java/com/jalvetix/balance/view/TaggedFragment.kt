/*
 * Base fragment that carries a fixed tag and requires onFragmentDestroyed, which runs after the
 * framework's onDestroyView finishes.
 */
package com.jalvetix.balance.view

import androidx.fragment.app.Fragment

abstract class TaggedFragment(val fragmentTag: String) : Fragment() {

    abstract fun onFragmentDestroyed()

    override fun onDestroyView() {
        super.onDestroyView()
        onFragmentDestroyed()
    }
}
