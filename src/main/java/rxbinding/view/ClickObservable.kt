/*
 * Turns a View's clicks into a stream of Unit. Each subscription installs a click listener that is
 * also the subscriber's Disposable, and disposing removes the listener.
 */
package rxbinding.view

import android.view.View
import io.reactivex.rxjava3.android.MainThreadDisposable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import rxbinding.mainthread.checkMainThread

/**
 * An [Observable] which emits Unit objects for each click event on the [View] it is
 * created for.
 */
internal class ClickObservable internal constructor(private val view: View) : Observable<Unit>() {

    override fun subscribeActual(observer: Observer<in Unit>) {
        // Off the main thread, the observer has already received a disposed Disposable and an
        // error, so no listener is set.
        if (!checkMainThread(observer)) {
            return
        }

        val listener = ClickListener(view, observer)
        observer.onSubscribe(listener)
        // Replaces any listener already on the view, so only the latest subscriber receives
        // clicks.
        view.setOnClickListener(listener)
    }

    private class ClickListener(private val view: View, private val observer: Observer<in Unit>) : MainThreadDisposable(), View.OnClickListener {

        override fun onDispose() {
            view.setOnClickListener(null)
        }

        override fun onClick(v: View) {
            // Clicks that arrive after dispose but before the listener is removed are ignored.
            if (!isDisposed) {
                observer.onNext(Unit)
            }
        }
    }
}
