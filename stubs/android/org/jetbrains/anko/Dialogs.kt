// Stand-in for Anko's alert dialogs (no registry serves org.jetbrains.anko): own code, written from
// the app's callers. alert(...) builds a real dialog with appcompat's AlertDialog.Builder.
package org.jetbrains.anko

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class AlertBuilder<out D : DialogInterface> internal constructor(context: Context) {
    internal val builder = AlertDialog.Builder(context)

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    @Suppress("UNCHECKED_CAST")
    fun show(): D = builder.show() as D
}

fun AlertBuilder<*>.yesButton(onClicked: (dialog: DialogInterface) -> Unit) = positiveButton(android.R.string.yes, onClicked)

fun AlertBuilder<*>.noButton(onClicked: (dialog: DialogInterface) -> Unit) = negativeButton(android.R.string.no, onClicked)

/**
 * A dialog with the message and, when given, the title; init adds its buttons. Nothing shows until show().
 */
fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: AlertBuilder<DialogInterface>.() -> Unit
): AlertBuilder<DialogInterface> = AlertBuilder<DialogInterface>(this).apply {
    builder.setMessage(message)
    builder.setTitle(title)
    init()
}

fun Context.alert(messageResource: Int, init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    alert(getText(messageResource), null, init)
