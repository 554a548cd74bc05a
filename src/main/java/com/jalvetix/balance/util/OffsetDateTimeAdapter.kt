/*
 * Converts OffsetDateTime to and from JSON strings, using different formats for reading and
 * writing; null is written as an empty string.
 */
package com.jalvetix.balance.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.lang.reflect.Type

class OffsetDateTimeAdapter : JsonSerializer<OffsetDateTime>, JsonDeserializer<OffsetDateTime> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): OffsetDateTime? {
        val s = json.asJsonPrimitive.asString
        // The offset in the text is kept. A bracketed region ID after it is accepted, but only the
        // offset survives.
        return OffsetDateTime.parse(s, DateTimeFormatter.ISO_ZONED_DATE_TIME)
    }

    override fun serialize(src: OffsetDateTime?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        // Only the local date and time are formatted, so the offset is absent from the output.
        return JsonPrimitive(src?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")) ?: "")
    }
}
