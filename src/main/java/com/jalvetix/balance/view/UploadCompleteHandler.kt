package com.jalvetix.balance.view

import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import g.b.r.d_2
import kotlin.jvm.internal.Ref
import m.t

class UploadCompleteHandler(
        private val urlRef: Ref.ObjectRef<String>,
        private val action: ScheduleNavigationAction
) : d_2<t<Void>> {

    override fun f(response: t<Void>) {
        if (response.e()) {
            // The url set by the earlier mapper step is saved only after the server accepts it.
            PreferencesAccessor.getInstance().prefs().profileImageUrl = urlRef.element
        } else {
            // On a failed response the stored url stays unchanged and navigation is scheduled
            // again.
            BalanceUtils.logResponse(response)
            action.scheduleNavigation()
        }
    }
}
