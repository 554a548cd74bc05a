/*
 * Provides helpers for Android views: RxBinding click streams, with or without throttling, and
 * snackbars, including a connection-error one with an optional retry. It also covers theme colour
 * lookup, layout inflation, keyboard hiding, opening this app's system settings page, RecyclerView
 * tweaks, and an icon-plus-text spannable. Most functions below the core set, and the ViewUtils
 * object, only forward to those few extensions. @JvmName separates pairs that would otherwise
 * share a JVM signature.
 */
package com.jalvetix.balance.ui

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.view.longClicks
import com.jalvetix.balance.R
import com.jalvetix.balance.util.FixedLineHeightSpan
import java.util.concurrent.TimeUnit

/**
 * Runs the action on every click emitted by clicks(), with no throttling. throttledClick is the
 * throttled form.
 */
fun View.click(action: () -> Unit) {
    clicks()
        .subscribe { action() }
}

fun buildIconSpannedText(icon: Drawable?, text: String, textHeight: Float): SpannableStringBuilder {
    // The placeholder "X" is the character the ImageSpan replaces at index 0. With no icon there is
    // no placeholder, so only the text remains.
    val builder = SpannableStringBuilder(if (icon != null) "X" else "")
    builder.append(text)
    if (icon != null) {
        // ALIGN_BASELINE places the icon's bottom on the text baseline.
        builder
            .setSpan(
                ImageSpan(icon, DynamicDrawableSpan.ALIGN_BASELINE),
                0, 1,
                SPAN_INCLUSIVE_EXCLUSIVE
            )
    }
    // The line-height span covers the whole builder, icon placeholder included, so icon and text
    // share the height set by textHeight.
    builder.setSpan(FixedLineHeightSpan(textHeight), 0, builder.length, SPAN_EXCLUSIVE_EXCLUSIVE)
    return builder
}

@SuppressLint("ResourceAsColor")
fun Context.getColorResCompat(@AttrRes colorAttr: Int): Int {
    val resolvedAttr = TypedValue()
    theme.resolveAttribute(colorAttr, resolvedAttr, true)
    val colorRes = resolvedAttr.resourceId
    // Without a resource id the attribute holds the color value itself
    return if (colorRes == 0) resolvedAttr.data else ContextCompat.getColor(this, colorRes)
}

/**
 * The snackbar comes from snackbar(), which already shows it. With no retry it stays short. With a
 * retry it stays up until acted on, and tapping the action dismisses it before onRetry runs.
 */
fun View.handleError(onRetry: (() -> Unit)?): Snackbar = snackbar(R.string.connection_error).apply {

    if (onRetry == null) {
        duration = Snackbar.LENGTH_SHORT
    } else {
        setAction(R.string.connection_retry) {
            dismiss()
            onRetry()
        }
        duration = Snackbar.LENGTH_INDEFINITE
    }

    show()
}

/**
 * Returns the InputMethodManager's own result, and flags 0 adds no extra conditions.
 */
fun View.hideKeyboard(): Boolean {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    return inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * With attachToRoot false, the parent only supplies layout params and the new view is returned
 * unattached. With true, LayoutInflater attaches it and returns the parent itself.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context)
        .inflate(layoutRes, this, attachToRoot)
}

fun View.longClick(action: () -> Unit) {
    longClicks().subscribe {
        action()
    }
}

/**
 * NEW_TASK lets a non-Activity context start the screen. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
 * it out of the back stack and the recents list. The "package" URI targets this app's details
 * page.
 */
fun Context.openSettingsView() {
    val intent = Intent().apply {
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        addCategory(Intent.CATEGORY_DEFAULT)
        data = Uri.fromParts("package", packageName, null)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    }
    startActivity(intent)
}

/**
 * A zero change duration makes item change animations finish at once. Nothing happens when no item
 * animator is set.
 */
fun RecyclerView.preventRecyclerViewUpdateFlicker() {
    itemAnimator?.changeDuration = 0
}

fun RecyclerView.scrollToLast() {
    val itemCount = adapter?.itemCount ?: 0
    // The guard avoids position -1 for an empty or missing adapter.
    if (itemCount > 0) layoutManager?.scrollToPosition(itemCount - 1)
}

fun View.snackbar(message: Int): Snackbar = Snackbar.make(this, message, Snackbar.LENGTH_SHORT).apply { show() }

fun View.snackbar(message: String): Snackbar = Snackbar.make(this, message, Snackbar.LENGTH_SHORT).apply { show() }

/**
 * throttleFirst passes a click, then drops clicks for the interval. With 500, clicks at 0, 200 and
 * 600 ms run the action at 0 and 600.
 */
fun View.throttledClick(interval: Long = 500, action: () -> Unit) {
    clicks()
        .throttleFirst(interval, TimeUnit.MILLISECONDS)
        .subscribe { action() }
}

