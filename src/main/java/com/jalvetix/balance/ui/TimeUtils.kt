/*
 * Converts between epoch milliseconds and threetenbp LocalDateTime, ZonedDateTime and LocalDate,
 * always in the device's default zone as read at call time. It also formats durations as clock
 * strings or as Android spannable text, where each unit label is a plural resource picked by the
 * count it follows. Date patterns go either to ByteUtils.formatTime or to a DateTimeFormatter
 * built on each call. Many functions are thin aliases of a few implementations, and the TimeUtils
 * object repeats them as plain methods. No state is shared, so calls can come in any order.
 */
package com.jalvetix.balance.ui

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import app.ble.ByteUtils
import app.ble.formatDateTime
import com.jalvetix.balance.R
import com.jalvetix.balance.ui.toLocalDateTimeSystemDefault as toLocalDateTimeInSystemZone
import com.jalvetix.balance.ui.toUtcZonedDateTime as toZonedDateTimeInSystemZone
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.sql.Timestamp
import java.util.concurrent.TimeUnit

/**
 * Minutes are not capped at 59, so 3725 s gives "62:05". Kotlin's / and % truncate toward zero, so
 * the minute and second split only holds for non-negative input.
 */
fun formatSecondsAsClock(totalSeconds: Int): String {
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%02d:%02d".format(minutes, seconds)
}

/**
 * Long form of formatSecondsAsClock with the same arithmetic, for totals beyond Int range.
 */
fun formatLongSecondsAsClock(totalSecond: Long): String {
    val minutes = totalSecond / 60
    val seconds = totalSecond % 60
    return "%02d:%02d".format(minutes, seconds)
}

/**
 * Delegates to ByteUtils.formatTime, and the default pattern asks for a date without time.
 */
fun formatEpochMillis(time: Long, format: String = "yyyy-MM-dd"): String {
    return ByteUtils.formatTime(time, format)
}

/**
 * Gives the minutes since local midnight in the system default zone: an instant at 14:35 local
 * time gives 14 * 60 + 35 = 875.
 */
fun dayMinutesOfMillis(milis: Long) = milis.toLocalDateTime().let { it.hour * 60 + it.minute }

fun LocalDateTime.toDayMinutes(): Int {
    return this.hour * 60 + this.minute
}

/**
 * Reads the value as wall-clock time in the system default zone. For a time inside a
 * daylight-saving gap, java.time's atZone shifts it forward, and in an overlap it takes the
 * earlier offset, so the millis may not match the written time.
 */
fun LocalDateTime.toEpochMillis(): Long {
    return atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
}

/**
 * Uses a 24-hour pattern, rendered in the system default zone.
 */
fun formatHourMinute(millis: Long): String {
    return DateTimeFormatter.ofPattern("HH:mm")
        .format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()))
}

fun formatHourMinuteSecond(millis: Long): String {
    return DateTimeFormatter.ofPattern("HH:mm:ss")
        .format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()))
}

/**
 * Uses whatever zone is the default when called, so the same millis give a different LocalDateTime
 * after the device zone changes.
 */
fun Long.toLocalDateTime(): LocalDateTime = LocalDateTime
    .ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())

/**
 * Keeps the instant, moves it into the system default zone, then drops the zone.
 */
fun ZonedDateTime.toLocalDateTimeSystemDefault(): LocalDateTime {
    return withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
}

fun formatMillisWithPattern(millis: Long, format: String): String {
    return ByteUtils.formatTime(millis, format)
}

/**
 * Attaches the system default zone to the local value, not UTC, so the instant is the one
 * toEpochMillis computes.
 */
fun LocalDateTime.toUtcZonedDateTime(): ZonedDateTime {
    return this.atZone(ZoneId.systemDefault())
}

fun Long.toZonedDateTime(): ZonedDateTime {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(this), ZoneId.systemDefault())
}

