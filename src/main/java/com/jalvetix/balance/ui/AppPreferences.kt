/*
 * Keeps the app's persistent settings in one private SharedPreferences file and exposes each key
 * as a preference object, built once when AppPreferences is constructed. Every such object
 * receives the single store that openSharedPreferences returns through a lazy delegate. Many alias
 * properties and functions return those same objects under other names, and the inner Settings
 * view reads through them, so different names can read and write one stored key. The companion's
 * install puts an instance into the top-level prefs that the accessor functions return. Outside
 * the class, preferences resolves to the closing extension returning userPreferences, because the
 * member of that name is private.
 */
package com.jalvetix.balance.ui

import android.content.Context
import com.jalvetix.balance.AppConfig
import android.content.SharedPreferences
import com.jalvetix.balance.R
import com.jalvetix.balance.util.EventType
import java.util.concurrent.TimeUnit

/**
 * Only screenOnMillis and openSharedPreferences are open. A subclass can therefore replace the
 * backing store or that one field, and no other inherited member.
 */
open class AppPreferences(val context: Context) {

    /**
     * This must stay declared above every preference field. Kotlin runs property initializers in
     * textual order, so if it moved below them, the first field would read a delegate that is
     * still null and construction would fail with a NullPointerException.
     */
    private val preferencesLazy = lazy {
        openSharedPreferences()
    }

    /**
     * appInstanceId's initializer just below is the first read, and it computes the lazy value. So
     * openSharedPreferences runs during construction and only once, and every field gets the same
     * SharedPreferences object. The lazy does not postpone opening the file past the constructor.
     */
    private val preferences by preferencesLazy

    /**
     * Each field binds one key string in the shared file. The string, not the property name, is
     * what gets persisted, so renaming a key leaves values saved under the old string unread.
     */
    val appInstanceId = DeviceIdPreference(preferences, "app_instance_id")
    val registrationToken = StringPreference(preferences, "registration_token")
    val accountToken = StringPreference(preferences, "account_token")
    /**
     * resolveString reads the string resource through context while this object is being built.
     * That works because context is a constructor property and is already set. The value is fixed
     * for the life of the instance, so a different resource value needs a new AppPreferences.
     */
    val apiKey = StringPreference(preferences, "api_key", resolveString(this, R.string.backend_api_key))

    val imageUploadApiKey = StringPreference(
        preferences,
        "image_upload_api_key",
        resolveString(this, R.string.image_upload_api_key)
    )
    val appStartCounter = LongPreference(preferences, "app_start_counter")
    val backendVersion = StringPreference(preferences, "backend_version")
    val latestRunDate = StringPreference(preferences, "latest_run_date")
    val onboardingShown = BooleanPreference(preferences, "onboarding_shown")
    val newGuiFeatureOnboardingShown = BooleanPreference(
        preferences,
        "new_gui_feature_onboarding_shown"
    )
    val newGroupFeatureOnboardingShown = BooleanPreference(
        preferences,
        "new_group_feature_onboarding_shown"
    )
    val newNotificationFeatureOnboardingShown = BooleanPreference(
        preferences,
        "new_notification_feature_onboarding_shown"
    )
    val finishedExperimentAcknowledged =
        BooleanPreference(preferences, "finished_experiment_acknowledged")
    val historyTabIsClickable = BooleanPreference(preferences, "history_tab_is_clickable", true)

    val privacyPageUrl = PrivacyPolicyUrlPreference(preferences, "privacy_page_url", context)
    val supportPageUrl = SupportUrlPreference(preferences, "support_page_url", context)
    val borrowTrackerPageUrl = TrackerUrlPreference(preferences, "borrow_tracker_page_url", context)

