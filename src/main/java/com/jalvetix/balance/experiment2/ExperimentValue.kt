package com.jalvetix.balance.experiment2

class ExperimentValue(private val data: String) {

    /**
     * Only "true", ignoring case, gives true; anything else gives false.
     */
    fun asBoolean(): Boolean = data.toBoolean()

    /**
     * Yields null for non-numeric or out-of-range text.
     */
    fun asInteger(): Int? = data.toIntOrNull()

    // The name the application reads it by
    val intValue: Int? get() = asInteger()
}
