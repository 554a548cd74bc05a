/*
 * Moderator id and nick, also reachable as ModeratorDto.
 */
package com.jalvetix.balance.device.dto

data class HcModeratorDto(
    val id: Int,
    val nick: String
)

typealias ModeratorDto = HcModeratorDto