    /**
     * The same object is also reached as userId, featureMinimumState and userIdPreference(). A
     * write through any of these names changes account_userid.
     */
    val accountUserId = IntPreference(preferences, "account_userid")
    val accountCreationDate = LongPreference(preferences, "account_creation_date")
    val accountNickname = StringPreference(preferences, "account_nickname")
    val accountMobileNumber = StringPreference(preferences, "account_mobile_number")
    val accountCountryNameCode = StringPreference(preferences, "account_country_name_code")
    val accountBirthdate = MigratingStringPreference(
        preferences,
        "account_birthdate",
        "account_BIRTHDATE"
    )
    val accountProfileImageUrl = StringPreference(preferences, "account_profile_image_url")
    val showChangeProfileImageText = BooleanPreference(
        preferences,
        "show_change_profile_image_text",
        true
    )
    val childMobileNumber = StringPreference(preferences, "child_mobile_number")
    val childCountryNameCode = StringPreference(preferences, "child_country_name_code")
    val guardianMobileNumber = StringPreference(preferences, "guardian_mobile_number")
    val guardianCountryNameCode = StringPreference(preferences, "guardian_country_name_code")
    /**
     * These figures read as minutes, as the names state. For example, 120 is two hours and 30 is
     * half an hour.
     */
    val userGoalScreenMinutes = IntPreference(preferences, "user_goal_screen_minutes", 120)
    val userGoalScreenStretchMinutes =
        IntPreference(preferences, "user_goal_screen_stretch_minutes", 30)
    val userGoalMovementMinutes = IntPreference(preferences, "user_goal_movement_minutes", 120)
    val userGoalActiveMinutes = IntPreference(preferences, "user_goal_active_minutes", 120)
    val userGoalMovementSteps = IntPreference(
        preferences,
        "user_goal_movement_steps",
        10000,
        "user_goal_steps"
    )
    val userGoalActiveSteps = IntPreference(preferences, "user_goal_active_steps", 5000)
    /**
     * The key string is spelled differently from the field name. Keep it exactly as written,
     * because it is the name existing installs have stored values under.
     */
    val userGoalSedentaryMinutes = IntPreference(preferences, "user_goal_sendentary_minutes", 30)
    val userGoalPickups = IntPreference(preferences, "user_goal_pickups", 50)
    val userPickupsGoalSpinnerStep =
        IntPreference(preferences, "user_pickups_goal_spinner_step", 5)
    val userGoalSpinnerSteps = IntPreference(preferences, "user_goal_spinner_steps", 500)
    val userGoalSedentaryStartHour =
        IntPreference(preferences, "user_goal_sedentary_start_hour", 8)
    val userGoalSedentaryEndHour =
        IntPreference(preferences, "user_goal_sedentary_end_hour", 21)
    val showScreenNotifications = BooleanPreference(preferences, "show_screen_notifications", true)
    val showScreenHalfNotifications =
        BooleanPreference(preferences, "show_screen_half_notifications", true)
    val showScreenStretchNotifications =
        BooleanPreference(preferences, "show_screen_stretch_notifications", true)
    val showPickupsNotifications =
        BooleanPreference(preferences, "show_pickups_notifications", true)
    val showPickupsHalfNotifications =
        BooleanPreference(preferences, "show_pickups_half_notifications", true)
    val showMovementNotifications =
        BooleanPreference(preferences, "show_movement_notifications", true)
    val showMovementHalfNotifications =
        BooleanPreference(preferences, "show_movement_half_notifications", true)
    val showActiveNotifications =
        BooleanPreference(preferences, "show_active_notifications", true)
    val showActiveHalfNotifications =
        BooleanPreference(preferences, "show_active_half_notifications", true)
    val showStepsNotifications =
        BooleanPreference(preferences, "show_steps_notifications", true)
    val showStepsHalfNotifications =
        BooleanPreference(preferences, "show_steps_half_notifications", true)
    val showSedentaryNotifications =
        BooleanPreference(preferences, "show_sedentary_notifications", true)
    /**
     * Read as minutes, these ceilings are 720 = 12 h, 240 = 4 h, 1200 = 20 h, 480 = 8 h and 120 =
     * 2 h.
     */
    val maxGoalScreenMinutes = IntPreference(preferences, "max_goal_screen_minutes", 720)
    val maxGoalScreenStretchMinutes =
        IntPreference(preferences, "max_goal_screen_stretch_minutes", 240)
    val maxGoalMovementMinutes = IntPreference(preferences, "max_goal_movement_minutes", 1200)
    val maxGoalActiveMinutes = IntPreference(preferences, "max_goal_active_minutes", 480)
    val maxGoalSedentaryMinutes = IntPreference(preferences, "max_goal_sedentary_minutes", 120)
    val phoneBootstepCount = IntPreference(preferences, "phone_bootstep_count", -1)
    val phoneDayStartBootstepCount = IntPreference(preferences, "phone_day_start_bootstep_count")
    /**
     * usePhoneTracker is also reached as phoneTrackerActive, fitSignInPending and
     * fullAccessAltPref(). useGoogleFit is also reached as fitTrackingEnabled, fullAccessPref()
     * and fitConnectedSetting().
     */
    val usePhoneTracker = BooleanPreference(preferences, "use_phone_tracker", true)
    val useGoogleFit = BooleanPreference(preferences, "use_google_fit", false)
    val loggedInToGoogleFit = BooleanPreference(preferences, "logged_in_to_google_fit")
    val showChallenges = BooleanPreference(preferences, "show_challenges", false)
    val showScreenTime = BooleanPreference(preferences, "show_screen_time", true)
    val showPickups = BooleanPreference(preferences, "show_pickups", true)
    val showMovementTime = BooleanPreference(preferences, "show_movement_time", true)
    val showActiveTime = BooleanPreference(preferences, "show_active_time", true)
    val showSteps = BooleanPreference(preferences, "show_steps", true)
    val shouldAskToManuallyAllowExternalPermission =
        BooleanPreference(preferences, "should_ask_to_manually_allow_external_permission")
    val shouldAskToManuallyAllowLocationPermission =
        BooleanPreference(preferences, "should_ask_to_manually_allow_location_permission")
    val shouldAskToManuallyAllowPhysicalActivityPermission =
        BooleanPreference(preferences, "should_ask_to_manually_allow_physical_activity_permission")
    val shouldAskToAllowPhysicalActivity =
        BooleanPreference(preferences, "should_ask_to_allow_physical_activity")

