package com.jalvetix.balance.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.ui.TimeUtils
import org.threeten.bp.LocalDateTime

/**
 * Exposes screen event paging and counts straight from the application database.
 */
class LogItemViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every screen event (on, off and heartbeat rows), uploaded or not.
     */
    val allLogItemList = getApplication<JalvetixApplication>().database.screenEventDao().getAllScreenEventsPaged()
    private val onOffLogItemList = getApplication<JalvetixApplication>().database.screenEventDao().getScreenEventsPaged()
    fun countScreenEventsSince(startDate: LocalDateTime)= getApplication<JalvetixApplication>().database.screenEventDao().countScreenEventsSince(startDate)

    // The names the debug screens read the events and the day's screen-on count by
    val screenEventList get() = allLogItemList

    fun getScreenOnCount(startMillis: Long) = countScreenEventsSince(TimeUtils.toLocalDateTime(startMillis))
}
