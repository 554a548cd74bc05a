/*
 * Moderator id and name, parcelled as an int then a string; HcEntity embeds it inline by calling
 * writeToParcel and CREATOR.createFromParcel directly.
 */
package com.jalvetix.balance.device.entity

import android.os.Parcel
import android.os.Parcelable

data class HcModeratorEntity(
    val id: Int,
    val name: String
) : Parcelable {
    val moderatorId get() = id

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HcModeratorEntity> = object : Parcelable.Creator<HcModeratorEntity> {
            // No class header precedes these fields, so this must be called exactly where the
            // moderator was written.
            override fun createFromParcel(source: Parcel): HcModeratorEntity {
                return HcModeratorEntity(
                    source.readInt(),
                    source.readString()!!
                )
            }

            override fun newArray(size: Int): Array<HcModeratorEntity?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) =
        dest.run {
            writeInt(id)
            writeString(name)
        }
}
