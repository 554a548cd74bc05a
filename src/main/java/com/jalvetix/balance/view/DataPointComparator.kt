/*
 * Orders items by ascending date, and compareValues puts a null date first; any element that is
 * not a StatHistoryLogItem throws ClassCastException.
 */
package com.jalvetix.balance.view

import com.jalvetix.balance.data.StatHistoryLogItem
import java.util.Comparator

class DataPointComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(
                (o1 as StatHistoryLogItem).date,
                (o2 as StatHistoryLogItem).date
        )
    }
}
