/*
 * Fragment base that carries a fixed tag for placing and finding it, and calls an overridable hook
 * after onDestroyView.
 */
package com.jalvetix.balance.social

import androidx.fragment.app.Fragment

abstract class TaggedFragment(private val fragmentTag: String) : Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
        onFragmentViewDestroyed()
    }

    open fun onFragmentViewDestroyed() {}

    fun getFragmentTag(): String {
        return fragmentTag
    }
}
