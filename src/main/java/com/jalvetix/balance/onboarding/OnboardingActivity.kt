/*
 * Runs a sequence of onboarding steps in one screen: a greeting, an activity recognition
 * permission request, a Google Fit authorization step and a final step. Each step is an
 * OnboardingStepFragment swapped into onboarding_container. The currentStep field records which
 * step is on screen, and every press of the next-step button goes through advanceStep. advanceStep
 * either shows the following step or starts a system request, whose answer arrives later in
 * onRequestPermissionsResult or onActivityResult. Those callbacks set currentStep and the fragment
 * so that the next press continues from the right place, and reaching the done step stores the
 * completed flag that onCreate checks.
 */
package com.jalvetix.balance.onboarding

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import com.jalvetix.balance.R
import com.jalvetix.balance.ResourceIds
import com.jalvetix.balance.JalvetixApplication
import com.jalvetix.balance.activityband.ActivityBandPermissionsActivity
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.ui.onViewThrottledClick
import com.jalvetix.balance.ui.replaceFragment
import com.jalvetix.balance.view.MainActivity
import com.jalvetix.balance.view.ModalMessageActivity
import timber.log.Timber

class OnboardingActivity : AppCompatActivity() {

    /**
     * GREETING is where the flow starts, and on LAST_STEP the next button leaves for the main
     * screen. NO_GOOGLE_FIT is also set after a failed Fit authorization, so the next press then
     * finishes onboarding.
     */
    enum class OnboardingStep {
        GREETING,
        ACTIVITY_PERMISSION,
        REJECTED_ACTIVITY_PERMISSION,
        NO_GOOGLE_FIT,
        GOOGLE_FIT,
        LAST_STEP
    }

    /**
     * advanceStep reads this to pick the action for the next-step button, and each show or request
     * path sets it. A wrong value here sends the button to the wrong step.
     */
    private var currentStep: OnboardingStep = OnboardingStep.GREETING

    /**
     * Each step fragment is built on first use and then reused, so showing a step again puts the
     * same instance back into the container.
     */
    private val greetingFragment by lazy {
        OnboardingStepFragment.newInstance(R.layout.fragment_onboarding_greeting)
    }

    private val activityPermissionFragment by lazy {
        OnboardingStepFragment.newInstance(R.layout.fragment_onboarding_phone_activity_permission)
    }

    private val rejectedPermissionFragment by lazy {
        OnboardingStepFragment.newInstance(R.layout.fragment_onboarding_rejected_phone_activity_permission)
    }

    private val googleFitFragment by lazy {
        OnboardingStepFragment.newInstance(R.layout.fragment_onboarding_google_fit)
    }

    private val noGoogleFitFragment by lazy {
        OnboardingStepFragment.newInstance(R.layout.fragment_onboarding_no_google_fit)
    }

    private val googleFitFailedFragment by lazy {
        OnboardingStepFragment.newInstance(R.layout.fragment_onboarding_google_fit_failed)
    }

    private val doneFragment by lazy {
        OnboardingStepFragment.newInstance(R.layout.fragment_onboarding_done)
    }

    /**
     * Reached from the skip button at any step, from NO_GOOGLE_FIT, and after a successful Fit
     * authorization. Besides swapping the fragment, it relabels the next button and hides skip and
     * retry, because on LAST_STEP the next button only opens the main screen.
     */
    private fun showDoneStep() {
        replaceFragment(
            doneFragment,
            R.id.onboarding_container
        ) {
            it.setCustomAnimations(
                R.anim.activity_slide_from_left,
                R.anim.activity_slide_to_left
            )
        }

        currentStep = OnboardingStep.LAST_STEP
        val nextStep: AppCompatButton = findViewById(ResourceIds.onboardingNextStep)
        nextStep.text = getString(R.string.onboarding_done)

        val skip: AppCompatButton = findViewById(ResourceIds.onboardingSkip)
        skip.visibility = View.INVISIBLE

        val fitRetry: AppCompatButton = findViewById(ResourceIds.onboardingFitTryAgain)
        fitRetry.visibility = View.INVISIBLE

        // With this flag set, onCreate opens the main screen on later launches, even if the user
        // never presses the final button.
        PreferencesAccessor.getInstance().onboardingCompletedPref().value = true
    }

