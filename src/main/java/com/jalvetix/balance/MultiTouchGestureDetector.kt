/*
 * Counts taps made with a given number of fingers and calls onGesture once enough of them fall
 * within one second of the first tap.
 */
package com.jalvetix.balance

import android.view.MotionEvent
import timber.log.Timber

class MultiTouchGestureDetector {
  private var lastTapTime: Long = 0L
  private var tapCount = 0

  fun handleTouchEvent(event: MotionEvent, pointerCount: Int, requiredTaps: Int, onGesture: (MotionEvent) -> Unit): Boolean {
    val currentTimeMillis = System.currentTimeMillis()
    // A touch more than 1000 ms after the first tap resets the count and is not itself counted.
    // With three taps required at 0, 400 and 800 ms, the gesture fires at 800.
    if (lastTapTime > 0 && currentTimeMillis - lastTapTime > 1000) {
      lastTapTime = 0L
      tapCount = 0
      return false
    } else {
      Timber.d("after first if, event.pointerCount = %s, event.actionMasked = %s", event.pointerCount, event.actionMasked)
      val upEvent = if (pointerCount == 1)
        MotionEvent.ACTION_UP
      else
        MotionEvent.ACTION_POINTER_UP
      if (pointerCount == event.pointerCount && event.actionMasked == upEvent) {
        if (lastTapTime == 0L) {
          lastTapTime = currentTimeMillis
          tapCount++
        } else if (currentTimeMillis - lastTapTime < 1000) {
          tapCount++

          if (tapCount >= requiredTaps) {
            onGesture(event)
            lastTapTime = 0
            tapCount = 0
          }
        } else {
          lastTapTime = 0L
          tapCount = 0
        }
      }
    }

    // cancel event propagation
    return true
  }
}
