/*
 * Holds one member's flags, profile image and six daily counters, and passes them through a
 * Parcel. It is written and read either alone or nested inside a GroupEntity parcel.
 */
package com.jalvetix.balance.social.group

import android.os.Parcel
import android.os.Parcelable

data class GroupMemberEntity(
	val id: Int,
	val name: String,
	val isAdmin: Boolean,
	val isSleeping: Boolean,
	val profileImageUrl: String?,
	val screenTime: Int,
	val pickups: Int,
	val movementTime: Int,
	val activeTime: Int,
	val movementSteps: Int,
	val activeSteps: Int
) : Parcelable {

	override fun describeContents(): Int = 0
	/**
	 * profileImageUrl may be null and is written as is. The creator reads it without !!, so a null
	 * value survives the round trip.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeInt(id)
		parcel.writeString(name)
		parcel.writeInt(if (isAdmin) 1 else 0)
		parcel.writeInt(if (isSleeping) 1 else 0)
		parcel.writeString(profileImageUrl)
		parcel.writeInt(screenTime)
		parcel.writeInt(pickups)
		parcel.writeInt(movementTime)
		parcel.writeInt(activeTime)
		parcel.writeInt(movementSteps)
		parcel.writeInt(activeSteps)
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<GroupMemberEntity> = GroupMemberEntityCreator()
	}

	class GroupMemberEntityCreator : Parcelable.Creator<GroupMemberEntity> {

		/**
		 * The reads follow writeToParcel field for field. Inside a GroupEntity parcel, this leaves
		 * the parcel positioned at the next member.
		 */
		override fun createFromParcel(parcel: Parcel): GroupMemberEntity =
			GroupMemberEntity(
				parcel.readInt(),
				parcel.readString()!!,
				parcel.readInt() != 0,
				parcel.readInt() != 0,
				parcel.readString(),
				parcel.readInt(),
				parcel.readInt(),
				parcel.readInt(),
				parcel.readInt(),
				parcel.readInt(),
				parcel.readInt()
			)

		override fun newArray(size: Int): Array<GroupMemberEntity?> = arrayOfNulls(size)
	}
}
