/*
 * Shows the final screen of the guardian consent flow. Its only control is the continue button,
 * which hands control back to the account activity through finishGuardianConsent. The click is
 * wired in onViewCreated, once the inflated view exists.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.onViewClick

class GuardianConsentDoneFragment : TaggedFragment("guardian_consent_done") {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_guardian_consent_done, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(ResourceIds.child_continue_button)
            .onViewClick {
                                        accountActivity().finishGuardianConsent()
                                    }
    }
}
