/*
 * Room type converters that map column values to Kotlin types and back; each nullable one passes
 * null straight through, and the unannotated functions at the end only forward to the annotated
 * ones.
 */
package com.jalvetix.balance.data

import android.os.ParcelUuid
import androidx.room.TypeConverter
import com.jalvetix.balance.social.dto.Visibility
import java.sql.Timestamp
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

class Converters {

    @TypeConverter
    fun timestampToMillis(ts: Timestamp?): Long? {
        return ts?.time
    }

    @TypeConverter
    fun millisToTimestamp(millis: Long?): Timestamp? {
        return millis?.let { Timestamp(it) }
    }


    @TypeConverter
    fun groupTypeToString(groupType: Visibility): String {
        return groupType.value
    }

    /**
     * Uses the stored int as an index into values(), so reordering ScreenEventType changes what
     * stored rows mean, and an int outside 0..2 throws.
     */
    @TypeConverter
    fun intToScreenEventType(int: Int?): ScreenEventType? {
        return int?.let { ScreenEventType.values()[it] }
    }

    /**
     * Interprets the value in the device's current zone, so the same millis read back after a zone
     * change give a different wall-clock time.
     */
    @TypeConverter
    fun localDateTimeToMillis(localDateTime: LocalDateTime?): Long? {
        return localDateTime?.let { it.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
    }

    @TypeConverter
    fun screenEventTypeToInt(screenEventType: ScreenEventType?): Int? {
        return screenEventType?.ordinal
    }

    @TypeConverter
    fun stringToVisibility(string: String?): Visibility? {
        // Any string other than the incognito value, including an unknown one, maps to
        // VISIBILITY_TRANSPARENT.
        return string?.let { if (it == Visibility.VISIBILITY_INCOGNITO.value) Visibility.VISIBILITY_INCOGNITO else Visibility.VISIBILITY_TRANSPARENT }
    }

    @TypeConverter
    fun millisToLocalDateTime(millis: Long?): LocalDateTime? {
        return millis?.let { LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()) }
    }
    @TypeConverter
    fun uuidToString(uuid: ParcelUuid): String {
        return uuid.toString()
    }

    // The names the Impls use for the conversions above.
    fun dateToTimestamp(localDateTime: LocalDateTime?) = localDateTimeToMillis(localDateTime)

    fun fromTimestamp(millis: Long?) = millisToLocalDateTime(millis)

    fun fromDateTime(localDateTime: LocalDateTime?) = localDateTimeToMillis(localDateTime)

    fun toDateTime(millis: Long?) = millisToLocalDateTime(millis)

    /**
     * Overloads fromTimestamp(Long?) above; Kotlin picks between them by argument type.
     */
    fun fromTimestamp(ts: Timestamp?) = timestampToMillis(ts)

    fun toTimestamp(millis: Long?) = millisToTimestamp(millis)
}
