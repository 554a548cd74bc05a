/*
 * Holds one group's snapshot for a single date: identity, the viewer's role flags, join code,
 * visibility, six group averages and the member list. It can be passed through an Android Parcel.
 * writeToParcel writes the fields in a fixed order, and GroupEntityCreator reads them back in
 * exactly that order, so any field added or reordered must change both in step.
 */
package com.jalvetix.balance.social.group

import android.os.Parcel
import android.os.Parcelable
import com.jalvetix.balance.social.dto.Visibility

data class GroupEntity(
	val id: Int,
	val name: String,
	val date: String,
	val isOpen: Boolean,
	val isOwner: Boolean,
	val isAdmin: Boolean,
	val ownerId: Int,
	val joinCode: String,
	val screenTimeAverage: Int,
	val pickupsAverage: Int,
	val movementTimeAverage: Int,
	val activeTimeAverage: Int,
	val movementStepsAverage: Int,
	val activeStepsAverage: Int,
	val visibility: Visibility,
	val members: List<GroupMemberEntity>
) : Parcelable {

	override fun describeContents(): Int = 0
	/**
	 * Booleans are written as the ints 1 or 0 and read back as true for any non-zero value.
	 */
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeInt(id)
		parcel.writeString(name)
		parcel.writeString(date)
		parcel.writeInt(if (isOpen) 1 else 0)
		parcel.writeInt(if (isOwner) 1 else 0)
		parcel.writeInt(if (isAdmin) 1 else 0)
		parcel.writeInt(ownerId)
		parcel.writeString(joinCode)
		parcel.writeInt(screenTimeAverage)
		parcel.writeInt(pickupsAverage)
		parcel.writeInt(movementTimeAverage)
		parcel.writeInt(activeTimeAverage)
		parcel.writeInt(movementStepsAverage)
		parcel.writeInt(activeStepsAverage)
		// The enum is stored by its constant name and restored with valueOf, so renaming a
		// Visibility constant breaks reading parcels written before the rename.
		parcel.writeString(visibility.name)
		// The count comes first so the reader knows how many member blocks follow; each member
		// writes its own fields directly into this same parcel.
		parcel.writeInt(members.size)
		members.forEach { it.writeToParcel(parcel, 0) }
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<GroupEntity> = GroupEntityCreator()
	}

	class GroupEntityCreator : Parcelable.Creator<GroupEntity> {

		/**
		 * name, date and joinCode are non-null when written, so the !! reads only fail if the
		 * parcel is out of step with writeToParcel.
		 */
		override fun createFromParcel(parcel: Parcel): GroupEntity =
			GroupEntity(
				parcel.readInt(),
				parcel.readString()!!,
				parcel.readString()!!,
				parcel.readInt() != 0,
				parcel.readInt() != 0,
				parcel.readInt() != 0,
				parcel.readInt(),
				parcel.readString()!!,
				parcel.readInt(),
				parcel.readInt(),
				parcel.readInt(),
				parcel.readInt(),
				parcel.readInt(),
				parcel.readInt(),
				Visibility.valueOf(parcel.readString()!!),
				parcel.readInt().let { size ->
					ArrayList<GroupMemberEntity>(size).apply {
						// With size 3, this reads three member blocks in a row, each consuming
						// exactly the fields that GroupMemberEntity.writeToParcel wrote.
						repeat(size) {
							add(
								GroupMemberEntity.CREATOR.createFromParcel(
									parcel
								)
							)
						}
					}
				}
			)

		override fun newArray(size: Int): Array<GroupEntity?> = arrayOfNulls(size)
	}
}
