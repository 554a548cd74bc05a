/*
 * Single-method source of the current LocalDate, implemented by SystemTodayProvider.
 */
package com.jalvetix.balance.util

import org.threeten.bp.LocalDate

interface TodayProvider {
    fun today() : LocalDate
}
