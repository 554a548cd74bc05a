/*
 * Supplies today's date from the system clock in the default time zone, read again on each call.
 */
package com.jalvetix.balance.util

import org.threeten.bp.LocalDate

class SystemTodayProvider : TodayProvider {
    override fun today(): LocalDate = LocalDate.now()

}
