/*
 * Hands the caller the stat history DAO's LiveData for the given days value, with no caching or
 * transformation in between.
 */
package com.jalvetix.balance.history2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.data.StatHistoryLogItem

/**
 * Reads history from the app database through JalvetixApplication.
 */
class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    fun loadHistory(days:Int):LiveData<List<StatHistoryLogItem>>{
        // Throws ClassCastException unless the running Application is a JalvetixApplication.
        return (getApplication() as JalvetixApplication).database().statHistoryLogDao().getHistory(days)
    }
}
