/*
 * Holds stateless helpers for the UI layer: unit and number formatting, locale lookup, version
 * parsing, status-bar styling, main-thread scheduling, counting activity-recognition readings and
 * access checks read from preferences. Most are top-level or extension functions. The access
 * checks share state only through PreferencesAccessor.instance, and the date label reads the
 * current date on each call. The BalanceUtils object at the end exposes many of them as plain
 * members, each forwarding to the top-level version with no added logic.
 */
package com.jalvetix.balance.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.core.graphics.ColorUtils
import com.google.android.gms.location.DetectedActivity
import com.jalvetix.balance.R
import com.jalvetix.balance.config.model.ModalMessageData
import com.jalvetix.balance.config.model.SeenMessageData
import com.jalvetix.balance.data.ActivityLogItem
import com.vdurmont.emoji.EmojiParser
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import retrofit2.Response
import timber.log.Timber
import java.text.DecimalFormat
import java.util.Locale

private val movingActivityTypes =
    listOf(DetectedActivity.ON_FOOT, DetectedActivity.ON_BICYCLE)
private val bicycleTypes = listOf(DetectedActivity.ON_BICYCLE)
private val nonMovingActivityTypes = listOf(
    DetectedActivity.STILL, DetectedActivity.IN_VEHICLE, DetectedActivity.TILTING, DetectedActivity.ON_FOOT, DetectedActivity.UNKNOWN
)
private val weekDayFormatter = DateTimeFormatter.ofPattern("EEE dd MMM")

/**
 * Both message types build the key the same way, so a ModalMessageData and a SeenMessageData with
 * equal id and version give equal keys, e.g. id 7 and version 2 give "7:2".
 */
val ModalMessageData.messageKey: String get() = "$id:$version"
val SeenMessageData.messageKey: String get() = "$id:$version"

/**
 * Truncates rather than rounds, e.g. 3 dp at density 1.5 gives 4.5 and returns 4.
 */
fun dpToPx(dp: Int, metrics: DisplayMetrics): Int {
    return (dp * metrics.density).toInt()
}

val Context.countryString: String?
    get() = currentLocale(resources.configuration)?.country

val Context.languageString: String?
    get() = currentLocale(resources.configuration)?.language

val Context.languageTagString: String?
    get() = currentLocale(resources.configuration)?.toLanguageTag()

/**
 * Before API 24 only the single deprecated locale field exists; from 24 the first entry of the
 * locale list is the primary one. A null configuration yields null, which the three Context
 * properties pass on.
 */
private fun currentLocale(config: Configuration?): Locale? {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        config?.locale
    } else {
        config?.locales?.get(0)
    }
}

// Drops any "-suffix" and pads a two-part version with a trailing 0
fun parseVersion(versionString: String): List<Int> {
    // "1.2-beta" becomes [1, 2] and then [1, 2, 0]. Only a list of exactly three parts is returned
    // as is, so one part or four parts also get a 0 appended, and any non-numeric part makes toInt
    // throw NumberFormatException.
    val parts = versionString.substringBefore('-').split('.').map(String::toInt)
    return if (parts.size == 3) parts else parts + 0
}

fun Context.getPickupsString(pickups: Int): String {
    return resources.getQuantityString(R.plurals.balance_daily_pickups, pickups, pickups)
}

/**
 * Strings of length 0 or 1 come back unchanged; for longer ones the first emoji found anywhere in
 * the string wins over a leading letter, and with no emoji "abc" gives "a".
 */
fun String.firstCharacterOrEmoji(): String {
    var firstCharacter = this
    if (length > 1) {
        val emojis = EmojiParser.extractEmojis(this)
        firstCharacter = if (emojis.isEmpty()) substring(0..0) else emojis.first()
    }
    return firstCharacter
}

fun formatThousands(number: Int): String {
    return String.format("%,d", number)
}

/**
 * Input is in kilobytes, and each threshold picks a unit and precision: 2048 gives "2,048K", 20480
 * gives "20.00M", 204800 gives "200.0M" and 2048000 gives "2,000M". The last branch divides as
 * integers, so any fraction of a megabyte is dropped.
 */
fun formatDataSize(kb: Int): String {
    val text: String
    if (kb < 10 * 1024) {
        val df = DecimalFormat("#,###.##K")
        text = df.format(kb)
    } else if (kb < 100 * 1024) {
        val mb = kb / 1024.0
        text = String.format("%.2fM", mb)
    } else if (kb < 1000 * 1024) {
        val mb = kb / 1024.0
        text = String.format("%.1fM", mb)
    } else {
        val df = DecimalFormat("#,###M")
        text = df.format(kb / 1024)
    }
    return text
}

@Suppress("DEPRECATION")
fun parseHtml(htmlText: String): Spanned {
    val result: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT)
    } else {
        Html.fromHtml(htmlText)
    }
    return result
}

