/*
 * Member record flattened into a Parcel as id, nick, secondsPerDay, then profileImageUrl, with
 * CREATOR reading the same four values in the same order.
 */
package com.jalvetix.balance.device.entity

import android.os.Parcel
import android.os.Parcelable

data class HcMemberEntity(
    val id: Int,
    val nick: String,
    val secondsPerDay: Int,
    val profileImageUrl: String
) : Parcelable {
    /**
     * memberId returns id; it stores nothing.
     */
    val memberId get() = id

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HcMemberEntity> = object : Parcelable.Creator<HcMemberEntity> {
            override fun createFromParcel(source: Parcel): HcMemberEntity {
                // Both strings are non-null properties, so writeToParcel never writes a null that
                // the !! reads would reject.
                return HcMemberEntity(
                    source.readInt(),
                    source.readString()!!,
                    source.readInt(),
                    source.readString()!!
                )
            }

            override fun newArray(size: Int): Array<HcMemberEntity?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) =
        dest.run {
            writeInt(id)
            writeString(nick)
            writeInt(secondsPerDay)
            writeString(profileImageUrl)
        }
}
