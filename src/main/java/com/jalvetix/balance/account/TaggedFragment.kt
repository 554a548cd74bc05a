package com.jalvetix.balance.account

import androidx.fragment.app.Fragment

/**
 * Base class for fragments identified by a tag.
 */
abstract class TaggedFragment(val fragmentTag: String) : Fragment() {

    // The name AccountActivity reads the tag under
    @JvmName("tagOfFragment")
    fun getFragmentTag(): String = fragmentTag

    /** Release any view reference, as the view is destroyed in this call */
    open fun releaseViews() {}

    /**
     * super runs first, then releaseViews drops references to the destroyed view, since the
     * fragment can outlive its view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        releaseViews()
    }
}
