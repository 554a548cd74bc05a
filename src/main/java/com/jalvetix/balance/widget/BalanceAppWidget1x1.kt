/*
 * Reuses BalanceAppWidget's layout choice and drawing for a separate widget provider, with its own
 * in-memory layout map and its own preference entry, so its widgets are tracked apart from the
 * parent's.
 */
package com.jalvetix.balance.widget

import android.content.Context
import android.content.Intent
import com.jalvetix.balance.ui.PreferencesAccessor
import timber.log.Timber

class BalanceAppWidget1x1 : BalanceAppWidget() {

    override val layoutMap get() = layoutIds

    override fun loadLayouts(context: Context): Map<Int, Int> = PreferencesAccessor.getInstance().widget1x1Layouts.get()

    override fun saveLayouts(context: Context, layouts: Map<Int, Int>) {
        PreferencesAccessor.getInstance().widget1x1Layouts.set(layouts)
    }

    /**
     * This only logs, so the 1x1 layout cache and its stored layouts stay as they are.
     */
    override fun onDisabled(context: Context) {
        Timber.d("onDisabled")
    }

    override fun onEnabled(context: Context) {
        Timber.d("onEnabled")
    }

    companion object {
        private val layoutIds = mutableMapOf<Int, Int>()

        fun createUpdateIntent(context: Context): Intent {
            val intent = Intent(context, BalanceAppWidget1x1::class.java)
            intent.action = BalanceAppWidget.UPDATE_ACTION
            return intent
        }
    }
}