// The duration is given in seconds
fun Context.asDayHourMinuteLowercaseString(seconds: Int, padding: String = " "): SpannableStringBuilder {
    // Days are unbounded while hours wrap at 24. For example, 93784 s gives 4 s and 1563 min,
    // which is 3 min and 26 h, which is 2 h and 1 day.
    val timeSeconds = seconds % 60
    val totalMinutes = seconds / 60
    val timeMinutes = totalMinutes % 60
    val timeHours = (totalMinutes / 60) % 24
    val timeDays = (totalMinutes / 60) / 24

    // All four parts are always appended, even when zero. Each number is followed by a plural
    // label chosen by that number and drawn at 60% size. Padding surrounds every number except the
    // leading days value.
    val str = SpannableStringBuilder()
            .append("$timeDays$padding")
            .append(resources.getQuantityText(R.plurals.day_abbreviation, timeDays), RelativeSizeSpan(0.6f), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            .append("$padding$timeHours$padding")
            .append(resources.getQuantityText(R.plurals.hour_abbreviation, timeHours), RelativeSizeSpan(0.6f), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            .append("$padding$timeMinutes$padding")
            .append(resources.getQuantityText(R.plurals.minute_abbreviation, timeMinutes), RelativeSizeSpan(0.6f), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            .append("$padding$timeSeconds$padding")
            .append(resources.getQuantityText(R.plurals.second_abbreviation, timeSeconds), RelativeSizeSpan(0.6f), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    return str
}

/**
 * Hours do not wrap at 24, so 125 gives 2 hours and 5 minutes. A plain space always follows each
 * number, and padding sits only between the hour label and the minute value.
 */
fun Context.asHourMinuteString(minutes: Int, padding: String): SpannableStringBuilder {
    val timeHours = minutes / 60
    val timeMinutes = minutes % 60
    val str = SpannableStringBuilder()
            .append("$timeHours ")
            .append(resources.getQuantityText(R.plurals.hour_abbreviation, timeHours), RelativeSizeSpan(0.6f), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            .append("$padding")
            .append("$timeMinutes ")
            .append(resources.getQuantityText(R.plurals.minute_abbreviation, timeMinutes), RelativeSizeSpan(0.6f), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return str
}

fun formatSecondsAsMinClock(totalSeconds: Int): String {
    val minutes = (totalSeconds / 60)
    val seconds = totalSeconds % 60
    return "%02d:%02d".format(minutes, seconds)
}

/**
 * Hours are unbounded and padded to at least two digits: 3725 gives "01:02:05" and 360000 gives
 * "100:00:00".
 */
fun formatSecondsAsHourClock(totalSeconds: Int): String {
    val hr = totalSeconds / 3600
    val min = (totalSeconds / 60) % 60
    val sec = totalSeconds % 60
    return "%02d:%02d:%02d".format(hr, min, sec)
}

/**
 * Gives the number, a space, then the plural minute label at 60% size.
 */
fun Context.asMinuteString(minutes: Int): SpannableStringBuilder {
    val str = SpannableStringBuilder()
            .append("$minutes")
            .append(' ')
            .append(resources.getQuantityText(R.plurals.minute_abbreviation, minutes), RelativeSizeSpan(0.6f), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return str
}

/**
 * 50 gives 2 days and 2 hours. The letters follow the numbers with no space and at normal size,
 * unlike the abbreviation forms.
 */
fun Context.asShortDaysHours(hours: Int, padding: String = " "): SpannableStringBuilder {
    val timeDays = hours / 24
    val timeHours = hours % 24
    val str = SpannableStringBuilder()
            .append("$timeDays")
            .append(resources.getQuantityText(R.plurals.days_letter, timeDays))
            .append(padding)
            .append("$timeHours")
            .append(resources.getQuantityText(R.plurals.hour_letter, timeHours))
    return str
}

/**
 * 135 gives "2", the hour letter, the padding, "15" and the minute letter.
 */
fun Context.asShortHourMinuteString(minutes: Int, padding: String = " "): SpannableStringBuilder {
    val timeHours = minutes / 60
    val timeMinutes = minutes % 60
    val str = SpannableStringBuilder()
            .append("$timeHours")
            .append(resources.getQuantityText(R.plurals.hour_letter, timeHours))
            .append(padding)
            .append("$timeMinutes")
            .append(resources.getQuantityText(R.plurals.minute_letter, timeMinutes))
    return str
}

fun Context.asShortMinuteString(minutes: Int): SpannableStringBuilder {
    val str = SpannableStringBuilder()
            .append("$minutes")
            .append(resources.getQuantityText(R.plurals.minute_letter, minutes))
    return str
}

/**
 * Milliseconds are truncated to whole seconds, so 1999 ms counts as 1 s. Hours appear only from 60
 * minutes up, and minutes only from 60 seconds up. Each part ends with a space, so 3725000 gives
 * "1h 2m 5s " and 45000 gives "45s ".
 */
fun formatElapsedMillis(subject: Long): String {
    val stringBuilder = StringBuilder()
    val seconds = TimeUnit.MILLISECONDS.toSeconds(subject)
    val minutes: Long = seconds / 60
    if (minutes > 0) {
        val hours = minutes / 60
        if (hours > 0) {
            stringBuilder.append(hours).append("h ")
        }
        stringBuilder.append(minutes % 60).append("m ")
    }
    stringBuilder.append(seconds % 60).append("s ")
    return stringBuilder.toString()
}

fun LocalDate.dateString(): String {
    return this.format("yyyy-MM-dd")
}

fun LocalDateTime.dateString(): String {
    return this.format("yyyy-MM-dd")
}

fun LocalDate.format(formatString: String): String {
    val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern(formatString)
    return this.format(formatter)
}

fun LocalDateTime.format(formatString: String): String {
    val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern(formatString)
    return this.format(formatter)
}

fun formatFullDateTimeMillis(millis: Long): CharSequence = ByteUtils.formatTime(millis, "yyyy-MM-dd HH:mm.ss")

fun Timestamp.fullDateString(): CharSequence {
    return formatFullDateTimeMillis(time)
}

/**
 * 59 gives the minutes-only form, while 60 or more gives hours and minutes, such as 60 giving 1
 * hour and 0 minutes.
 */
fun Context.getDurationString(minutes: Int): SpannableStringBuilder {
    val isLongerThanOrEqualOneHour = (minutes / 60) >= 1
    return if (isLongerThanOrEqualOneHour) {
        asShortHourMinuteString(minutes)
    } else {
        asShortMinuteString(minutes)
    }
}

/**
 * Gives midnight of the date, with no zone attached.
 */
fun toStartOfDay(dateTime: LocalDate): LocalDateTime {
    return LocalDateTime.of(dateTime, LocalTime.of(0, 0))
}

/**
 * LocalDate.now() reads the system clock in the default zone at call time.
 */
fun startOfToday(): LocalDateTime = toStartOfDay(LocalDate.now())

/**
 * Gives the epoch millis of today's local midnight, via the system default zone.
 */
fun todayStartMillis(): Long = localDateTimeToMillis(startOfToday())

fun formatNow() = ByteUtils.formatTime(System.currentTimeMillis())

fun localDateTimeToMillis(localDateTime: LocalDateTime): Long {
    return localDateTime.toEpochMillis()
}

/**
 * With the default "uuuu-MM-dd", text that does not match the pattern throws
 * DateTimeParseException.
 */
fun String.parseDate(format: String = "uuuu-MM-dd"): LocalDate {
    return LocalDate.parse(this, DateTimeFormatter.ofPattern(format))
}

// The forms callers use for the helpers above
@JvmName("formatFullDateTimeMillisOf")
fun Long.formatFullDateTimeMillis(): CharSequence = formatFullDateTimeMillis(this)

fun formatMillisDateTime(millis: Long): CharSequence = formatFullDateTimeMillis(millis)

fun LocalDateTime.formatWith(pattern: String): String = format(pattern)

fun formatLocalDateWith(date: LocalDate, pattern: String): String = date.format(pattern)

fun formatLocalDateTimeDate(dateTime: LocalDateTime): String = dateTime.dateString()

fun Context.asMinutesString(minutes: Int): SpannableStringBuilder = asMinuteString(minutes)

fun Context.asMinutesText(minutes: Int): SpannableStringBuilder = asMinuteString(minutes)

fun Context.asHoursString(hours: Int): SpannableStringBuilder = asShortDaysHours(hours)

fun Context.asHoursText(hours: Int): SpannableStringBuilder = asShortDaysHours(hours)

/**
 * Each method calls its top-level function by its fully qualified name, because inside this object
 * a member of the same name would be chosen instead and the call would recurse.
 * TimeUtils.startOfToday returns millis, while the top-level startOfToday returns a LocalDateTime.
 */
object TimeUtils {
    fun dateString(millis: Long): String = com.jalvetix.balance.ui.formatEpochMillis(millis)

    fun formatDateString(millis: Long): String = dateString(millis)

    fun formatDayKey(millis: Long): String = com.jalvetix.balance.ui.formatEpochMillis(millis)

    fun formatEpochMillis(millis: Long, format: String = "yyyy-MM-dd"): String =
        com.jalvetix.balance.ui.formatEpochMillis(millis, format)

    fun formatMillisWithPattern(millis: Long, format: String): String =
        com.jalvetix.balance.ui.formatMillisWithPattern(millis, format)

    fun formatDateTime(millis: Long): String = millis.formatDateTime()

    fun formatFullDateTimeMillis(millis: Long): CharSequence = com.jalvetix.balance.ui.formatFullDateTimeMillis(millis)

    fun formatFullDateString(timestamp: Timestamp): CharSequence = timestamp.fullDateString()

    fun formatTimestamp(timestamp: Timestamp): CharSequence = timestamp.fullDateString()

    fun formatNow(): String = com.jalvetix.balance.ui.formatNow()

    fun formatHourMinute(millis: Long): String = com.jalvetix.balance.ui.formatHourMinute(millis)

    fun formatHourMinuteSecond(millis: Long): String = com.jalvetix.balance.ui.formatHourMinuteSecond(millis)

    fun formatElapsedMillis(millis: Long): String = com.jalvetix.balance.ui.formatElapsedMillis(millis)

    fun formatSecondsAsClock(seconds: Int): String = com.jalvetix.balance.ui.formatSecondsAsClock(seconds)

    fun formatLongSecondsAsClock(seconds: Long): String = com.jalvetix.balance.ui.formatLongSecondsAsClock(seconds)

    fun formatSecondsAsMinClock(seconds: Int): String = com.jalvetix.balance.ui.formatSecondsAsMinClock(seconds)

    fun formatSecondsAsHourClock(seconds: Int): String = com.jalvetix.balance.ui.formatSecondsAsHourClock(seconds)

    fun formatDuration(seconds: Int): String = com.jalvetix.balance.ui.formatSecondsAsHourClock(seconds)

    fun formatLocalDateTimeWith(dateTime: LocalDateTime, pattern: String): String = dateTime.format(pattern)

    fun startOfToday(): Long = com.jalvetix.balance.ui.todayStartMillis()

    fun todayStartMillis(): Long = com.jalvetix.balance.ui.todayStartMillis()

    fun dayMinutesOfMillis(millis: Long): Int = com.jalvetix.balance.ui.dayMinutesOfMillis(millis)

    fun toDayMinutes(dateTime: LocalDateTime): Int = dateTime.toDayMinutes()

    fun toEpochMillis(dateTime: LocalDateTime): Long = dateTime.toEpochMillis()

    fun localDateTimeToMillis(dateTime: LocalDateTime): Long = com.jalvetix.balance.ui.localDateTimeToMillis(dateTime)

    fun toLocalDateTime(millis: Long): LocalDateTime = millis.toLocalDateTime()

    fun toLocalDateTime2(millis: Long): LocalDateTime = millis.toLocalDateTime()

    fun fromEpochMillis(millis: Long): LocalDateTime = millis.toLocalDateTime()

    fun toZonedDateTime(millis: Long): ZonedDateTime = millis.toZonedDateTime()

    // Without the JvmName, this method and the member extension below would both compile to
    // toUtcZonedDateTime(LocalDateTime). The import aliases let both bodies reach the top-level
    // extensions rather than these same-named members.
    @JvmName("toUtcZonedDateTimeOf")
    fun toUtcZonedDateTime(dateTime: LocalDateTime): ZonedDateTime = dateTime.toZonedDateTimeInSystemZone()

    fun LocalDateTime.toUtcZonedDateTime(): ZonedDateTime = toZonedDateTimeInSystemZone()

    fun ZonedDateTime.toLocalDateTimeSystemDefault(): LocalDateTime = toLocalDateTimeInSystemZone()

    // Expects "uuuu-MM-dd" text and gives midnight of that date.
    fun parseLocalDateTime(text: String): LocalDateTime = toStartOfDay(text.parseDate())

    fun asDurationString(context: Context, minutes: Int): SpannableStringBuilder = context.getDurationString(minutes)

    // toString drops the size spans and leaves plain text.
    fun asMinuteString(context: Context, minutes: Int): String = context.asMinuteString(minutes).toString()

    fun asHourMinuteString(context: Context, minutes: Int, padding: String): String =
        context.asHourMinuteString(minutes, padding).toString()
}
