/*
 * Holds a context and the GroupPresenter for the group screens and reports the current
 * orientation, plus alias members that return the same values.
 */
package com.jalvetix.balance.social

import android.content.Context
import android.content.res.Configuration
import androidx.lifecycle.ViewModel

class GroupSettingsViewModel :
    ViewModel {

    private val context: Context
    val presenter: GroupPresenter

    constructor(context: Context, presenter: GroupPresenter) {
        this.context = context
        this.presenter = presenter
    }

    /**
     * Read from the configuration on every access, so it follows rotations.
     */
    val isPortrait: Boolean
        get() {
            return context.resources.configuration.orientation ==
                    Configuration.ORIENTATION_PORTRAIT
        }

    // The names the group screen and the join screen use for the members above
    val groupPresenter: GroupPresenter get() = presenter
    fun portrait() = isPortrait
    /**
     * JvmName avoids a JVM signature clash with the getter generated for the presenter property.
     */
    @JvmName("presenterOf") fun getPresenter() = presenter
}
