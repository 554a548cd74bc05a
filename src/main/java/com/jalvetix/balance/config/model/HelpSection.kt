package com.jalvetix.balance.config.model

/**
 * Each value is the wire string, not the constant name, so renaming a constant keeps its string.
 */
enum class HelpSection(val value: String) {
    Support("support"),
    Privacy("privacy"),
    Faq("faq"),
    BorrowTracker("borrow-tracker")
}

// The name the application matches app URLs by
val HelpSection.key: String get() = value
