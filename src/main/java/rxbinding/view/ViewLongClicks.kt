package rxbinding.view

import android.view.View
import io.reactivex.rxjava3.core.Observable
import rxbinding.mainthread.AlwaysTrue

/**
 * Create an observable which emits Unit on [View] long click events.
 * Using the named argument [handled] one can register a callback that need to be implemented to
 * override the long click behaviour. By default this is always true. When set to false this observable
 * discards any long click events.
 *
 * @receiver The view which should be observed
 * @return The [Observable] instance which emits Unit on long click events
 */
internal fun View.longClicks(handled: () -> Boolean = AlwaysTrue): Observable<Unit> {
    // handled is asked on every long click; when it returns false nothing is emitted and the view
    // sees the event as unconsumed.
    return LongClickObservable(this, handled)
}
