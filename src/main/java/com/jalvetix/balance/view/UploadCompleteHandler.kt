package com.jalvetix.balance.view

import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import io.reactivex.functions.Consumer
import kotlin.jvm.internal.Ref
import retrofit2.Response

class UploadCompleteHandler(
        private val urlRef: Ref.ObjectRef<String>,
        private val action: ScheduleNavigationAction
) : Consumer<Response<Void>> {

    override fun accept(response: Response<Void>) {
        if (response.isSuccessful) {
            // The url set by the earlier mapper step is saved only after the server accepts it.
            PreferencesAccessor.getInstance().prefs().profileImageUrl = urlRef.element
        } else {
            // On a failed response the stored url stays unchanged; client errors are final, and
            // other failures schedule the navigation again.
            BalanceUtils.logResponse(response)
            if (response.code() !in 400..499) action.scheduleNavigation()
        }
    }
}
