/*
 * LiveData observer singleton that only logs each emitted count at debug level, including null
 * values.
 */
package com.jalvetix.balance.view

import androidx.lifecycle.Observer
import timber.log.Timber

object PhoneBootstepCountObserver : Observer<Int> {

    override fun onChanged(count: Int?) {
        Timber.d("phoneBootstepCount = %s", count)
    }
}
