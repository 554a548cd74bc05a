/*
 * Shows the pickup count from preferences in a 1x1 widget whose text size follows the widget's
 * size. A companion map shared by all instances holds a font size per widget id and is mirrored to
 * preferences; before each write, an empty map is refilled from preferences. The stored keys
 * decide which widgets an UPDATE_ACTION broadcast or any size change redraws.
 */
package com.jalvetix.balance.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.widget.RemoteViews
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.view.SplashActivity
import timber.log.Timber

class PickupAppWidget : AppWidgetProvider() {

    /**
     * The count is read from preferences on each redraw.
     */
    private val pickupCount get() = PreferencesAccessor.getInstance().pickupCount.get().toInt()

    /**
     * The size is recomputed from current options when the id is missing or has a stored 0, which
     * saveFontSize yields for a minWidth of 1. The value 30 is returned only if the map still
     * lacks the id.
     */
    private fun getFontSize(manager: AppWidgetManager, appWidgetId: Int): Int {
        if (fontSizes[appWidgetId] != null) {
            if (fontSizes[appWidgetId] == 0) {
                val options = manager.getAppWidgetOptions(appWidgetId)
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                saveFontSize(appWidgetId, minWidth, minHeight)
            }
        } else {
            val options = manager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            saveFontSize(appWidgetId, minWidth, minHeight)
        }

        return fontSizes[appWidgetId] ?: 30
    }

    /**
     * Stored sizes are copied only while the cache is empty, so a new process reloads them once
     * and later calls keep the in-memory values.
     */
    private fun restoreFontSizes(fontSizes: Map<Int, Int>) {
        if (PickupAppWidget.fontSizes.isEmpty()) {
            PickupAppWidget.fontSizes.putAll(fontSizes)
        }
    }

    /**
     * The widgets to redraw are taken from the stored size map, not from the widget manager.
     */
    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = PreferencesAccessor.getInstance().pickupFontSizes.get().keys
        Timber.d("updateAllWidgets, appWidgetIds = %s", appWidgetIds.toList())
        if (appWidgetIds.isNotEmpty()) {
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    /**
     * The text size is set in dp, and a tap anywhere on the widget root opens SplashActivity.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Timber.d("updateAppWidget id = %s", appWidgetId)

        val fontSize = getFontSize(appWidgetManager, appWidgetId).toFloat()
        val views = RemoteViews(context.packageName, R.layout.pickup_1x1_app_widget).apply {
            val intent = Intent(context, SplashActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
            setOnClickPendingIntent(R.id.appwidget, pendingIntent)
            setTextViewTextSize(R.id.appwidget_pickup_text, TypedValue.COMPLEX_UNIT_DIP, fontSize)

            // "?" replaces the count only when the experiment exists and is true.
            val hideMinuteCounters = JalvetixApplication.getInstance().experiments.experiment("hideMinuteCounters")
            setTextViewText(R.id.appwidget_pickup_text, if (hideMinuteCounters?.asBoolean() == true) "?" else pickupCount.toString())
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun saveFontSize(appWidgetId: Int, minWidth: Int, minHeight: Int) {
        // Reloading first keeps other widgets' stored sizes from being lost when the map is
        // written back below.
        restoreFontSizes(PreferencesAccessor.getInstance().pickupFontSizes.get())
        // The smaller of half the width and the full height is used: 110 by 40 gives min(55, 40) =
        // 40dp. A 0 in either dimension gives 30.
        fontSizes[appWidgetId] = if (minWidth != 0 && minHeight != 0) minOf(minWidth / 2, minHeight) else 30

        PreferencesAccessor.getInstance().pickupFontSizes.set(fontSizes)

        Timber.d("fontsize for id = %s, size = %s, (%s/%s)", appWidgetId, fontSizes[appWidgetId], minWidth, minHeight)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)

        saveFontSize(appWidgetId,
            newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
            newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))

        // Every stored widget is redrawn, not only the resized one.
        updateAllWidgets(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // The reload comes before removal so that the saved map still holds the other widgets.
        restoreFontSizes(PreferencesAccessor.getInstance().pickupFontSizes.get())

        appWidgetIds.forEach { appWidgetId ->
            fontSizes.remove(appWidgetId)
        }

        Timber.d("onDeleted ids = %s, result = %s", appWidgetIds.toList(), fontSizes.keys)

        PreferencesAccessor.getInstance().pickupFontSizes.set(fontSizes)
    }

    override fun onDisabled(context: Context) {
        Timber.d("onDisabled")

        // Only the stored map is emptied; the in-memory cache is left as it is.
        PreferencesAccessor.getInstance().pickupFontSizes.set(emptyMap())
    }

    override fun onEnabled(context: Context) {
        Timber.d("onEnabled")
    }

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("PickupAppWidget: onReceive(%s)", intent.action)

        // This shares BalanceAppWidget's action constant, and super is skipped for it.
        if (intent.action == BalanceAppWidget.UPDATE_ACTION) {
            updateAllWidgets(context)
        } else {
            // The cache is refilled before super dispatches to onUpdate.
            if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
                restoreFontSizes(PreferencesAccessor.getInstance().pickupFontSizes.get())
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
        private val fontSizes = mutableMapOf<Int, Int>()

        fun createUpdateIntent(context: Context): Intent {
            val intent = Intent(context, PickupAppWidget::class.java)
            intent.action = BalanceAppWidget.UPDATE_ACTION
            return intent
        }
    }
}
