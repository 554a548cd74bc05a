/*
 * Converts between the DTO types, the stored records (GroupData and GroupMemberData, joined in
 * GroupWithMembersData) and the parcelable GroupEntity. GroupDto carries no date that is read
 * here, so every caller passes the date string that the group and its member rows are stamped
 * with. toGroupWithMembers stamps every member row with the group's date. toGroupEntityFromWrapper
 * later keeps only the rows whose date matches. The extension functions at the end only delegate
 * to the top-level functions.
 */
package com.jalvetix.balance.social.group

import com.jalvetix.balance.social.dto.GroupData
import com.jalvetix.balance.social.dto.GroupDto
import com.jalvetix.balance.social.dto.GroupMemberData
import com.jalvetix.balance.social.dto.GroupMemberDto
import com.jalvetix.balance.social.dto.GroupWithMembersData
import app.ble.ByteUtils
import org.threeten.bp.LocalDate

/**
 * Returns a copy of the group for the date given by ByteUtils.toIsoDateString(LocalDate.now()) with every member statistic
 * and every group average set to 0, leaving names, flags and the member list itself unchanged.
 */
fun toZeroStatistics(group: GroupEntity): GroupEntity {
	val date = ByteUtils.toIsoDateString(LocalDate.now())
	// Each member keeps its id, name, flags and image URL; only the six counters are replaced.
	val members = group.members.map {
		it.copy(
			screenTime = 0,
			pickups = 0,
			movementTime = 0,
			activeTime = 0,
			movementSteps = 0,
			activeSteps = 0
		)
	}
	return group.copy(
		date = date,
		screenTimeAverage = 0,
		pickupsAverage = 0,
		movementTimeAverage = 0,
		activeTimeAverage = 0,
		movementStepsAverage = 0,
		activeStepsAverage = 0,
		members = members
	)
}

/**
 * The member DTO supplies neither the group id nor a date, so both are attached here; the row's
 * date must equal the group's date or toGroupEntityFromWrapper will drop it.
 */
fun toMemberRecord(remote: GroupMemberDto, remoteGroupId: Int, date: String): GroupMemberData {
	return GroupMemberData(
		userId = remote.id,
		groupId = remoteGroupId,
		date = date,
		name = remote.name,
		isAdmin = remote.isAdmin,
		isSleeping = remote.isSleeping,
		profileImageUrl = remote.profileImageUrl,
		screenTime = remote.screenSeconds,
		pickups = remote.pickups,
		movementTime = remote.movementSeconds,
		activeTime = remote.activeSeconds,
		movementSteps = remote.movementSteps,
		activeSteps = remote.activeSteps
	)
}

/**
 * The group record is built first so that the member rows can take their date from it.
 */
fun toGroupWithMembers(remote: GroupDto, dateString: String): GroupWithMembersData {
	val wrapper = GroupWithMembersData(
		group = GroupData(
			id = remote.id,
			name = remote.name,
			date = dateString,
			isOpen = remote.isOpen,
			isOwner = remote.isOwner,
			isAdmin = remote.isAdmin,
			ownerId = remote.ownerId,
			joinCode = remote.joinCode,
			visibility = remote.visibility,
			screenTimeAverage = remote.screenTimeAverage,
			pickupsAverage = remote.pickupsAverage,
			movementTimeAverage = remote.movementTimeAverage,
			activeTimeAverage = remote.activeTimeAverage,
			movementStepsAverage = remote.movementStepsAverage,
			activeStepsAverage = remote.activeStepsAverage
		)
	)
	// A null member list becomes an empty list. Every row gets wrapper.group.date, which equals
	// dateString, so all rows match the group's date.
	wrapper.members = remote.members?.map { member ->
		toMemberRecord(member, remote.id, wrapper.group.date)
	} ?: emptyList()
	return wrapper
}

/**
 * Maps straight to the entity without going through the stored records; the member entities carry
 * no date or group id, and a null member list gives no members.
 */
fun toGroupEntity(remote: GroupDto, dateString: String): GroupEntity {
	return GroupEntity(
		id = remote.id,
		name = remote.name,
		date = dateString,
		isOpen = remote.isOpen,
		isOwner = remote.isOwner,
		isAdmin = remote.isAdmin,
		ownerId = remote.ownerId,
		joinCode = remote.joinCode,
		screenTimeAverage = remote.screenTimeAverage,
		pickupsAverage = remote.pickupsAverage,
		movementTimeAverage = remote.movementTimeAverage,
		activeTimeAverage = remote.activeTimeAverage,
		movementStepsAverage = remote.movementStepsAverage,
		activeStepsAverage = remote.activeStepsAverage,
		visibility = remote.visibility,
		members = remote.members?.map { member ->
			toMemberEntityFromDetails(member)
		} ?: emptyList()
	)
}

