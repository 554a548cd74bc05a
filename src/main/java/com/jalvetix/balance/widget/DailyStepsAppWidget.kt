/*
 * Shows the day's movement step count in a 1x1 widget whose text size follows the widget's size.
 * Font sizes per widget id live in a companion map shared by all instances and are mirrored to
 * preferences; before each write, an empty map is refilled from preferences. The stored keys also
 * serve as the list of widgets that an UPDATE_ACTION broadcast or any size change redraws.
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
import com.jalvetix.balance.dailyMovementSteps
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.view.SplashActivity
import timber.log.Timber

class DailyStepsAppWidget : AppWidgetProvider() {

    /**
     * The size is recomputed from the widget's current options when the id has no entry or has a
     * stored 0, which saveFontSize yields for a minWidth of 1 to 4. The value 30 is returned only
     * if the map still lacks the id.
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
     * Stored sizes are copied only into an empty cache, so a new process reloads them once and
     * later calls keep the in-memory values.
     */
    private fun restoreFontSizes(fontSizes: Map<Int, Int>) {
        if (DailyStepsAppWidget.fontSizes.isEmpty()) {
            DailyStepsAppWidget.fontSizes.putAll(fontSizes)
        }
    }

    /**
     * Ids come from the stored size map, not from the widget manager.
     */
    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = PreferencesAccessor.getInstance().dailyStepsFontSizes.get().keys
        Timber.d("updateAllWidgets, appWidgetIds = %s", appWidgetIds.toList())
        if (appWidgetIds.isNotEmpty()) {
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }
    }

    /**
     * The text size is applied in dp before the text is set, and a tap on the widget root opens
     * SplashActivity.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        Timber.d("updateAppWidget id = %s", appWidgetId)

        val fontSize = getFontSize(appWidgetManager, appWidgetId).toFloat()
        val views = RemoteViews(context.packageName, R.layout.daily_steps_1x1_app_widget).apply {
            val intent = Intent(context, SplashActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
            setOnClickPendingIntent(R.id.appwidget, pendingIntent)
            setTextViewTextSize(R.id.appwidget_daily_steps_text, TypedValue.COMPLEX_UNIT_DIP, fontSize)

            // The formatted step count is shown unless the experiment exists and is true, in which
            // case "?" is shown.
            val hideMinuteCounters = JalvetixApplication.getInstance().experiments.experiment("hideMinuteCounters")
            setTextViewText(R.id.appwidget_daily_steps_text, if (hideMinuteCounters?.asBoolean() == true) "?" else BalanceUtils.formatThousands(JalvetixApplication.getInstance().dailyMovementSteps))
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun saveFontSize(appWidgetId: Int, minWidth: Int, minHeight: Int) {
        // Reloading first means the whole map written back below keeps other widgets' stored
        // sizes.
        restoreFontSizes(PreferencesAccessor.getInstance().dailyStepsFontSizes.get())
        // The width is divided by 5 and the smaller of that and the height is used: 110 by 40
        // gives min(22, 40) = 22dp. A 0 in either dimension gives 18.
        fontSizes[appWidgetId] = if (minWidth != 0 && minHeight != 0) minOf(minWidth / 5, minHeight) else 18

        PreferencesAccessor.getInstance().dailyStepsFontSizes.set(fontSizes)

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
        // Sizes are reloaded before removal so that the write below keeps the remaining widgets'
        // entries.
        restoreFontSizes(PreferencesAccessor.getInstance().dailyStepsFontSizes.get())

        appWidgetIds.forEach { appWidgetId ->
            fontSizes.remove(appWidgetId)
        }

        Timber.d("onDeleted ids = %s, result = %s", appWidgetIds.toList(), fontSizes.keys)

        PreferencesAccessor.getInstance().dailyStepsFontSizes.set(fontSizes)
    }

    override fun onDisabled(context: Context) {
        Timber.d("onDisabled")

        // Only the stored map is emptied; the in-memory cache keeps its entries for the life of
        // the process.
        PreferencesAccessor.getInstance().dailyStepsFontSizes.set(emptyMap())
    }

    override fun onEnabled(context: Context) {
        Timber.d("onEnabled")
    }

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("DailyStepsAppWidget: onReceive(%s)", intent.action)

        // The check uses BalanceAppWidget's action constant, and super is skipped for it.
        if (intent.action == BalanceAppWidget.UPDATE_ACTION) {
            updateAllWidgets(context)
        } else {
            // The cache is refilled before super dispatches to onUpdate, so getFontSize can use
            // stored sizes.
            if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
                restoreFontSizes(PreferencesAccessor.getInstance().dailyStepsFontSizes.get())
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
            val intent = Intent(context, DailyStepsAppWidget::class.java)
            intent.action = BalanceAppWidget.UPDATE_ACTION
            return intent
        }
    }
}