    /**
     * Each measure has a full and a half key. The aliases such as screenFullNotifiedDate and
     * screenHalfNotifiedDate below return these very objects.
     */
    val goalScreenMinutesShownDateKey =
        StringPreference(preferences, "goal_screen_minutes_shown_date_key")
    val halfGoalScreenMinutesShownDateKey =
        StringPreference(preferences, "half_goal_screen_minutes_shown_date_key")
    val goalPickupShownDateKey =
        StringPreference(preferences, "goal_pickup_shown_date_key")
    val halfGoalPickupShownDateKey =
        StringPreference(preferences, "half_goal_pickup_shown_date_key")
    val goalMovementMinutesShownDateKey =
        StringPreference(preferences, "goal_movement_minutes_shown_date_key")
    val halfGoalMovementMinutesShownDateKey =
        StringPreference(preferences, "half_goal_movement_minutes_shown_date_key")
    val goalActiveMinutesShownDateKey =
        StringPreference(preferences, "goal_active_minutes_shown_date_key")
    val halfGoalActiveMinutesShownDateKey =
        StringPreference(preferences, "half_goal_active_minutes_shown_date_key")
    val goalMovementStepsShownDateKey =
        StringPreference(preferences, "goal_movement_steps_shown_date_key")
    val halfGoalMovementStepsShownDateKey =
        StringPreference(preferences, "half_goal_movement_steps_shown_date_key")

