/*
 * Lets Gson turn ZonedDateTime values into JSON strings and back. Writing uses a custom pattern,
 * and reading uses the ISO zoned date-time format.
 */
package com.jalvetix.balance.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.lang.reflect.Type

class ZonedDateTimeAdapter: JsonSerializer<ZonedDateTime>, JsonDeserializer<ZonedDateTime> {
    override fun serialize(
        src: ZonedDateTime?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement {
        // The output has a space between date and time, milliseconds, and an offset without a
        // colon or zone ID. A null value becomes an empty string.
        val asString = src?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ")) ?: ""
        return JsonPrimitive(asString)
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ZonedDateTime {
        // Throws if the element is not a primitive or the text does not match the ISO zoned form.
        return ZonedDateTime.parse(json.asJsonPrimitive.asString, DateTimeFormatter.ISO_ZONED_DATE_TIME)
    }



}
