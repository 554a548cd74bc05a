/*
 * Draws the activity and screen minute counts into home-screen widgets, choosing one of nine
 * layouts for each widget from its size in launcher cells. Each widget's layout id is kept in a
 * map shared by all instances of the provider and mirrored to preferences through loadLayouts and
 * saveLayouts, which a subclass can redirect. A size change recomputes the layout and redraws, and
 * an UPDATE_ACTION broadcast redraws every widget whose id is stored. Before each write, an empty
 * in-memory map is refilled from preferences, so a new process keeps the stored entries of other
 * widgets.
 */
package com.jalvetix.balance.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.notification.BalanceNotificationManager
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.view.SplashActivity
import timber.log.Timber
import kotlin.math.ceil

/**
 * Implementation of App Widget functionality.
 * Shows the activity and screen minutes; the layout is picked from the widget's size in cells.
 */
@Suppress("DEPRECATION")
open class BalanceAppWidget : AppWidgetProvider() {

    /**
     * Both counts are read on every access, so each redraw shows the application's current values.
     */
    private val activityTextSize get() = JalvetixApplication.getInstance().activeMinutes
    private val screenTextSize get() = JalvetixApplication.getInstance().screenMinutes

    /**
     * Every read and write of layout ids goes through this property, so a subclass that overrides
     * it gets a separate map.
     */
    open val layoutMap get() = layoutIds

    // Converts a widget size in dp to a number of launcher cells of about 70dp
    private fun dpToCells(dp: Int) = (ceil(dp + 35.0) / 70.0).toInt()

    /**
     * The layout is computed from the widget's current minimum size only when none is cached; 3x1
     * is returned if the map still has no entry.
     */
    private fun getLayoutId(context: Context, manager: AppWidgetManager, appWidgetId: Int): Int {
        if (layoutMap[appWidgetId] == null) {
            val options = manager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            updateLayoutId(context, appWidgetId, minWidth, minHeight)
        }

        return layoutMap[appWidgetId] ?: R.layout.balance_3x1_app_widget
    }

    /**
     * The cache is filled only while it is empty, so the first caller in a new process reloads it
     * and later calls keep the in-memory entries.
     */
    private fun restoreLayouts(layouts: Map<Int, Int>) {
        if (layoutMap.isEmpty()) {
            layoutMap.clear()
            layoutMap.putAll(layouts)
        }
    }