/**
 * If stored rows exist for two dates, only those equal to group.date survive, in their stored
 * order; if none match, the entity has an empty member list.
 */
fun toGroupEntityFromWrapper(source: GroupWithMembersData): GroupEntity {
	val group = source.group
	return GroupEntity(
		id = group.id,
		name = group.name,
		date = group.date,
		isOpen = group.isOpen,
		isOwner = group.isOwner,
		isAdmin = group.isAdmin,
		ownerId = group.ownerId,
		joinCode = group.joinCode,
		screenTimeAverage = group.screenTimeAverage,
		pickupsAverage = group.pickupsAverage,
		movementTimeAverage = group.movementTimeAverage,
		activeTimeAverage = group.activeTimeAverage,
		movementStepsAverage = group.movementStepsAverage,
		activeStepsAverage = group.activeStepsAverage,
		visibility = group.visibility,
		// only the member rows stored for the group's own date
		members = source.members
			.filter { it.date == group.date }
			.map { member -> toMemberEntityFromRecord(member) }
	)
}

/**
 * The row's groupId and date are dropped, since the entity keeps them only at group level.
 */
fun toMemberEntityFromRecord(source: GroupMemberData): GroupMemberEntity {
	return GroupMemberEntity(
		id = source.userId,
		name = source.name,
		isAdmin = source.isAdmin,
		isSleeping = source.isSleeping,
		profileImageUrl = source.profileImageUrl,
		screenTime = source.screenTime,
		pickups = source.pickups,
		movementTime = source.movementTime,
		activeTime = source.activeTime,
		movementSteps = source.movementSteps,
		activeSteps = source.activeSteps
	)
}

/**
 * The DTO's screenSeconds, movementSeconds and activeSeconds go into screenTime, movementTime and
 * activeTime unchanged.
 */
fun toMemberEntityFromDetails(source: GroupMemberDto): GroupMemberEntity {
	return GroupMemberEntity(
		id = source.id,
		name = source.name,
		isAdmin = source.isAdmin,
		isSleeping = source.isSleeping,
		profileImageUrl = source.profileImageUrl,
		screenTime = source.screenSeconds,
		pickups = source.pickups,
		movementTime = source.movementSeconds,
		activeTime = source.activeSeconds,
		movementSteps = source.movementSteps,
		activeSteps = source.activeSteps
	)
}

/**
 * GroupData has no member field, so the entity's members are not carried into the result.
 */
fun toGroupRecord(source: GroupEntity): GroupData {
	return GroupData(
		id = source.id,
		name = source.name,
		date = source.date,
		isOpen = source.isOpen,
		isOwner = source.isOwner,
		isAdmin = source.isAdmin,
		ownerId = source.ownerId,
		joinCode = source.joinCode,
		visibility = source.visibility,
		screenTimeAverage = source.screenTimeAverage,
		pickupsAverage = source.pickupsAverage,
		movementTimeAverage = source.movementTimeAverage,
		activeTimeAverage = source.activeTimeAverage,
		movementStepsAverage = source.movementStepsAverage,
		activeStepsAverage = source.activeStepsAverage
	)
}

// The extension forms the repository calls the mappers above by
@JvmName("toGroupRecordOf")
fun GroupEntity.toGroupRecord(): GroupData = toGroupRecord(this)

/**
 * Without a distinct JVM name, this extension and the top-level toGroupWithMembers(GroupDto,
 * String) would compile to the same static signature and clash.
 */
@JvmName("toGroupWithMembersOf")
fun GroupDto.toGroupWithMembers(dateString: String): GroupWithMembersData = toGroupWithMembers(this, dateString)

/**
 * No JvmName is needed here because the top-level function has a different name.
 */
fun GroupDto.toEntity(dateString: String): GroupEntity = toGroupEntity(this, dateString)

fun GroupWithMembersData.toEntity(): GroupEntity = toGroupEntityFromWrapper(this)

/**
 * As with toGroupRecord, the JvmName avoids a clash with the top-level
 * toZeroStatistics(GroupEntity).
 */
@JvmName("toZeroStatisticsOf")
fun GroupEntity.toZeroStatistics(): GroupEntity = toZeroStatistics(this)