    /**
     * screenOnTotal, pickupCount and dailyPickups all return this object. A change made through
     * any of the four names is seen through the others.
     */
    val dailyScreenOnCounter = IntPreference(preferences, "daily_screen_on_counter")
    val yesterdayDailyScreenOnCounter = IntPreference(preferences, "yesterday_daily_screen_on_counter")
    val phoneDailyMovementStepTotal = IntPreference(preferences, "phone_daily_movement_step_total")
    val phoneDailyActiveStepTotal = IntPreference(preferences, "phone_daily_active_step_total")
    val fitDailyStepTotal = IntPreference(preferences, "fit_daily_step_total")
    val fitDailyActiveStepTotal = IntPreference(preferences, "fit_daily_active_step_total")
    val trackerDailyStepTotal = IntPreference(preferences, "tracker_daily_step_total")
    /**
     * As with the sedentary key, the stored key string differs from the field name and must stay
     * as written.
     */
    val trackerDailyActiveStepTotal = IntPreference(preferences, "tracker_daily_activey_step_total")
    val groupDetailsValueTypeSelected = StringSetPreference(
        preferences,
        "group_details_value_type_selected",
        setOf(EventType.Screen)
    )
    val pairedTrackerMigrated = BooleanPreference(preferences, "paired_tracker_migrated", false)
    val hasPairedTracker = BooleanPreference(preferences, "has_paired_tracker", false)
    val pairedActivityBandAddress = NullableStringPreference(
        preferences,
        "paired_activity_band_address"
    )
    val pairedActivityBandName = NullableStringPreference(
        preferences,
        "paired_activity_band_name"
    )
    val pairedActivityBandBattery = IntPreference(
        preferences,
        "paired_activity_band_battery",
        -1
    )
    /**
     * The persisted key string differs in spelling from the field name. Changing it would orphan
     * counts already saved.
     */
    val numberOfFailedTrackerQueries = IntPreference(
        preferences,
        "number_of_failed_tracker_quieries"
    )
    val nextPollingInvocationTimestamp =
        StringPreference(
            preferences,
            "next_polling_invocation_timestamp"
        )//Ebből csak látszik, hogy mikor kell majd API lekérdezést indítani
    /**
     * TimeUnit.MINUTES.toMillis(5) evaluates to 300000. This object is also reached as
     * timeLimitMillis and pollInterval().
     */
    val pollIntervalMillis = LongPreference(
        preferences,
        "poll_interval_millis",
        TimeUnit.MINUTES.toMillis(5)
    )

    /**
     * A subclass may override this property. The base initializer still runs first and builds its
     * own LongPreference on the same key before the override exists.
     */
    open val screenOnMillis = LongPreference(preferences, "screen_on_millis")

    val screenHeartbeatMillis = LongPreference(preferences, "screen_hb_millis")

    val screenOffMillis = LongPreference(preferences, "screen_off_millis")

    /**
     * The third argument is computed once, from the clock at the moment this AppPreferences is
     * constructed. It therefore reflects construction time, not the time of any later read.
     */
    val latestScreenDurationUpdateDate = StringPreference(
        preferences, "latest_screen_duration_update_date",
        formatEpochMillis(System.currentTimeMillis())
    )

    val dailyScreenDuration = IntPreference(preferences, "daily_screen_duration")
    val dailyMovementDuration = IntPreference(preferences, "daily_movement_duration")
    val dailyActivityDuration = IntPreference(preferences, "daily_activity_duration")
    val yesterdayDailyScreenDuration = IntPreference(preferences, "yesterday_daily_screen_duration")

    val widgetLayoutMap = IntMapPreference(preferences, "widget_layout_map")
    val widgetLayoutMap1x1 = IntMapPreference(preferences, "widget_layout_map_1x1")
    val widgetPickupFontSizeMap = IntMapPreference(preferences, "widget_pickup_font_size_map")
    val widgetDailyStepsFontSizeMap = IntMapPreference(preferences, "widget_daily_steps_font_size_map")

    // are saved challenges version compatible with new item class
    val testChallengeFinishedItemVersion = IntPreference(
        preferences,
        "test_challenge_finished_item_version",
        5
    )

