package com.jalvetix.balance.view

import androidx.lifecycle.Observer
import n.a.a

object PhoneBootstepCountObserver : Observer<Int> {

    override fun onChanged(count: Int?) {
        // count may be null before the LiveData has a value.
        a.a("phoneBootstepCount = %s", count)
    }
}