/**
 * Runs a 250 ms red-to-blue ARGB animation once, then repeats it 10 times: 11 runs, about 2750 ms.
 * Each repeat restarts from red, and the background keeps the last value.
 */
fun View.underConstruction() {

    val colorRed = ContextCompat.getColor(context, android.R.color.holo_red_light)
    val colorBlue = ContextCompat.getColor(context, android.R.color.holo_blue_bright)
    val animator = ValueAnimator.ofArgb(colorRed, colorBlue).apply {
        duration = 250L
        repeatCount = 10
        addUpdateListener {
            setBackgroundColor(it.animatedValue as Int)
        }
    }
    animator.start()
}

// The forms callers use for the helpers above
fun View.onViewClick(action: () -> Unit) = click(action)

/**
 * Without the JvmName, this and View.onViewClick would both compile to onViewClick(View,
 * Function0). The other names ending in "Of" below have the same reason.
 */
@JvmName("onViewClickOf")
fun onViewClick(view: View, action: () -> Unit) = view.click(action)

fun View.onViewLongClick(action: () -> Unit) = longClick(action)

/**
 * A call that passes only a lambda resolves to the overload below, which needs no default, and
 * both throttle at 500 ms.
 */
fun View.onViewThrottledClick(interval: Long = 500, action: () -> Unit) = throttledClick(interval, action)

fun View.onViewThrottledClick(onClick: () -> Unit) = throttledClick(action = onClick)

@JvmName("onViewThrottledClickOf")
fun onViewThrottledClick(view: View, action: () -> Unit) = view.throttledClick(action = action)

fun View.onThrottledClick(action: () -> Unit) = throttledClick(action = action)

fun View.setThrottledClickListener(action: () -> Unit) = throttledClick(action = action)

fun View.setDebouncedClickListener(action: () -> Unit) = throttledClick(action = action)

fun View.onViewClickDelayed(action: () -> Unit) = throttledClick(action = action)

fun View.onViewClickWithDelay(action: () -> Unit) = throttledClick(action = action)

fun View.animateUnderConstruction() = underConstruction()

fun ViewGroup.inflateView(layoutRes: Int): View = inflate(layoutRes)

/**
 * The cast is unchecked, so a wrong T fails with ClassCastException where the value is used. With
 * attachToRoot true, the value is the parent.
 */
@Suppress("UNCHECKED_CAST")
fun <T : View> ViewGroup.inflateView(layoutRes: Int, attachToRoot: Boolean = false): T = inflate(layoutRes, attachToRoot) as T

@JvmName("inflateViewOf")
fun inflateView(parent: ViewGroup, layoutRes: Int, attachToRoot: Boolean = false): View = parent.inflate(layoutRes, attachToRoot)

fun View.showErrorSnackbar(onRetry: (() -> Unit)?): Snackbar = handleError(onRetry)

@JvmName("showErrorSnackbarOf")
fun showErrorSnackbar(view: View, onRetry: (() -> Unit)?): Snackbar = view.handleError(onRetry)

fun showSnackbarMessage(view: View, message: String): Snackbar = view.snackbar(message)

@JvmName("hideKeyboardOf")
fun hideKeyboard(view: View): Boolean = view.hideKeyboard()

fun Context.openAppSettings() = openSettingsView()

/**
 * Gives non-extension forms of the helpers, each forwarding to one extension above.
 */
object ViewUtils {
    fun onClick(view: View, action: () -> Unit) = view.click(action)

    fun onViewThrottledClick(view: View, action: () -> Unit) = view.throttledClick(action = action)

    fun setDebouncedClick(view: View, action: () -> Unit) = view.throttledClick(action = action)

    fun onViewClickWithDelay(view: View, action: () -> Unit) = view.throttledClick(action = action)

    fun animateUnderConstruction(view: View) = view.underConstruction()

    fun inflateView(parent: ViewGroup, layoutRes: Int, attachToRoot: Boolean = false): View =
        parent.inflate(layoutRes, attachToRoot)

    fun hideKeyboard(view: View): Boolean = view.hideKeyboard()

    fun showSnackbar(view: View, message: Int): Snackbar = view.snackbar(message)

    fun showSnackbarMessage(view: View, message: String): Snackbar = view.snackbar(message)

    fun showErrorSnackbar(view: View, onRetry: (() -> Unit)?): Snackbar = view.handleError(onRetry)

    fun resolveColorCompat(context: Context, @AttrRes colorAttr: Int): Int = context.getColorResCompat(colorAttr)

    fun openAppSettings(context: Context) = context.openSettingsView()

    fun scrollToLast(recyclerView: RecyclerView) = recyclerView.scrollToLast()

    fun preventRecyclerViewUpdateFlicker(recyclerView: RecyclerView) = recyclerView.preventRecyclerViewUpdateFlicker()
}
