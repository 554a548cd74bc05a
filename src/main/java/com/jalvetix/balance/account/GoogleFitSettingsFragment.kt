/*
 * Runs the Google Fit settings screen. It inflates the layout, wires a back button and four action
 * buttons to the main activity, and redraws the screen's state on every resume. Each action button
 * shows one of four progress bars, and the main activity does the work. Those bars stay visible
 * until updateFitUi next runs, which first hides all four of them. updateFitUi chooses one of four
 * layouts from three inputs: whether the fitness app is installed, the stored fit-connected
 * setting and the live isFitConnected check. It then sets the same eight views to either VISIBLE
 * or GONE.
 */
package com.jalvetix.balance.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.onViewClick
import com.jalvetix.balance.ui.openAppSettings
import com.jalvetix.balance.view.TaggedFragment
import com.jalvetix.balance.view.getMainActivity

class GoogleFitSettingsFragment : TaggedFragment("google_fit_settings") {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false for attachToRoot leaves attaching the returned view to the fragment
        // machinery; attaching it here as well would add it to the container twice.
        return inflater.inflate(R.layout.fragment_settings_googlefit, container, false)
    }

    /**
     * Every show and hide helper goes through view?, so calling one after the view is destroyed
     * does nothing instead of throwing.
     */
    fun hideFitProgress() {
        view?.findViewById<ProgressBar>(ResourceIds.google_fit_connect_progress)?.visibility = View.INVISIBLE
    }

    fun hideDisconnectProgress() {
        view?.findViewById<ProgressBar>(ResourceIds.google_fit_disconnect_progress)?.visibility = View.INVISIBLE
    }

    /**
     * This touches the install progress bar, which is the bar the install button shows.
     */
    fun hideConnectProgress() {
        view?.findViewById<ProgressBar>(ResourceIds.google_fit_install_progress)?.visibility = View.INVISIBLE
    }

    fun hidePermissionProgress() {
        view?.findViewById<ProgressBar>(ResourceIds.physical_activity_progress)?.visibility = View.INVISIBLE
    }

    fun showFitProgress() {
        view?.findViewById<ProgressBar>(ResourceIds.google_fit_connect_progress)?.visibility = View.VISIBLE
    }

    fun showDisconnectProgress() {
        view?.findViewById<ProgressBar>(ResourceIds.google_fit_disconnect_progress)?.visibility = View.VISIBLE
    }

    fun showConnectProgress() {
        view?.findViewById<ProgressBar>(ResourceIds.google_fit_install_progress)?.visibility = View.VISIBLE
    }

    fun showPermissionProgress() {
        view?.findViewById<ProgressBar>(ResourceIds.physical_activity_progress)?.visibility = View.VISIBLE
    }

    /**
     * Refreshing on every resume picks up changes made while the screen was in the background,
     * such as returning from the install page or the app settings opened below.
     */
    override fun onResume() {
        super.onResume()
        updateFitUi()
    }

    // The fragment keeps no view of its own to release
    override fun onFragmentDestroyed() = Unit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TextView>(ResourceIds.navigation_back_view_button).onViewClick {
            getMainActivity().onBackPressed()
        }
        // The install page is opened first and the bar is shown afterwards, so the bar stays up
        // until the next updateFitUi call, normally on resume.
        requireView().findViewById<Button>(ResourceIds.google_fit_install_app_button).onViewClick {
            getMainActivity().openFitInstallPage()
            showConnectProgress()
        }
        // The progress bar is shown before handing off, so a completion path that calls
        // updateFitUi hides it again.
        requireView().findViewById<Button>(ResourceIds.google_fit_disconnect_button).onViewClick {
            showDisconnectProgress()
            getMainActivity().disconnectGoogleFit()
        }
        requireView().findViewById<Button>(ResourceIds.google_fit_connect_button).onViewClick {
            showFitProgress()
            getMainActivity().connectGoogleFit()
        }
        // Sends the user to the app's system settings; the bar stays visible until the fragment
        // resumes and updateFitUi clears it.
        requireView().findViewById<Button>(ResourceIds.request_physical_activity_button).onViewClick {
            showPermissionProgress()
            getMainActivity().openAppSettings()
        }
    }

    // Shows exactly one of: install prompt, connected state, permission request or connect prompt
    fun updateFitUi() {
        // Returns early once detached or the view is destroyed, since the requireView calls below
        // would throw when there is no view.
        if (isDetached || view == null) return
        // All four bars are cleared before any branch runs, so whichever action showed a bar ends
        // with this refresh.
        hideFitProgress()
        hideDisconnectProgress()
        hideConnectProgress()
        hidePermissionProgress()
        // Not installed: only the not-installed text and the install button show, and neither the
        // stored setting nor the live connection is consulted.
        if (!JalvetixApplication.instance.isFitnessAppInstalled()) {
            requireView().findViewById<TextView>(ResourceIds.google_fit_not_installed).visibility = View.VISIBLE
            requireView().findViewById<Button>(ResourceIds.google_fit_install_app_button).visibility = View.VISIBLE
            requireView().findViewById<Button>(ResourceIds.google_fit_disconnect_button).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.google_fit_already_connected).visibility = View.GONE
            requireView().findViewById<Button>(ResourceIds.google_fit_connect_button).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.google_fit_not_logged_in).visibility = View.GONE
            requireView().findViewById<Button>(ResourceIds.request_physical_activity_button).visibility = View.GONE
            requireView().findViewById<TextView>(ResourceIds.need_physical_activity_permission).visibility = View.GONE
        } else {
            // The stored setting is read before the live isFitConnected call. For example,
            // installed with the setting false always leads to the connect prompt, whatever the
            // live state is.
            val shouldSync = PreferencesAccessor.getInstance().fitConnectedSetting().get()
            if (shouldSync) {
                // Setting on and isFitConnected true: only the disconnect button and the
                // already-connected text show.
                if (JalvetixApplication.instance.isFitConnected(getMainActivity())) {
                    requireView().findViewById<TextView>(ResourceIds.google_fit_not_installed).visibility = View.GONE
                    requireView().findViewById<Button>(ResourceIds.google_fit_install_app_button).visibility = View.GONE
                    requireView().findViewById<Button>(ResourceIds.google_fit_disconnect_button).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ResourceIds.google_fit_already_connected).visibility = View.VISIBLE
                    requireView().findViewById<Button>(ResourceIds.google_fit_connect_button).visibility = View.GONE
                    requireView().findViewById<TextView>(ResourceIds.google_fit_not_logged_in).visibility = View.GONE
                    requireView().findViewById<Button>(ResourceIds.request_physical_activity_button).visibility = View.GONE
                    requireView().findViewById<TextView>(ResourceIds.need_physical_activity_permission).visibility = View.GONE
                } else {
                    // Setting on but isFitConnected false: the screen offers the physical activity
                    // permission request, not the connect button.
                    requireView().findViewById<TextView>(ResourceIds.google_fit_not_installed).visibility = View.GONE
                    requireView().findViewById<Button>(ResourceIds.google_fit_install_app_button).visibility = View.GONE
                    requireView().findViewById<Button>(ResourceIds.google_fit_disconnect_button).visibility = View.GONE
                    requireView().findViewById<TextView>(ResourceIds.google_fit_already_connected).visibility = View.GONE
                    requireView().findViewById<Button>(ResourceIds.google_fit_connect_button).visibility = View.GONE
                    requireView().findViewById<TextView>(ResourceIds.google_fit_not_logged_in).visibility = View.GONE
                    requireView().findViewById<Button>(ResourceIds.request_physical_activity_button).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(ResourceIds.need_physical_activity_permission).visibility = View.VISIBLE
                }
            } else {
                // Setting off: only the connect button and the not-logged-in text show.
                requireView().findViewById<TextView>(ResourceIds.google_fit_not_installed).visibility = View.GONE
                requireView().findViewById<Button>(ResourceIds.google_fit_install_app_button).visibility = View.GONE
                requireView().findViewById<Button>(ResourceIds.google_fit_disconnect_button).visibility = View.GONE
                requireView().findViewById<TextView>(ResourceIds.google_fit_already_connected).visibility = View.GONE
                requireView().findViewById<Button>(ResourceIds.google_fit_connect_button).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ResourceIds.google_fit_not_logged_in).visibility = View.VISIBLE
                requireView().findViewById<Button>(ResourceIds.request_physical_activity_button).visibility = View.GONE
                requireView().findViewById<TextView>(ResourceIds.need_physical_activity_permission).visibility = View.GONE
            }
        }
    }
}
