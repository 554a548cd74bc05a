/*
 * The last registration screen. It inflates the done layout, and its start button asks the account
 * activity to finish through finishFromGuardianConsent.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.onViewThrottledClick

class RegisterAccountDoneFragment : TaggedFragment("register_account_done") {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_done, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity is looked up at click time, when the fragment is attached, rather than
        // being kept from view creation.
        requireView().findViewById<AppCompatButton>(ResourceIds.startUsingButton).onViewThrottledClick {
            val activity = accountActivity()
            activity.finishFromGuardianConsent()
        }
    }
}