fun Activity.showUrl(urlString: String) {
    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
    startActivity(browserIntent)
}

/**
 * Returns the same Completable unchanged, as do the Observable and Single overloads below, so
 * chaining it adds no operator.
 */
inline fun io.reactivex.Completable.debugDelay(): io.reactivex.Completable {
    return this
}

inline fun <T> io.reactivex.Observable<T>.debugDelay(): io.reactivex.Observable<T> {
    return this
}

inline fun <T> io.reactivex.Single<T>.debugDelay(): io.reactivex.Single<T> {
    return this
}

fun Context.uiThread(f: (Context) -> Unit) {
    // On the main thread the block runs at once, inside the caller's stack; from any other thread
    // it is posted to the main looper, so the caller cannot rely on it having finished.
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(this)
    } else {
        runDelayed { f(this) }
    }
}

fun runDelayed(delay: Long = 0, call: () -> Unit) {
    // Each call creates a new Handler on the main looper; the delay is in milliseconds, and 0
    // still queues the call behind pending messages.
    Handler(Looper.getMainLooper()).postDelayed({ call() }, delay)
}

@SuppressLint("DefaultLocale")
fun Context.getDayText(date: LocalDate): String {
    // Compared with today's date in the system default zone; any other date, future ones included,
    // is formatted with weekDayFormatter and gets its first letter upper-cased.
    val today = LocalDate.now()
    return when {
        date.isEqual(today) -> getString(R.string.today)
        date.isEqual(today.minusDays(1)) -> getString(R.string.yesterday)
        else -> date.format(weekDayFormatter).capitalize()
    }
}