    // Values that callers read and that nothing stored before
    val selectedResource = StringPreference(preferences, "selected_resource")
    val trackerCount = IntPreference(preferences, "tracker_count")
    val trackerStepLimit = IntPreference(preferences, "tracker_step_limit")
    val scrollTracking = BooleanPreference(preferences, "scroll_tracking", true)
    val challengeScrollHint = BooleanPreference(preferences, "challenge_scroll_hint", true)
    val warningsVisible = BooleanPreference(preferences, "warnings_visible", true)
    // DeviceActivity names the registering user, a new box's moderator (HcCreateRequest's userId), under this name
    val featureMinimumState get() = accountUserId
    val cameraOptionHidden = BooleanPreference(preferences, "camera_option_hidden")
    // FitStepTracker reads the phone-tracker setting under this name: phone steps are synced while the phone is the tracker
    val fitSignInPending get() = usePhoneTracker
    val challengeOrder = IntPreference(preferences, "challenge_order")
    val languageCode = StringPreference(preferences, "language_code")
    val userRole = StringPreference(preferences, "user_role")
    val userEmail = StringPreference(preferences, "user_email")
    val sedentaryReminderSound = BooleanPreference(preferences, "sedentary_reminder_sound")
    val alertGoalMinutes = IntPreference(preferences, "alert_goal_minutes")
    val showAlertNotifications = BooleanPreference(preferences, "show_alert_notifications")
    val showAlertHalfNotifications = BooleanPreference(preferences, "show_alert_half_notifications")
    val dualFlagMinutes = IntPreference(preferences, "dual_flag_minutes")
    val dualFlagEnabled = BooleanPreference(preferences, "dual_flag_enabled")
    val firstDualFlag = BooleanPreference(preferences, "first_dual_flag")
    val secondDualFlag = BooleanPreference(preferences, "second_dual_flag")

