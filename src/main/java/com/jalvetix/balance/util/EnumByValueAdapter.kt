/*
 * Maps enums to and from JSON by their HasValue string instead of their constant name. Reading
 * builds a value-to-constant map from the enum type on first use and keeps it for this adapter's
 * later calls. Writing emits the constant's value directly.
 */
package com.jalvetix.balance.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class EnumByValueAdapter<T> : JsonDeserializer<T>, JsonSerializer<T>
        where T : Enum<T>, T : HasValue {

    private var cache: Map<String, T>? = null

    override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): T? {
        if (cache == null) {
            cache = type.asEnum()?.toMap()
        }

        val map = cache ?: HashMap<String, T>()
        // A string that no constant carries gives null. If two constants share a value, the later
        // one in declaration order wins.
        return map[json.asString]
    }

    private fun Type.asEnum(): Array<T>? {
        val enumType = this as Class<T>
        return enumType.enumConstants
    }

    private fun Array<T>.toMap(): Map<String, T> {
        // The capacity avoids a resize at a 0.75 load factor and is never under 16: 5 constants
        // give 7, which is raised to 16; 30 constants give 41.
        val map = LinkedHashMap<String, T>(((count() / 0.75f) + 1).toInt().coerceAtLeast(16))
        for (t in this) map[t.value] = t
        return map;
    }

    override fun serialize(src: T, type: Type, context: JsonSerializationContext): JsonElement = JsonPrimitive(src.value)
}
