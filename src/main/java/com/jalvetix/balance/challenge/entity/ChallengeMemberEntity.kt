/*
 * Holds one member's nickname, progress value, last update time and flags, and writes them to a
 * Parcel so a ChallengeEntity can carry its members. The Parcel constructor must read the fields
 * in the order writeToParcel writes them. isMe is what ChallengeEntity.isMember looks for.
 */
package com.jalvetix.balance.challenge.entity

import android.os.Parcel
import android.os.Parcelable
import org.threeten.bp.LocalDateTime

/**
 * The defaults let a member be built from a nickname alone; updatedAt then takes the time of
 * construction.
 */
data class ChallengeMemberEntity(
    val nick: String,
    val isMe: Boolean = false,
    val profileUrl: String? = null,
    val value: Int = 0,
    val updatedAt: LocalDateTime = LocalDateTime.now(),
    val isAdmin: Boolean = false
) : Parcelable {
    /**
     * profileUrl is the only string read without !!, because it may be null. Booleans travel as 1
     * or 0.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readInt(),
        parcel.readSerializable() as LocalDateTime,
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nick)
        parcel.writeInt(if (isMe) 1 else 0)
        parcel.writeString(profileUrl)
        parcel.writeInt(value)
        parcel.writeSerializable(updatedAt)
        parcel.writeInt(if (isAdmin) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChallengeMemberEntity> {
        override fun createFromParcel(parcel: Parcel): ChallengeMemberEntity {
            return ChallengeMemberEntity(parcel)
        }

        override fun newArray(size: Int): Array<ChallengeMemberEntity?> {
            return arrayOfNulls(size)
        }
    }
}
