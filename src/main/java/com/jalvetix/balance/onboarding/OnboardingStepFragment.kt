/*
 * One fragment class serves every onboarding step: newInstance stores a layout id in the
 * arguments, and onCreateView inflates that layout. A layout that contains the onboardingStart
 * button gets a click handler leading to navigateUpWithBackStack, and other layouts get none.
 */
package com.jalvetix.balance.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.onViewThrottledClick

class OnboardingStepFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Instances must be created through newInstance; without arguments, this line throws.
        val viewId: Int = arguments!!.getInt(VIEW_ID_KEY)
        return inflater.inflate(viewId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looked up as nullable because a step layout need not contain this button.
        val start: AppCompatButton? = this.view?.findViewById(ResourceIds.onboardingStart)
        start?.onViewThrottledClick {
            OnboardingActivity.navigateUpWithBackStack(activity!!)
        }
    }

    companion object {
        private const val VIEW_ID_KEY = "view_id"

        fun newInstance(viewId: Int): OnboardingStepFragment {
            val args = Bundle()
            args.putInt(
                VIEW_ID_KEY,
                viewId
            )
            val fragment = OnboardingStepFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
