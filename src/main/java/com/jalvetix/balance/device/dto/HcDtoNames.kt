package com.jalvetix.balance.device.dto

// The names the hc client (device/remote) uses for these requests and answers.
typealias HcInfo = HcDto
typealias DeviceInfo = HcDeviceDto
typealias DeviceRegistrationBody = HcCreateRequest
typealias DeviceStateBody = DeviceStateRequest
typealias MemberInviteBody = HcMemberAddRequest
typealias MemberUpdateRequest = HcMemberUpdateRequest
/**
 * These are aliases only: each pair names the same class, so values pass between the names without
 * conversion.
 */
typealias HcWithChildren = HcData
