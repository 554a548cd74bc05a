/*
 * Reads a JSON string into a Date by trying a short list of UTC patterns in turn, and fails if
 * none matches.
 */
package com.jalvetix.balance.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import timber.log.Timber
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateDeserializer : JsonDeserializer<Date> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val dateString = json.asJsonPrimitive.asString
        // A new formatter is made per attempt because SimpleDateFormat keeps parse state. The
        // first pattern that parses wins, and each miss is only logged.
        for (format in DATE_FORMATS) try {
            return SimpleDateFormat(format, Locale.ENGLISH).apply {
                // Neither pattern has an offset field, so the text is read as UTC; in the first
                // pattern the Z is only a literal.
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(dateString)
        } catch (ex: ParseException) {
            Timber.w("Failed to parse %s using format %s", dateString, format)
        }
        throw Exception("Failed to parse $dateString. Not in $DATE_FORMATS")
    }

    companion object {
        private val DATE_FORMATS = listOf(
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS")
    }
}
