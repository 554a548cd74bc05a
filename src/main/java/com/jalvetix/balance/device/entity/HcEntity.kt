/*
 * Group record with time counters, a moderator and optional member and device lists, made
 * Parcelable by hand. writeToParcel flattens the fields in a fixed order and lets nested entities
 * write themselves; CREATOR reads that sequence back, rebuilding nested objects through their own
 * CREATORs because no class names are stored, so both sides must change together.
 */
package com.jalvetix.balance.device.entity

import android.os.Parcel
import android.os.Parcelable

data class HcEntity(
    val id: Int,
    val name: String,
    val secondsPerDay: Int,
    val remainingSeconds: Int,
    val isModerator: Boolean,
    val moderator: HcModeratorEntity,
    val members: List<HcMemberEntity>?,
    val devices: List<HcDeviceEntity>?
) : Parcelable {
    val clubId get() = id

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HcEntity> = object : Parcelable.Creator<HcEntity> {
            override fun createFromParcel(source: Parcel): HcEntity {
                // Booleans travel as 1 or 0; any non-zero int reads as true.
                return HcEntity(
                    source.readInt(),
                    source.readString()!!,
                    source.readInt(),
                    source.readInt(),
                    source.readInt() != 0,
                    HcModeratorEntity.CREATOR.createFromParcel(source),
                    if (source.readInt() != 0) {
                        // MutableList runs the initializer once per index, consuming exactly size
                        // members in order.
                        MutableList(source.readInt()) {
                            HcMemberEntity.CREATOR.createFromParcel(source)
                        }
                    } else null,
                    if (source.readInt() != 0) {
                        MutableList(source.readInt()) {
                            HcDeviceEntity.CREATOR.createFromParcel(source)
                        }
                    } else null
                )
            }

            override fun newArray(size: Int): Array<HcEntity?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(secondsPerDay)
        parcel.writeInt(remainingSeconds)
        parcel.writeInt(if (isModerator) 1 else 0)
        moderator.writeToParcel(parcel, 0)
        // Each list is written as a presence flag, then its size and items
        if (members != null) {
            parcel.writeInt(1)
            // For two members this writes 1, 2, then each member's four fields; a null list writes
            // only 0.
            parcel.writeInt(members.size)
            members.forEach { it.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
        if (devices != null) {
            parcel.writeInt(1)
            parcel.writeInt(devices.size)
            devices.forEach { it.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
    }
}
