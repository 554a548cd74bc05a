/*
 * Orders GroupEntity elements by name with the supplied comparator; any other element type throws
 * ClassCastException at the cast.
 */
package com.jalvetix.balance.view

import com.jalvetix.balance.social.group.GroupEntity
import java.util.Comparator

class KeyedComparator<T>(
        private val comparator: Comparator<Any?>
) : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return comparator.compare((o1 as GroupEntity).name, (o2 as GroupEntity).name)
    }
}
