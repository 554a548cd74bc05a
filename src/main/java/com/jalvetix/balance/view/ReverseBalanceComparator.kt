/*
 * Orders HistoryItem elements newest first because the arguments to compareValues are swapped, so
 * a null date sorts last.
 */
package com.jalvetix.balance.view

import com.jalvetix.balance.history2.HistoryItem
import java.util.Comparator

class ReverseBalanceComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(
                (o2 as HistoryItem).date,
                (o1 as HistoryItem).date
        )
    }
}