fun Activity.statusBarColor(color: Int, force: Boolean = false) {
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    val activityWindow = window
    activityWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    activityWindow.statusBarColor = color
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val view = window.decorView
        // Bright colors get dark status bar icons
        if (ColorUtils.calculateLuminance(color) > 0.55 || force) {
            // This assignment replaces every other system UI flag on the decor view, while the
            // else branch clears only the light-status bit and keeps the rest.
            view.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            view.systemUiVisibility = view.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}

fun formatPercent(percent: Int): String {
    return if (percent >= 0) {
        "$percent%"
    } else {
        "N/A"
    }
}

fun toMinutes(units: Int): Int {
    return toUnits(units) / 60
}

fun toUnits(drivingTime: Int): Int {
    // Dividing by 3.3333333 is roughly multiplying by 0.3 and then truncating, e.g. 1000 gives
    // 300; toMinutes then divides by 60 as integers, so 6000 gives 1800 and then 30.
    return (drivingTime / 3.3333333f).toInt()
}

// Counts readings, taking only the first one of each formatted time slot
fun List<ActivityLogItem>.toActivityMinutes(): Int {
    var activeDays = 0
    if (isEmpty()) {
        return activeDays
    }
    var lastTime = ""
    // Only consecutive duplicates merge, because lastTime holds the previous kept reading: slots
    // A, A, B, A give 3. Readings of other types or below confidence 50 are dropped before this
    // comparison.
    for (reading in filter { movingActivityTypes.contains(it.type) }
            .filter { it.confidence >= 50 }) {
        val hour = TimeUtils.formatHourMinute(reading.timestamp.time)
        if (hour != lastTime) {
            activeDays++
        }
        lastTime = hour
    }
    return activeDays
}

fun List<ActivityLogItem>.toStillActivityMinutes(): Int {
    var activeDays = 0
    if (isEmpty()) {
        return activeDays
    }
    var lastTime = ""
    // Same counting as above, but only STILL readings at confidence 50 or more are kept; an empty
    // list returns 0 before any filtering.
    for (reading in filter { it.type == DetectedActivity.STILL }
        .filter { it.confidence >= 50 }) {
        val hour = TimeUtils.formatHourMinute(reading.timestamp.time)
        if (hour != lastTime) {
            activeDays++
        }
        lastTime = hour
    }
    return activeDays
}

fun hasFullAccess(): Boolean {
    // Either full-access preference or a stored session is enough; hasFullAccessCheck below runs
    // the same three checks.
    return (PreferencesAccessor.instance.fullAccessPref().value
        || PreferencesAccessor.instance.fullAccessAltPref().value
        || hasActiveSession())
}

fun hasDebugAccess(): Boolean {
    // Requires the debug preference and full access together; the Alt variant pairs its own
    // preference with hasFullAccessCheck.
    return (PreferencesAccessor.instance.debugAccessPref().value
        && hasFullAccess())
}

fun hasDebugAccessAlt(): Boolean {
    return (PreferencesAccessor.instance.debugAccessAltPref().value
        && hasFullAccessCheck())
}

fun hasFullAccessCheck(): Boolean {
    return (PreferencesAccessor.instance.fullAccessPref().value
        || PreferencesAccessor.instance.fullAccessAltPref().value
        || hasActiveSession())
}

fun hasActiveSession(): Boolean {
    return PreferencesAccessor.instance.sessionPref().value != null
}

fun isOnboardingComplete(): Boolean {
    return (PreferencesAccessor.instance.onboardingFirstStepPref().valueSet()
        && PreferencesAccessor.instance.onboardingSecondStepPref().valueSet())
}

fun activityName(activity: Int): String {
    // Any integer not listed here maps to "-".
    return when (activity) {
        DetectedActivity.IN_VEHICLE -> "vehicle"
        DetectedActivity.ON_BICYCLE -> "bicycle"
        DetectedActivity.ON_FOOT -> "on foot"
        DetectedActivity.STILL -> "still"
        DetectedActivity.UNKNOWN -> "unknown"
        DetectedActivity.TILTING -> "tilting"
        DetectedActivity.WALKING -> "walking"
        DetectedActivity.RUNNING -> "running"
        else -> "-"
    }
}

// Returns the response itself, or Unit when there is none
fun logResponse(response: Response<*>?): Any {
    if (response != null) {
        Timber.w("response code = %d", response.code())
        Timber.d("response message = %s", response.message())
        // Reading errorBody().string() consumes that body, so a caller cannot read it again from
        // the returned response.
        Timber.d("response error body = %s", response.errorBody()?.string())
        Timber.w("response code = %s, message = %s", response.code(), response.message())
        return response
    }
    Timber.w("response is null")
    return Unit
}


// The forms callers use for the helpers above
@JvmName("formatThousandsOf")
fun Int.formatThousands(): String = formatThousands(this)

fun Int.formatIntThousand(): String = formatThousands(this)

/**
 * Without the JvmName, this extension and the top-level logResponse(Response) would compile to the
 * same JVM signature and clash.
 */
@JvmName("logResponseOf")
fun Response<*>?.logResponse(): Any = logResponse(this)

fun Context.countryCode(): String? = countryString

fun formatLocalDateLabel(context: Context, date: LocalDate): String = context.getDayText(date)

/**
 * Each member calls the top-level function by its full package path, because an unqualified call
 * inside the object would resolve to the member itself and recurse.
 */
object BalanceUtils {
    fun logResponse(response: Response<*>?): Any = com.jalvetix.balance.ui.logResponse(response)

    fun isOnboardingComplete(): Boolean = com.jalvetix.balance.ui.isOnboardingComplete()

    // The getter is renamed because its default JVM name, isOnboardingComplete(), would collide
    // with the function just above.
    val isOnboardingComplete: Boolean @JvmName("onboardingComplete") get() = isOnboardingComplete()

    fun hasActiveSession(): Boolean = com.jalvetix.balance.ui.hasActiveSession()

    fun hasDebugAccess(): Boolean = com.jalvetix.balance.ui.hasDebugAccess()

    fun hasDebugAccessAlt(): Boolean = com.jalvetix.balance.ui.hasDebugAccessAlt()

    fun hasFullAccessCheck(): Boolean = com.jalvetix.balance.ui.hasFullAccessCheck()

    fun dpToPx(dp: Int, metrics: DisplayMetrics): Int = com.jalvetix.balance.ui.dpToPx(dp, metrics)

    fun formatThousands(number: Int): String = com.jalvetix.balance.ui.formatThousands(number)

    fun formatDataSize(kb: Int): String = com.jalvetix.balance.ui.formatDataSize(kb)

    fun toMinutes(units: Int): Int = com.jalvetix.balance.ui.toMinutes(units)

    fun countActiveDays(items: List<ActivityLogItem>): Int = items.toActivityMinutes()

    fun countStillDays(items: List<ActivityLogItem>): Int = items.toStillActivityMinutes()

    fun activityName(activity: Int): String = com.jalvetix.balance.ui.activityName(activity)

    fun parseHtml(htmlText: String): Spanned = com.jalvetix.balance.ui.parseHtml(htmlText)

    fun languageCode(context: Context): String? = context.languageString

    fun languageTag(context: Context): String? = context.languageTagString

    fun countryCode(context: Context): String? = context.countryString

    fun getPickupsText(context: Context, pickups: Int): String = context.getPickupsString(pickups)

    fun applyStatusBarColor(activity: Activity, color: Int, force: Boolean = false) = activity.statusBarColor(color, force)

    fun openUrl(activity: Activity, urlString: String) = activity.showUrl(urlString)

    fun runWithContext(context: Context, f: (Context) -> Unit) = context.uiThread(f)

    fun runAfterDelay(delay: Long, call: () -> Unit) = runDelayed(delay, call)
}
