package com.jalvetix.balance.view

import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import g.b.r.d_2
import m.t

class ClearProfileImageSuccessHandler(private val action: ClearProfileImageAction) : d_2<t<Void>> {

    override fun f(response: t<Void>) {
        if (response.e()) {
            // An empty string marks the profile as having no image.
            PreferencesAccessor.getInstance().prefs().profileImageUrl = ""
        } else {
            BalanceUtils.logResponse(response)
            // Retries with no limit, so a server that keeps rejecting loops the request.
            action.clearProfileImage()
        }
    }
}