    /**
     * Example: on API 29 or higher, a first press moves GREETING to the permission fragment. A
     * second press starts the permission request and leaves currentStep at ACTIVITY_PERMISSION
     * until onRequestPermissionsResult changes it.
     */
    private fun advanceStep() {
        when (currentStep) {
            OnboardingStep.GREETING -> showActivityPermissionStep()
            OnboardingStep.ACTIVITY_PERMISSION -> requestActivityPermission()
            OnboardingStep.REJECTED_ACTIVITY_PERMISSION -> showGoogleFitStep()
            OnboardingStep.GOOGLE_FIT -> requestGoogleFit()
            OnboardingStep.NO_GOOGLE_FIT -> showDoneStep()
            OnboardingStep.LAST_STEP -> openMainScreen()
        }
    }

    /**
     * Passes the application's modal message to ModalMessageActivity under the modal_message_key
     * extra, then finishes onboarding so that back does not return here.
     */
    private fun openModalMessage() {
        val intent = Intent(this, ModalMessageActivity::class.java)
        intent.putExtra("modal_message_key", JalvetixApplication.getModalMessage())
        startActivity(intent)
        finish()
    }

    /**
     * finish removes onboarding from the back stack, so back from the main screen does not return
     * to it.
     */
    private fun openMainScreen() {
        val openMainIntent = Intent(this, MainActivity::class.java)
        startActivity(openMainIntent)
        finish()
    }


    /**
     * Entered from the permission result, from the rejected-permission step, or directly on APIs
     * below 29. refreshFitState runs first so that the installed check below is read after it.
     */
    private fun showGoogleFitStep() {
        JalvetixApplication.getInstance().refreshFitState()

        // If Google Fit app is installed, prompt to authorize it
        if (JalvetixApplication.getInstance().isFitnessAppInstalled) {
            replaceFragment(
                googleFitFragment,
                R.id.onboarding_container
            ) {
                it.setCustomAnimations(
                    R.anim.activity_slide_from_left,
                    R.anim.activity_slide_to_left
                )
            }

            val start: AppCompatButton = findViewById(ResourceIds.onboardingNextStep)
            start.text = getString(R.string.onboarding_next_step)

            // Skip is made visible only on the Fit prompt; the no-Fit branch leaves its visibility
            // as it was.
            val skip: AppCompatButton = findViewById(ResourceIds.onboardingSkip)
            skip.visibility = View.VISIBLE

            currentStep = OnboardingStep.GOOGLE_FIT
        } else {
            // If Google Fit isn't installed, skip to finished
            replaceFragment(
                noGoogleFitFragment,
                R.id.onboarding_container
            ) {
                it.setCustomAnimations(
                    R.anim.activity_slide_from_left,
                    R.anim.activity_slide_to_left
                )
            }
            val start: AppCompatButton = findViewById(ResourceIds.onboardingNextStep)
            start.text = getString(R.string.onboarding_next_step)
            // With NO_GOOGLE_FIT set, the next press goes straight to the done step.
            currentStep = OnboardingStep.NO_GOOGLE_FIT
        }
    }

