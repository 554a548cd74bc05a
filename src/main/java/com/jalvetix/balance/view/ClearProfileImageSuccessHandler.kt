/*
 * Handles the response to a profile clear. A successful response empties the stored profile image
 * url, while any other response is logged and may start another attempt.
 */
package com.jalvetix.balance.view

import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import io.reactivex.functions.Consumer
import retrofit2.Response

class ClearProfileImageSuccessHandler(private val action: ClearProfileImageAction) : Consumer<Response<Void>> {

    override fun accept(response: Response<Void>) {
        // isSuccessful covers codes 200 to 299, so a 503 logs and retries, while a 404 logs and
        // stops.
        if (response.isSuccessful) {
            PreferencesAccessor.getInstance().prefs().profileImageUrl = ""
        } else {
            BalanceUtils.logResponse(response)
            // Client errors are final; other failures request the clear again.
            if (response.code() !in 400..499) action.clearProfileImage()
        }
    }
}
