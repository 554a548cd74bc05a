package com.jalvetix.balance.ui

/**
 * Picker modes form a closed set, so a when over them needs no else branch.
 */
sealed class PickerMode {
    object Single : PickerMode()
    object Multiple : PickerMode()

    // The names the activities pass: the default adds, a details screen replaces
    companion object {
        val Default: PickerMode = Single
        val Details: PickerMode = Multiple
    }
}