    // The names callers use for the preferences above
    val pairedBandName get() = pairedActivityBandName
    /**
     * Each getter returns the object of the field it names, created once at construction, so no
     * alias holds state of its own. Several names share one key. For example, pairedBandName and
     * trackerName both use paired_activity_band_name, and bandSteps, currentSteps and
     * trackerMovementSteps all use tracker_daily_step_total.
     */
    val trackerName get() = pairedActivityBandName
    val trackerAddress get() = pairedActivityBandAddress
    val trackerBatteryLevel get() = pairedActivityBandBattery
    val onboardingDone get() = historyTabIsClickable
    val featureOnboardingShown get() = newGuiFeatureOnboardingShown
    val screenOnTotal get() = dailyScreenOnCounter
    val pickupCount get() = dailyScreenOnCounter
    val dailyPickups get() = dailyScreenOnCounter
    val previousPickups get() = yesterdayDailyScreenOnCounter
    val previousScreenDuration get() = yesterdayDailyScreenDuration
    val bandSteps get() = trackerDailyStepTotal
    val birthdate get() = accountBirthdate
    val birthDate get() = accountBirthdate
    val token get() = registrationToken
    val onboardingToken get() = registrationToken
    val authToken get() = accountToken
    val timeLimitMillis get() = pollIntervalMillis
    /**
     * Each measure follows one pattern. FullEnabled and HalfEnabled are the Boolean switches,
     * Threshold or MinuteThreshold is the goal, and FullNotifiedDate and HalfNotifiedDate are the
     * date-key strings. All of them are the goal and notification fields above under other names.
     */
    val screenFullEnabled get() = showScreenNotifications
    val screenHalfEnabled get() = showScreenHalfNotifications
    val screenMinuteThreshold get() = userGoalScreenMinutes
    val screenFullNotifiedDate get() = goalScreenMinutesShownDateKey
    val screenHalfNotifiedDate get() = halfGoalScreenMinutesShownDateKey
    val pickupFullEnabled get() = showPickupsNotifications
    val pickupHalfEnabled get() = showPickupsHalfNotifications
    val pickupThreshold get() = userGoalPickups
    val pickupFullNotifiedDate get() = goalPickupShownDateKey
    val pickupHalfNotifiedDate get() = halfGoalPickupShownDateKey
    val movementFullEnabled get() = showMovementNotifications
    val movementHalfEnabled get() = showMovementHalfNotifications
    val movementMinuteThreshold get() = userGoalMovementMinutes
    val movementFullNotifiedDate get() = goalMovementMinutesShownDateKey
    val movementHalfNotifiedDate get() = halfGoalMovementMinutesShownDateKey
    val activeFullEnabled get() = showActiveNotifications
    val activeHalfEnabled get() = showActiveHalfNotifications
    val activeMinuteThreshold get() = userGoalActiveMinutes
    val activeFullNotifiedDate get() = goalActiveMinutesShownDateKey
    val activeHalfNotifiedDate get() = halfGoalActiveMinutesShownDateKey
    val stepsFullEnabled get() = showStepsNotifications
    val stepsHalfEnabled get() = showStepsHalfNotifications
    val stepsThreshold get() = userGoalMovementSteps
    val stepsFullNotifiedDate get() = goalMovementStepsShownDateKey
    val stepsHalfNotifiedDate get() = halfGoalMovementStepsShownDateKey
    val sedentaryEnabled get() = showSedentaryNotifications
    val sedentaryMinuteThreshold get() = userGoalSedentaryMinutes
    val activeStartHour get() = userGoalSedentaryStartHour
    val activeEndHour get() = userGoalSedentaryEndHour
    val lastDurationEnabled get() = showScreenStretchNotifications
    val lastDurationThreshold get() = userGoalScreenStretchMinutes
    val supportUrl get() = supportPageUrl
    val borrowTrackerUrl get() = borrowTrackerPageUrl
    val phoneTrackerActive get() = usePhoneTracker
    val screenGoalMinutes get() = userGoalScreenMinutes
    val movementGoalMinutes get() = userGoalMovementMinutes
    val activeGoalMinutes get() = userGoalActiveMinutes
    val screenEnabled get() = showScreenTime
    val pickupsEnabled get() = showPickups
    val movementEnabled get() = showMovementTime
    val activityEnabled get() = showActiveTime
    val stepsEnabled get() = showSteps
    val widgetLayouts get() = widgetLayoutMap
    val widget1x1Layouts get() = widgetLayoutMap1x1
    val pickupFontSizes get() = widgetPickupFontSizeMap
    val dailyStepsFontSizes get() = widgetDailyStepsFontSizeMap
    val heartbeatMillis get() = screenHeartbeatMillis
    val deviceId get() = appInstanceId
    val clientId get() = appInstanceId
    val allAsStrings get() = Preference.entries
    val trackersEnabled get() = hasPairedTracker
    val trackerMigrated get() = pairedTrackerMigrated
    val trackerFailedSyncs get() = numberOfFailedTrackerQueries
    val launchCount get() = appStartCounter
    /**
     * fitMovementSteps and fitDailySteps are the same object. Likewise phoneMovementSteps and
     * phoneAllSteps both use phone_daily_movement_step_total.
     */
    val fitMovementSteps get() = fitDailyStepTotal
    val fitDailySteps get() = fitDailyStepTotal
    val fitActiveSteps get() = fitDailyActiveStepTotal
    val phoneMovementSteps get() = phoneDailyMovementStepTotal
    val phoneAllSteps get() = phoneDailyMovementStepTotal
    val phoneActiveSteps get() = phoneDailyActiveStepTotal
    val phoneStepCounter get() = phoneBootstepCount
    val phoneStepCounterStart get() = phoneDayStartBootstepCount
    val trackerMovementSteps get() = trackerDailyStepTotal
    val trackerActiveSteps get() = trackerDailyActiveStepTotal
    val fitSignedIn get() = loggedInToGoogleFit
    val fitTrackingEnabled get() = useGoogleFit
    val userId get() = accountUserId
    val userName get() = accountNickname
    val userImage get() = accountProfileImageUrl
    val userCreated get() = accountCreationDate
    val childNumber get() = childMobileNumber
    val childCode get() = childCountryNameCode
    val askFitPermission get() = shouldAskToAllowPhysicalActivity

