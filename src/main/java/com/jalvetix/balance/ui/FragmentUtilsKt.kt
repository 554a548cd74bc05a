/*
 * Extension helpers that put fragments into an activity's container through its support fragment
 * manager. Both showFragment forms go through addIfNotPresent, which skips a tag the manager
 * already knows and otherwise adds or replaces and pushes an unnamed back-stack entry.
 * replaceFragment lets the caller configure the transaction before the replace and leaves the back
 * stack alone. addFragment applies default slide animations unless given its own, and names its
 * back-stack entry after the tag.
 */
package com.jalvetix.balance.ui

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import android.view.View
import android.view.ViewGroup
import com.jalvetix.balance.R
import timber.log.Timber

/**
 * Passes type positionally, so the fragment's class name becomes the tag.
 */
fun FragmentActivity.showFragment(
  @IdRes frameId: Int,
  fragment: Fragment,
  type: PickerMode
) {
  val fragmentManager = this.supportFragmentManager
  fragmentManager.addIfNotPresent(frameId, fragment, type)
}

// The form the activities call it in, with the fragment's tag
fun FragmentActivity.showFragment(
  fragment: Fragment,
  @IdRes containerId: Int,
  tag: String = fragment.javaClass.name,
  mode: PickerMode = PickerMode.Default
) = supportFragmentManager.addIfNotPresent(containerId, fragment, mode, tag)

/**
 * Returns null when the fragment has no activity, or the content view is not a ViewGroup or has no
 * child; otherwise returns ViewUtils.hideKeyboard's result for that first child.
 */
fun Fragment.hideKeyboard(): Boolean? {
  val view = this.activity?.findViewById<View>(android.R.id.content) as? ViewGroup?
  val fragmentContentView = view?.getChildAt(0)
  return if (fragmentContentView != null) {
    ViewUtils.hideKeyboard(fragmentContentView)
  } else {
    null
  }
}

/**
 * A top-level hideKeyboard(Fragment) would compile to the same JVM signature as the extension
 * above, so it needs its own JVM name.
 */
@JvmName("hideKeyboardIn")
fun hideKeyboard(fragment: Fragment): Boolean? = fragment.hideKeyboard()

fun FragmentManager.addIfNotPresent(
  @IdRes frameId: Int,
  fragment: Fragment,
  type: PickerMode = PickerMode.Single,
  tag: String = fragment.javaClass.name
) {
  if (this.findFragmentByTag(tag) != null) {
    return
  }
  Timber.d("Add fragment = %s", tag)
  val transaction = this.beginTransaction()
  // Only Single stacks the fragment over what the container holds; any other mode, including the
  // Default used by the second showFragment form, replaces it.
  if (type == PickerMode.Single) {
    transaction.add(frameId, fragment, tag)
  } else {
    transaction.replace(frameId, fragment, tag)
  }
  // Both branches go on the back stack, so Back undoes the add or the replace.
  transaction.addToBackStack(null)
  transaction.commit()
}

fun AppCompatActivity.replaceFragment(
  fragment: Fragment,
  @IdRes frameId: Int,
  tag: String = "",
  block: ((FragmentTransaction) -> Unit)? = null
) {
  val fragmentManager = this.supportFragmentManager
  val fragmentTransaction = fragmentManager.beginTransaction()
  // The block runs before replace, so custom animations it sets apply to this operation.
  block?.invoke(fragmentTransaction)
  if (tag.isEmpty()) {
    fragmentTransaction.replace(frameId, fragment)
  } else {
    fragmentTransaction.replace(frameId, fragment, tag)
  }
  fragmentTransaction.commit()
}

// The form the device screen calls it in, with the animations set on the transaction as receiver
fun AppCompatActivity.replaceFragment(
  fragment: Fragment,
  @IdRes frameId: Int,
  transitionBuilder: FragmentTransaction.() -> Unit,
  tag: String = ""
) = replaceFragment(fragment, frameId, tag, transitionBuilder)

fun AppCompatActivity.addFragment(
  fragment: Fragment,
  @IdRes containerId: Int,
  tag: String = "",
  transition: ((FragmentTransaction) -> Unit)? = null
) {
  val fragmentManager = this.supportFragmentManager
  val fragmentTransaction = fragmentManager.beginTransaction()
  // Without a transition, enter slides in from the left and pop exit slides out to the right,
  // while exit and pop enter have no animation.
  if (transition == null) {
    fragmentTransaction.setCustomAnimations(
      R.anim.activity_slide_from_left,
      0,
      0,
      R.anim.activity_slide_to_right
    )
  } else {
    transition(fragmentTransaction)
  }
  if (tag.isEmpty()) {
    fragmentTransaction.add(containerId, fragment)
    fragmentTransaction.addToBackStack(null)
  } else {
    fragmentTransaction.add(containerId, fragment, tag)
    // Naming the entry after the tag lets popBackStack target it by name.
    fragmentTransaction.addToBackStack(tag)
  }
  fragmentTransaction.commit()
}
