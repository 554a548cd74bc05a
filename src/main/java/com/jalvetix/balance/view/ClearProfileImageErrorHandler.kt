/*
 * Error consumer for a profile clear: it logs the throwable at info level, then starts the clear
 * again through the same action.
 */
package com.jalvetix.balance.view

import io.reactivex.functions.Consumer
import timber.log.Timber

class ClearProfileImageErrorHandler(private val action: ClearProfileImageAction) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        Timber.i(throwable, "Failed to clear profile image")
        action.clearProfileImage()
    }
}
