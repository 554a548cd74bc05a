package com.jalvetix.balance.device.entities

// The package HcDetailsFragment and HcSettingsFragment import these entities from.
typealias HcDeviceEntity = com.jalvetix.balance.device.entity.HcDeviceEntity
/**
 * These are aliases, not copies: both package names denote the same entity classes.
 */
typealias HcMemberEntity = com.jalvetix.balance.device.entity.HcMemberEntity
