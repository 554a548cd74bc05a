/*
 * Broadcasts posted items to current subscribers only, through a PublishSubject, and delivers them
 * on the Android main thread whichever thread posted.
 */
package com.jalvetix.balance.util

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

class RxBus<T> {
    private val bus = PublishSubject.create<T>()

    fun observe(): Observable<T> {
        return bus.observeOn(AndroidSchedulers.mainThread())
    }

    fun post(o: T) {
        bus.onNext(o)
    }

}
