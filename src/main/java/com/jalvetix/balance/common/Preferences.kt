package com.jalvetix.balance.common

import android.content.Context
import com.jalvetix.balance.ui.AppPreferences
import com.jalvetix.balance.ui.formatDataSize
import com.jalvetix.balance.ui.hasActiveSession
import com.jalvetix.balance.ui.languageString
import com.jalvetix.balance.ui.logResponse
import com.jalvetix.balance.ui.prefs
import com.jalvetix.balance.ui.runDelayed
import retrofit2.Response

/**
 * The application reaches the preferences and a few ui helpers under these names: they are the same
 * AppPreferences, installed by Preferences.init, and the helpers of ui/BalanceUtils.kt.
 */
typealias Preferences = AppPreferences

/**
 * This is a getter, so each read returns whatever prefs holds at that moment.
 */
val preferences: AppPreferences get() = prefs

fun getLanguage(context: Context): String? = context.languageString

fun bytesForHuman(kb: Int): String = formatDataSize(kb)

fun logErrorResponse(response: Response<*>?): Any = logResponse(response)

/**
 * Delegates to runDelayed with its default delay.
 */
fun runOnMainThread(call: () -> Unit) = runDelayed(call = call)

fun isUsingTracker(): Boolean = hasActiveSession()
