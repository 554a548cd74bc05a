/*
 * Provides lazy GroupSettingsViewModel delegates: fragments get one scoped to their activity, and
 * GroupActivity gets its own. Both are built by the same factory.
 */
package com.jalvetix.balance.social

import android.content.Context
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalvetix.balance.R
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.util.SystemTodayProvider

fun Fragment.groupViewModel(): Lazy<GroupSettingsViewModel> {
    return activityViewModels<GroupSettingsViewModel> {
        createFactory(requireContext())
    }
}

fun GroupActivity.groupViewModel(): Lazy<GroupSettingsViewModel> {
    return viewModels<GroupSettingsViewModel> {
        // The application context is passed here, while the fragment version passes the fragment's
        // context.
        createFactory(applicationContext)
    }
}

/**
 * Builds a GroupSettingsViewModel whatever class is asked for. The user id is read from
 * preferences once, at creation, while getName resolves the new-group string on each call.
 */
private fun createFactory(context: Context) = object : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return GroupSettingsViewModel(
            context,
            GroupPresenter(
                PreferencesAccessor.getInstance().userIdPreference().get(),
                object : ResourceManager {
                    override fun getName(): String {
                        return context.resources.getString(R.string.group_new_group)
                    }
                }, JalvetixApplication.getInstance().getSocialService(), SystemTodayProvider()
            )
        ) as T
    }
}
