package rxbinding.mainthread

import android.os.Looper
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Perform a simple main thread check on the observer and call onError on it and return false if it is not main thread
 *
 * @param observer the observer to guard
 * @return true if it is in the main thread
 */
internal fun checkMainThread(observer: Observer<*>): Boolean {
    if (Looper.myLooper() != Looper.getMainLooper()) {
        // A disposed handle is delivered first because the Observer contract requires onSubscribe
        // before onError.
        observer.onSubscribe(Disposable.disposed())
        observer.onError(IllegalStateException("Expected to be called on the main thread but was " + Thread.currentThread().name))

        // The caller must return at once; nothing further may be signalled to this observer.
        return false
    }

    return true
}
