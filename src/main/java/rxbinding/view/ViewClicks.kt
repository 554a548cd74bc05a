package rxbinding.view

import android.view.View
import io.reactivex.rxjava3.core.Observable

/**
 * Create an observable which emits Unit on [View] click events.
 *
 * @receiver The view which should be observed
 * @return The [Observable] instance which emits Unit on click events
 */
internal fun View.clicks(): Observable<Unit> {
    // Each subscription replaces any click listener already set on the view.
    return ClickObservable(this)
}
