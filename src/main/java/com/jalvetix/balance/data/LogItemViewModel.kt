package com.jalvetix.balance.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jalvetix.balance.JalvetixApplication
import org.threeten.bp.LocalDateTime

/**
 * Exposes screen event paging and counts straight from the application database.
 */
class LogItemViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Pending, not yet uploaded events only, newest first.
     */
    val allLogItemList = getApplication<JalvetixApplication>().database.screenEventDao().getScreenEventsPaged()
    private val onOffLogItemList = getApplication<JalvetixApplication>().database.screenEventDao().getAllScreenEventsPaged()
    fun countScreenEventsSince(startDate: LocalDateTime)= getApplication<JalvetixApplication>().database.screenEventDao().countScreenEventsSince(startDate)
}
