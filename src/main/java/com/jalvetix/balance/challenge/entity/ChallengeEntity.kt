/*
 * Holds one challenge as an immutable value that Android can pass between components through a
 * Parcel. writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order, so the two must change together. Members
 * are nested ChallengeMemberEntity records written into the same parcel after their count.
 */
package com.jalvetix.balance.challenge.entity

import android.os.Parcel
import android.os.ParcelUuid
import android.os.Parcelable
import com.jalvetix.balance.challenge.ChallengeMode
import com.jalvetix.balance.challenge.ChallengeType
import org.threeten.bp.LocalDateTime

data class ChallengeEntity(
    val uuid: ParcelUuid,
    val owner: Boolean,
    val category: ChallengeType,
    val mode: ChallengeMode,
    val template: Boolean,
    val goal: Int,
    val value: Int,
    val name: String,
    val reward: String,
    val rules: String,
    val joinCode: String,
    val memberCount: Int,
    val startTime: LocalDateTime,
    val endTime: LocalDateTime,
    val created: LocalDateTime,
    val members: List<ChallengeMemberEntity>
) : Parcelable {

    // The other names the code reads these fields under
    val id get() = uuid
    val isOwner get() = owner
    /**
     * type returns mode, not category, so writeToParcel writes the category name first and then
     * the mode name under this alias.
     */
    val type get() = mode
    val isTemplate get() = template
    val challengeInfo get() = rules
    /**
     * updatedAt is the created time, so writing updatedAt stores created.
     */
    val updatedAt get() = created

    /**
     * Reads follow writeToParcel's order exactly. An enum name with no matching constant makes
     * valueOf throw. The !! reads depend on writeToParcel writing only non-null strings in those
     * slots.
     */
    constructor(parcel: Parcel) : this(
        ParcelUuid.CREATOR.createFromParcel(parcel),
        parcel.readInt() != 0,
        ChallengeType.valueOf(parcel.readString()!!),
        ChallengeMode.valueOf(parcel.readString()!!),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readSerializable() as LocalDateTime,
        parcel.readSerializable() as LocalDateTime,
        parcel.readSerializable() as LocalDateTime,
        parcel.let {
            // The count comes first, then that many members are read from the same parcel; a count
            // of 2 takes the next two member records.
            val size = it.readInt()
            return@let MutableList<ChallengeMemberEntity>(size) {
                ChallengeMemberEntity.CREATOR.createFromParcel(parcel)
            }
        }
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        id.writeToParcel(dest, 0)
        dest.writeInt(if (isOwner) 1 else 0)
        dest.writeString(category.name)
        dest.writeString(type.name)
        dest.writeInt(if (isTemplate) 1 else 0)
        dest.writeInt(goal)
        dest.writeInt(value)
        dest.writeString(name)
        dest.writeString(reward)
        dest.writeString(challengeInfo)
        dest.writeString(joinCode)
        dest.writeInt(memberCount)
        dest.writeSerializable(startTime)
        dest.writeSerializable(endTime)
        dest.writeSerializable(updatedAt)
        // The size must come before the members because the reader needs it to know how many
        // records to take.
        dest.writeInt(members.size)
        members.forEach { it.writeToParcel(dest, 0) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChallengeEntity> {
        override fun createFromParcel(parcel: Parcel): ChallengeEntity {
            return ChallengeEntity(parcel)
        }

        override fun newArray(size: Int): Array<ChallengeEntity?> {
            return arrayOfNulls(size)
        }
    }
}