    private fun showActivityPermissionStep() {
        // The activity recognition permission is only requested on API 29 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            currentStep = OnboardingStep.ACTIVITY_PERMISSION
            replaceFragment(
                activityPermissionFragment,
                R.id.onboarding_container
            ) {
                it.setCustomAnimations(
                    R.anim.activity_slide_from_left,
                    R.anim.activity_slide_to_left
                )
            }

            val start: AppCompatButton = findViewById(ResourceIds.onboardingNextStep)
            start.text = getString(R.string.onboarding_next_step)
        } else {
            currentStep = OnboardingStep.GOOGLE_FIT
            showGoogleFitStep()
        }
    }

    /**
     * Only a result handled under request code 421 in onRequestPermissionsResult moves the flow
     * forward; until then currentStep stays ACTIVITY_PERMISSION.
     */
    private fun requestActivityPermission() {
        JalvetixApplication.getInstance().requestActivityRecognition(this)
    }

    /**
     * Used by the GOOGLE_FIT step and by the retry button; the flow continues in onActivityResult
     * under request code 42.
     */
    private fun requestGoogleFit() {
        JalvetixApplication.getInstance().requestFitPermissions(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("onActivityResult, resultCode = %d", resultCode)
        // Results with other request codes are only logged. For code 42, skip is hidden whether or
        // not authorization succeeded.
        if (requestCode == 42) {
            val skip: AppCompatButton = findViewById(ResourceIds.onboardingSkip)
            skip.visibility = View.INVISIBLE

            if (resultCode == Activity.RESULT_OK) {
                JalvetixApplication.getInstance().onFitConnected()
                showDoneStep()
            } else {
                replaceFragment(
                    googleFitFailedFragment,
                    R.id.onboarding_container
                )

                val fitRetry: AppCompatButton = findViewById(ResourceIds.onboardingFitTryAgain)
                fitRetry.visibility = View.VISIBLE
                currentStep = OnboardingStep.NO_GOOGLE_FIT
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // A pending tracker setup takes priority over onboarding: the modal screen opens, and the
        // method returns before any fragment or click handler is set.
        if (JalvetixApplication.getInstance().isTrackerSetupPending()) {
            openModalMessage()
            return
        }

        if (PreferencesAccessor.getInstance().onboardingCompletedPref().value) {
            openMainScreen()
        }

        // Add initial step fragment
        replaceFragment(greetingFragment, R.id.onboarding_container)

        // Set click handlers for the step buttons
        val skip: AppCompatButton = findViewById(ResourceIds.onboardingSkip)
        // Skip jumps to the done step from any step, which also marks onboarding as completed.
        skip.onViewThrottledClick { showDoneStep() }

        val fitRetry: AppCompatButton = findViewById(ResourceIds.onboardingFitTryAgain)
        fitRetry.onViewThrottledClick { requestGoogleFit() }

        val start: AppCompatButton = findViewById(ResourceIds.onboardingNextStep)
        // All forward movement goes through advanceStep, which reads currentStep when the click
        // happens.
        start.onViewThrottledClick { advanceStep() }
    }

    companion object {
        /**
         * Builds a back stack from the activity's declared parent chain, when one exists, and puts
         * ActivityBandPermissionsActivity on top, so back from that screen goes to the parent.
         * With no declared parent, only ActivityBandPermissionsActivity is started.
         */
        fun navigateUpWithBackStack(activity: Activity) {
            val upIntent: Intent? = NavUtils.getParentActivityIntent(activity)
            val taskStackBuilder = TaskStackBuilder.create(activity)
            if (upIntent != null) {
                taskStackBuilder.addNextIntentWithParentStack(upIntent)
            }
            taskStackBuilder.addNextIntent(Intent(activity, ActivityBandPermissionsActivity::class.java))
            taskStackBuilder.startActivities()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty grantResults array gives null here and so counts as a denial.
            421 -> if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED) {
                currentStep = OnboardingStep.REJECTED_ACTIVITY_PERMISSION
                Timber.d("Failed to get activity recognition permission")
                replaceFragment(
                    rejectedPermissionFragment,
                    R.id.onboarding_container
                ) {
                    it.setCustomAnimations(
                        R.anim.activity_slide_from_left,
                        R.anim.activity_slide_to_left
                    )
                }
                // Records the denial in preferences. The next button then goes on to the Fit step
                // through REJECTED_ACTIVITY_PERMISSION.
                PreferencesAccessor.getInstance().activityPermissionPref().value = false

                val next: AppCompatButton = findViewById(ResourceIds.onboardingNextStep)
                next.text = getString(R.string.onboarding_next_step)
            } else {
                Timber.d("Got activity recognition permission")
                // When the permission is granted, the phone sensor is started before moving on to
                // the Fit step.
                JalvetixApplication.getInstance().startPhoneSensorIfPermitted()
                showGoogleFitStep()
            }
        }
    }
}
