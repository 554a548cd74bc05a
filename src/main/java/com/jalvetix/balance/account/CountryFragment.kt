/*
 * Lets the user choose a country, preselected from the saved country code preference. When that
 * preference is empty, a code that BalanceUtils derives from the context is used instead. Continue
 * passes the selected code, upper-cased, to the account activity. The existing-user button
 * switches the activity to login.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.hbb20.CountryCodePicker
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.onViewThrottledClick
import java.util.Locale

class CountryFragment : TaggedFragment("register_country") {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_register_country, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val countryCodeIso = PreferencesAccessor.getInstance().countryCode().get()
        val countryPicker = requireView().findViewById<CountryCodePicker>(ResourceIds.countryPicker)
        // ifEmpty falls back only when the saved code is an empty string. With no context
        // attached, the fallback is null.
        countryPicker.setDefaultCountryUsingNameCode(
            countryCodeIso.ifEmpty { context?.let { BalanceUtils.countryCode(it) } }
        )
        // The reset applies the default just set as the current selection.
        countryPicker.resetToDefaultCountry()
        val continueButton = requireView().findViewById<AppCompatButton>(ResourceIds.continueButton)
        continueButton.onViewThrottledClick {
            val activity = accountActivity()
            // The picker is read at click time, so the current selection is sent, upper-cased with
            // the device locale.
            activity.onCountrySelected(
                requireView()
                    .findViewById<CountryCodePicker>(ResourceIds.countryPicker)
                    .selectedCountryNameCode
                    .uppercase(Locale.getDefault())
            )
        }
        requireView()
            .findViewById<AppCompatTextView>(ResourceIds.accountLoginExistingUserButton)
            .onViewThrottledClick {
                val activity = accountActivity()
                activity.startWithLogin()
            }
    }
}
