/*
 * Re-posts a LiveData's current value so that observers learn of changes made in place.
 */
package com.jalvetix.balance.poll

import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<T>.notifyObserver() {
    postValue(value)
}
