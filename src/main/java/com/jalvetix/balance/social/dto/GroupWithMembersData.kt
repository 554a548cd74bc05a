/*
 * A group row plus the members matched on id alone, so a group stored for several dates shares one
 * member list.
 */
package com.jalvetix.balance.social.dto

import androidx.room.Embedded
import androidx.room.Relation

data class GroupWithMembersData(
    @Embedded val group: GroupData
) {
    @Relation(
        parentColumn = "id",
        entityColumn = "groupId"
    )
    var members: List<GroupMemberData> = emptyList()
}
