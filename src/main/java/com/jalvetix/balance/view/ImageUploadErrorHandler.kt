package com.jalvetix.balance.view

import g.b.r.d_2
import n.a.a

class ImageUploadErrorHandler(private val imageUrl: String, private val action: ScheduleNavigationAction) : d_2<Throwable> {

    override fun f(throwable: Throwable) {
        // A failed upload still moves on to navigation, so the user is never left stuck.
        a.i(throwable, "Failed to upload image url = %s", imageUrl)
        action.scheduleNavigation()
    }
}
