package com.jalvetix.balance.device.entity

// The names the device screens and the hc repository use for these entities.
typealias ClubEntity = HcEntity
/**
 * Each alias is the same type, so values pass between names without conversion.
 */
typealias DeviceEntity = HcDeviceEntity
typealias MemberEntity = HcMemberEntity
typealias ModeratorEntity = HcModeratorEntity
