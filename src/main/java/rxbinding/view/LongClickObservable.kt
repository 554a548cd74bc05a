/*
 * Turns long clicks on a View into Unit emissions, asking the handled callback each time whether
 * to emit and consume the event. As in ClickObservable, the listener doubles as the subscriber's
 * Disposable and is detached on dispose.
 */
package rxbinding.view

import android.view.View
import io.reactivex.rxjava3.android.MainThreadDisposable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import rxbinding.mainthread.checkMainThread

/**
 * An [Observable] which emits Unit objects for each long click event on the [View] it is
 * created for.
 */
internal class LongClickObservable internal constructor(private val view: View, private val handled: () -> Boolean) : Observable<Unit>() {

    override fun subscribeActual(observer: Observer<in Unit>) {
        if (!checkMainThread(observer)) {
            return
        }

        val listener = LongClickListener(view, handled, observer)
        observer.onSubscribe(listener)
        // Replaces any existing long-click listener, so only the newest subscriber is served.
        view.setOnLongClickListener(listener)
    }

    private class LongClickListener(private val view: View, private val handled: () -> Boolean, private val observer: Observer<in Unit>) :
        MainThreadDisposable(),
        View.OnLongClickListener {

        override fun onDispose() {
            view.setOnLongClickListener(null)
        }

        /**
         * The returned Boolean tells the view whether the long click was consumed; false leaves it
         * unconsumed.
         */
        override fun onLongClick(v: View): Boolean {
            if (!isDisposed) {
                try {
                    // When handled returns false, nothing is emitted and the event is left
                    // unconsumed.
                    if (handled()) {
                        observer.onNext(Unit)
                        return true
                    }
                } catch (e: Exception) {
                    // If handled throws, the stream ends: the error goes to the observer and
                    // dispose detaches the listener, then false is returned.
                    observer.onError(e)
                    dispose()
                }
            }
            return false
        }
    }
}
