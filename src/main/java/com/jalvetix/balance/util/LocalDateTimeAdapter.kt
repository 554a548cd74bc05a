/*
 * Converts LocalDateTime to and from JSON strings, using different formats for reading and
 * writing; null is written as an empty string.
 */
package com.jalvetix.balance.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.lang.reflect.Type

class LocalDateTimeAdapter : JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): LocalDateTime? {
        val s = json.asJsonPrimitive.asString
        // ISO_ZONED_DATE_TIME requires an offset in the text, which is then dropped: a time of
        // T10:15:30+01:00 gives 10:15:30 local.
        return LocalDateTime.parse(s, DateTimeFormatter.ISO_ZONED_DATE_TIME)
    }

    override fun serialize(src: LocalDateTime?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // Written with no offset, a space before the time and three fraction digits, so 10:15:30
        // becomes 10:15:30.000.
        return JsonPrimitive(src?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")) ?: "")
    }
}