    // What the application's backend consumers store, under their names
    val appConfig = JsonPreference(preferences, "app_config", AppConfig::class.java)
    /**
     * Together with appConfig above, these fields add keys of their own. The exceptions are email,
     * hasTracker, currentSteps, batteryLevelPreference, activeSeconds and authKey, which return
     * objects that already exist.
     */
    val firstName = StringPreference(preferences, "first_name")
    val lastName = StringPreference(preferences, "last_name")
    val email get() = userEmail
    val launchUrl = StringPreference(preferences, "launch_url")
    val onboardConfig = NullableStringPreference(preferences, "onboard_config")
    val onboardingIdFinished = NullableStringPreference(preferences, "onboarding_id_finished")
    val settingsUrl = StringPreference(preferences, "settings_url")
    val userPreferences = NullableStringPreference(preferences, "user_preferences")
    val dailyGoal = IntPreference(preferences, "daily_goal")
    val ledDailyMinuteTarget = IntPreference(preferences, "led_daily_minute_target")
    val trackerId = NullableIntPreference(preferences, "tracker_id")
    val hasTracker get() = hasPairedTracker
    val activeMinutes = IntPreference(preferences, "active_minutes")
    val currentSteps get() = trackerDailyStepTotal
    val batteryLevelPreference get() = pairedActivityBandBattery
    val activeSeconds get() = dailyActivityDuration
    val authKey get() = accountToken
    val login = BooleanPreference(preferences, "login")
    val androidDeviceApplicationVersion = StringPreference(preferences, "android_device_application_version")
    val androidDeviceApp205Version = StringPreference(preferences, "android_device_app205_version")
    val androidDeviceApp206Version = StringPreference(preferences, "android_device_app206_version")
    val androidDeviceFirmwareVersion = StringPreference(preferences, "android_device_firmware_version")
    val androidDeviceBootloaderVersion = StringPreference(preferences, "android_device_bootloader_version")
    val index13Version = StringPreference(preferences, "index13_version")
    val index16Version = StringPreference(preferences, "index16_version")

    /**
     * These functions return the preference objects themselves, not their values, so callers still
     * read or write through the returned object. Every call returns the same instance. For
     * example, goalPreference() and screenTimePref() both give userGoalScreenMinutes, which is
     * also screenGoalMinutes and screenMinuteThreshold.
     */
    fun fitcareDeviceIdPref() = pairedActivityBandName
    fun excessDurationPref() = userGoalScreenStretchMinutes
    fun screenTimePref() = userGoalScreenMinutes
    fun pickupsPref() = userGoalPickups
    fun movementMinutesPref() = userGoalMovementMinutes
    fun activeMinutesPref() = userGoalActiveMinutes
    fun movementStepsPref() = userGoalMovementSteps
    fun sedentaryPref() = userGoalSedentaryMinutes
    fun nextAlarmTime() = nextPollingInvocationTimestamp
    fun pollInterval() = pollIntervalMillis
    fun fullAccessPref() = useGoogleFit
    fun fullAccessAltPref() = usePhoneTracker
    fun debugAccessPref() = showMovementTime
    fun debugAccessAltPref() = showSteps
    fun sessionPref() = pairedActivityBandAddress
    fun onboardingFirstStepPref() = accountToken
    fun onboardingSecondStepPref() = accountNickname
    fun displayFlags() = testChallengeFinishedItemVersion
    fun coinsPreference() = testChallengeFinishedItemVersion
    fun scrollHintPreference() = challengeScrollHint
    /**
     * Kotlin keeps functions and properties apart, so showScreenTime() and the showScreenTime
     * property coexist and yield the same object. The same holds for showPickups,
     * featureOnboardingShown and onboardingToken.
     */
    fun showScreenTime() = showScreenTime
    fun showActivityTime() = showActiveTime
    fun showPickups() = showPickups
    fun locationRationalePref() = shouldAskToManuallyAllowLocationPermission
    fun storagePermissionRequested() = shouldAskToManuallyAllowExternalPermission
    fun activityPermissionPref() = shouldAskToAllowPhysicalActivity
    fun userIdPreference() = accountUserId
    fun eventTypesPreference() = groupDetailsValueTypeSelected
    fun loginPreference() = accountToken
    fun deviceIdPreference() = appInstanceId
    fun phoneNumber() = accountMobileNumber
    fun countryCode() = accountCountryNameCode
    fun nickname() = accountNickname
    fun loginPhoneNumber() = childMobileNumber
    fun loginCountryCode() = childCountryNameCode
    fun guardianMobile() = guardianMobileNumber
    fun guardianCountryCode() = guardianCountryNameCode
    fun onboardingToken() = registrationToken
    fun fitConnectedSetting() = useGoogleFit
    fun profileImageUrl() = accountProfileImageUrl
    fun featureOnboardingShown() = newGuiFeatureOnboardingShown
    fun onboardingCompletedPref() = onboardingShown
    fun goalPreference() = userGoalScreenMinutes
    fun notificationPreference() = showScreenNotifications
    fun halfTimePreference() = showScreenHalfNotifications
    fun vibrationPreference() = userGoalScreenStretchMinutes
    fun vibrationEnabledPreference() = showScreenStretchNotifications
    fun reminderPreference() = userGoalSedentaryMinutes
    fun reminderEnabledPreference() = showSedentaryNotifications
    fun reminderSoundPreference() = sedentaryReminderSound
    fun alertGoalPreference() = alertGoalMinutes
    fun alertNotificationPreference() = showAlertNotifications
    fun alertHalfTimePreference() = showAlertHalfNotifications
    fun dualFlagPreference() = dualFlagMinutes
    fun dualFlagEnabledPreference() = dualFlagEnabled
    fun firstDualFlagPreference() = firstDualFlag
    fun secondDualFlagPreference() = secondDualFlag

