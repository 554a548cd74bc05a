package com.jalvetix.balance.view

import g.b.r.d_2
import n.a.a

class ClearProfileImageErrorHandler(private val action: ClearProfileImageAction) : d_2<Throwable> {

    override fun f(throwable: Throwable) {
        a.i(throwable, "Failed to clear profile image")
        // Retries on every error with no backoff or cap.
        action.clearProfileImage()
    }
}
