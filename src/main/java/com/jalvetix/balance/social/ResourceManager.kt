package com.jalvetix.balance.social

/**
 * Texts the group presenter needs from the app's resources.
 */
interface ResourceManager {
    /** The name a new group gets when the typed one is blank. */
    fun getName(): String
}