    /**
     * The account and settings values that callers read as one object.
     */
    inner class Settings {
        /**
         * Every member goes to the outer preference objects on each access and caches nothing
         * itself. licenseAccount and displayName() both return accountNickname's value.
         */
        val licenseAccount: String get() = accountNickname.getValue()
        fun displayName(): String = accountNickname.getValue()
        val progressTypes: Set<EventType> get() = groupDetailsValueTypeSelected.getValue()
        fun isCameraOptionHidden(): Boolean = cameraOptionHidden.getValue()
        /**
         * The setter writes through accountProfileImageUrl, the same object reached as userImage
         * and profileImageUrl().
         */
        var profileImageUrl: String
            get() = accountProfileImageUrl.getValue()
            set(value) = accountProfileImageUrl.setValue(value)
    }

    /**
     * Each of these five calls builds a new Settings. It holds only the outer reference, so the
     * instances are interchangeable views of one store.
     */
    fun user() = Settings()
    fun userProfile() = Settings()
    fun settings() = Settings()
    fun getProgressSettings() = Settings()
    /**
     * Inside this class, prefs() resolves to this member and yields a Settings. Elsewhere, the
     * top-level prefs() returns the AppPreferences itself.
     */
    fun prefs() = Settings()


    val supportedKeys: List<String>
        get() = Preference.Key


    /**
     * This is called once, during construction, through preferencesLazy. It runs before any
     * subclass's own properties are initialized, so an override must not read them.
     */
    open fun openSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences("com.jalvetix.balance", Context.MODE_PRIVATE)
    }

    /**
     * install must run before anything reads the top-level prefs, or the lateinit throws
     * UninitializedPropertyAccessException. A second call replaces the stored instance, while
     * references taken earlier keep the older one. init just forwards to install.
     */
    companion object Initializer {
        fun install(context: Context) {
            prefs = AppPreferences(context)
        }

        fun init(context: Context) = install(context)
    }
}

// The name the application's user-data consumers store the user's own settings under (the store's
// SharedPreferences field of that name is private)
val AppPreferences.preferences get() = userPreferences