    /**
     * Ids come from the stored layouts rather than from the widget manager, so only widgets that
     * have had a layout saved are redrawn.
     */
    private fun updateAllWidgets(context: Context) {
        val appWidgetIds = loadLayouts(context).keys
        if (appWidgetIds.isEmpty()) {
            Timber.d("updateAllWidgets, no widgets")
            return
        }
        Timber.d("updateAllWidgets, appWidgetIds = %s", appWidgetIds.toList())
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * A new RemoteViews replaces the widget's whole view on each call, and a tap on the widget
     * root opens SplashActivity.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Timber.d("updateAppWidget id = %s", appWidgetId)
        val layoutId = getLayoutId(context, appWidgetManager, appWidgetId)
        val views = RemoteViews(context.packageName, layoutId).apply {
            // The 2x2, 3x1 and 4x1 layouts count as neither small nor large.
            val isSmallLayout = isSmallLayout(layoutId)
            val isLargeLayout = isLargeLayout(layoutId)

            val intent = Intent(context, SplashActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
            setOnClickPendingIntent(R.id.appwidget, pendingIntent)
            BalanceNotificationManager.setMinuteText(context, this, R.id.appwidget_text_activity, activityTextSize, isSmallLayout, isLargeLayout)
            BalanceNotificationManager.setMinuteText(context, this, R.id.appwidget_text_screen, screenTextSize, isSmallLayout, isLargeLayout)
        }
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun isSmallLayout(layoutId: Int): Boolean {
        return when (layoutId) {
            R.layout.balance_1x1_app_widget,
            R.layout.balance_1x2_app_widget,
            R.layout.balance_2x1_app_widget -> true
            else -> false
        }
    }

    private fun isLargeLayout(layoutId: Int): Boolean {
        return when (layoutId) {
            R.layout.balance_3x2_app_widget,
            R.layout.balance_4x2_app_widget -> true
            else -> false
        }
    }

    /**
     * Cases are tested in order, so the zero check wins. For example, 180dp by 180dp gives 3
     * columns and 3 rows, which no case matches, so the 3x1 default is used; 4 or more columns
     * with 2 or more rows give 4x2.
     */
    private fun updateLayoutId(context: Context, appWidgetId: Int, minWidth: Int, minHeight: Int) {

        val columns = dpToCells(minWidth)
        val rows = dpToCells(minHeight)

        Timber.d("updateWidgetLayoutId, id = %s, width = %s, height = %s, columns = %s, rows = %s", appWidgetId, minWidth, minHeight, columns, rows)

        val layoutId = when {
            rows == 0 || columns == 0 -> R.layout.balance_1x1_app_widget
            rows == 1 && columns == 1 -> R.layout.balance_1x1_app_widget
            rows == 1 && columns == 2 -> R.layout.balance_2x1_app_widget
            rows == 1 && columns == 3 -> R.layout.balance_3x1_app_widget
            rows == 1 && columns >= 4 -> R.layout.balance_4x1_app_widget
            rows == 2 && columns == 1 -> R.layout.balance_1x2_app_widget
            rows == 2 && columns == 2 -> R.layout.balance_2x2_app_widget
            rows == 2 && columns == 3 -> R.layout.balance_3x2_app_widget
            rows >= 2 && columns >= 4 -> R.layout.balance_4x2_app_widget
            else -> R.layout.balance_3x1_app_widget // default
        }

        // Reloading before writing matters: saving a still-empty map in a new process would drop
        // the stored layouts of other widgets.
        restoreLayouts(loadLayouts(context))
        layoutMap[appWidgetId] = layoutId
        saveLayouts(context, layoutMap)
    }

    open fun loadLayouts(context: Context): Map<Int, Int> = PreferencesAccessor.getInstance().widgetLayouts.get()

    open fun saveLayouts(context: Context, layouts: Map<Int, Int>) {
        PreferencesAccessor.getInstance().widgetLayouts.set(layouts)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)

        Timber.d("onAppWidgetOptionsChanged widgetId = %s", appWidgetId)

        updateLayoutId(context, appWidgetId,
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))

        updateAppWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // This follows the same reload-before-write order as updateLayoutId.
        restoreLayouts(loadLayouts(context))

        appWidgetIds.forEach { appWidgetId ->
            layoutMap.remove(appWidgetId)
        }

        Timber.d("onDeleted ids = %s, result = %s", appWidgetIds.toList(), layoutMap.keys)

        saveLayouts(context, layoutMap)
    }

    /**
     * Both the cache and the stored layouts are emptied here.
     */
    override fun onDisabled(context: Context) {
        Timber.d("onDisabled")

        layoutMap.clear()
        saveLayouts(context, layoutMap)
    }

    override fun onEnabled(context: Context) {
        Timber.d("onEnabled")
    }

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("BalanceAppWidget: onReceive(%s)", intent.action)

        // UPDATE_ACTION is handled without calling super, so AppWidgetProvider never dispatches
        // it.
        if (intent.action == UPDATE_ACTION) {
            Timber.d("content update for all")
            updateAllWidgets(context)
        } else {

            // The cache is refilled before super dispatches to onUpdate, so getLayoutId finds
            // stored layouts instead of recomputing them.
            if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
                Timber.d("restore widget configuration")
                restoreLayouts(loadLayouts(context))
            }

            super.onReceive(context, intent)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        Timber.d("onUpdate ids = %s", appWidgetIds.toList())

        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        const val UPDATE_ACTION = "UPDATE_ACTION"

        private val layoutIds = mutableMapOf<Int, Int>()

        /**
         * The intent is explicit, so the broadcast reaches only this provider's onReceive.
         */
        fun createUpdateIntent(context: Context): Intent {
            val intent = Intent(context, BalanceAppWidget::class.java)
            intent.action = UPDATE_ACTION
            return intent
        }
    }
}
