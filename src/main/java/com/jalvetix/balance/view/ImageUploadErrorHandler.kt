/*
 * When the image upload fails, it logs the failure with the attempted url and then still schedules
 * navigation through the shared action.
 */
package com.jalvetix.balance.view

import io.reactivex.functions.Consumer
import timber.log.Timber

class ImageUploadErrorHandler(private val imageUrl: String, private val action: ScheduleNavigationAction) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        Timber.i(throwable, "Failed to upload image url = %s", imageUrl)
        action.scheduleNavigation()
    }
}
