/*
 * Device record that can cross Android Parcel boundaries, flattened as id, name, state, then
 * shutdownAt; CREATOR reads the same four values back in that order, so both sides must change
 * together.
 */
package com.jalvetix.balance.device.entity

import android.os.Parcel
import android.os.Parcelable
import org.threeten.bp.LocalDateTime

data class HcDeviceEntity(
    val id: Int,
    val name: String,
    val state: String,
    val shutdownAt: LocalDateTime?
) : Parcelable {
    /**
     * deviceId returns id and extra returns shutdownAt; neither holds its own state.
     */
    val deviceId get() = id
    val extra get() = shutdownAt

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HcDeviceEntity> = object : Parcelable.Creator<HcDeviceEntity> {
            override fun createFromParcel(source: Parcel): HcDeviceEntity {
                return HcDeviceEntity(
                    source.readInt(),
                    source.readString()!!,
                    source.readString()!!,
                    source.readSerializable() as LocalDateTime?
                )
            }

            override fun newArray(size: Int): Array<HcDeviceEntity?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) =
        dest.run {
            writeInt(id)
            writeString(name)
            writeString(state)
            // shutdownAt goes through Java serialization, so a null value comes back as null.
            writeSerializable(shutdownAt)
        }
}
