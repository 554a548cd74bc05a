package com.jalvetix.balance.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.fitcare.dao.DateStepData

class TrackerDataViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Reads through the application database each call, so the host application must be
     * JalvetixApplication or the cast fails.
     */
    fun getTrackerData(dateString: String, trackerName: String): LiveData<DateStepData> {
        return (getApplication<Application>() as JalvetixApplication).database().dateStepDao()
            .getTrackerData(dateString, trackerName)
    }
}
