package com.jalvetix.balance.account

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.hbb20.CountryCodePicker
import com.jalvetix.balance.BackendStandIn
import com.jalvetix.balance.R
import com.jalvetix.balance.account.network.AccountService
import com.jalvetix.balance.ui.BalanceUtils
import com.jalvetix.balance.ui.PreferencesAccessor
import com.jalvetix.balance.util.ApiConfig
import com.jalvetix.balance.view.MainActivity
import com.jalvetix.balance.view.StartWithLoginExtraAction
import com.jalvetix.balance.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId

/**
 * Registration and login on the account screen, opened from the group tab of a phone with no account, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val backend = BackendStandIn.start()
    /**
     * A getter rather than a stored value, so each read goes through getInstance at the time of
     * the assertion.
     */
    private val prefs get() = PreferencesAccessor.getInstance()

    /**
     * Runs only what is already posted to the main looper; it does not wait for background
     * requests, which is why the steps poll with waitFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The account screen as the group tab's "create a group" opens it while the phone has no account. */
    private fun openFromGroupTab(): AccountActivity {
        // setup() takes MainActivity through create, start and resume, so its tab buttons respond
        // to clicks.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.group_view_button).performClick()
        idle()
        main.findViewById<View>(R.id.group_create_button).performClick()
        // Pulls started activities one at a time until the one aimed at AccountActivity, skipping
        // any others; if none comes, the sequence ends at null and first throws
        // NoSuchElementException.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == AccountActivity::class.java.name }
        // Built from the group tab's own intent, so the screen starts with whatever extras that
        // tab put on it.
        return Robolectric.buildActivity(AccountActivity::class.java, intent).setup().get()
    }

    /**
     * Polls the main container until it holds a T; as? turns any other fragment into null, so
     * waitFor keeps looping, for up to 300 rounds of about 100 ms.
     */
    private inline fun <reified T : TaggedFragment> AccountActivity.step(): T =
        waitFor(T::class.java.simpleName) { supportFragmentManager.findFragmentById(R.id.main_container) as? T }

    private fun AccountActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * Idles after the click so the handlers the click posts run before the caller's next step.
     */
    private fun AccountActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun AccountActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits for the message of a step's error line. */
    private fun AccountActivity.error(id: Int) = waitFor("the error") { findViewById<View>(id).takeIf { it.isShown } }.let { text(id) }

    private fun AccountActivity.pickSweden() = findViewById<CountryCodePicker>(R.id.countryPicker).setCountryForNameCode("SE")

    /** The country step (Sweden), then the number on the phone step. */
    private fun AccountActivity.enterPhone(mobile: String) {
        pickSweden()
        tap(R.id.continueButton)
        // Waits for the phone step to replace the country step, because the number field is in
        // that fragment.
        step<MobileFragment>()
        type(R.id.phoneNumber, mobile)
        tap(R.id.continueButton)
    }

    /**
     * Stops on the birthdate step without choosing a date, so a test can either inspect the picker
     * or go on to the code.
     */
    private fun AccountActivity.registerUntilTheBirthdate(mobile: String, nick: String) {
        enterPhone(mobile)
        step<NicknameFragment>()
        type(R.id.nickname, nick)
        tap(R.id.continue_button)
        step<BirthdateFragment>()
    }

    /** Every registration step up to the code: country, phone, nickname and birthdate (the account is created). */
    private fun AccountActivity.registerUntilTheCode(mobile: String, nick: String, birthDate: LocalDate) {
        registerUntilTheBirthdate(mobile, nick)
        // DatePicker months count from zero, so 1 May 1990 becomes updateDate(1990, 4, 1).
        findViewById<DatePicker>(R.id.birthdayPicker).updateDate(birthDate.year, birthDate.monthValue - 1, birthDate.dayOfMonth)
        tap(R.id.continueButton)
        step<PinEntryFragment>()
    }

    /**
     * The code is typed as its decimal digits, then the activate button sends it.
     */
    private fun AccountActivity.enterCode(code: Int) {
        type(R.id.pin, code.toString())
        tap(R.id.activate_account_button)
    }

    /** Asks for a code on the login step (Sweden, the given number). */
    private fun AccountActivity.askLoginCode(mobile: String) {
        // Expects the login step to be showing already, whether the screen opened at it or got
        // there through the login button.
        step<UserLoginFragment>()
        pickSweden()
        type(R.id.accountResendMobileNumber, mobile)
        tap(R.id.accountResendCodeButton)
    }

    /** The SMS Retriever hands on the SMS with the code: its broadcast, the consent screen, the user's consent. */
    private fun AccountActivity.receiveSms(mobile: String, text: String? = backend.accounts.smsTo("SE", mobile)) {
        val consent = Intent().setClassName("com.google.android.gms", "com.google.android.gms.SmsConsent")
        // Registering the consent activity with the shadow package manager lets the app start it
        // for a result without failing to resolve it.
        shadowOf(packageManager).addActivityIfNotPresent(consent.component!!)
        // A SUCCESS status plus the consent intent, guarded by the SmsRetriever send permission,
        // is the shape of broadcast the app's receiver gets from the SMS Retriever.
        sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent), SmsRetriever.SEND_PERMISSION)
        idle()
        val sms = Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text)
        // Answers the consent activity the app started for a result with RESULT_OK and the SMS, as
        // if the user had agreed.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, sms)
        idle()
    }

    /** Signed in as the backend's user of that number: its token, id and nickname in the preferences. */
    private fun assertSignedIn(mobile: String, nick: String) {
        waitFor("the user's id") { prefs.userId.get().takeIf { it == backend.accounts.byPhone("SE", mobile)?.id } }
        assertEquals(nick, prefs.userName.get())
        assertTrue(BalanceUtils.isOnboardingComplete()) // the token and nickname that the tabs look for
    }

    /** An account made on another phone: this one stays signed out. */
    private fun registeredElsewhere(mobile: String, nick: String) {
        // Registers and signs in through the client; clearing the bearer token afterwards leaves
        // the app signed out while the account exists.
        BackendStandIn.signIn(mobile, nick)
        ApiConfig.bearerToken = null
    }

    /**
     * The adult path ends on the done step; the birthdate 1990-05-01 is stored as that ISO string,
     * and the start button closes the screen.
     */
    @Test
    fun aNewUserRegistersThroughEveryStepAndEndsSignedIn() {
        val mobile = "0709000001"
        val screen = openFromGroupTab()
        screen.registerUntilTheCode(mobile, "Alva", LocalDate.of(1990, 5, 1))
        screen.enterCode(BackendStandIn.smsCode(mobile))

        screen.step<RegisterAccountDoneFragment>()
        assertSignedIn(mobile, "Alva")
        assertEquals("1990-05-01", prefs.birthDate.get())
        screen.tap(R.id.startUsingButton)
        assertTrue(screen.isFinishing)
    }

    /**
     * An eight-year-old's code leads to the guardian step instead of the done step; the child's
     * own number is refused as guardian, another one is accepted.
     */
    @Test
    fun aChildRegistersWaitsForTheGuardiansApprovalThenSignsIn() {
        val mobile = "0709000011"
        val screen = openFromGroupTab()
        screen.registerUntilTheCode(mobile, "Kid", LocalDate.now().minusYears(8))
        screen.enterCode(BackendStandIn.smsCode(mobile))
        screen.step<ParentApprovalFragment>()
        screen.type(R.id.accountParentMobileNumber, mobile)
        screen.tap(R.id.accountContinueButton)
        assertEquals(screen.getString(R.string.account_own_phone_number_err), screen.error(R.id.accountPhonenumberError))
        screen.type(R.id.accountParentMobileNumber, "0709000012")
        Thread.sleep(600) // the button takes one click per half second
        screen.tap(R.id.accountContinueButton)
        screen.step<GuardianConsentDoneFragment>()
        screen.tap(R.id.child_continue_button)
        assertTrue(screen.isFinishing)

        assertTrue(backend.accounts.guardianApproves("SE", mobile))
        val login = openFromGroupTab()
        login.tap(R.id.accountLoginExistingUserButton)
        login.step<UserLoginFragment>() // the number of the registration
        // Tapped without typing, so the code request uses the number the login step filled in.
        login.tap(R.id.accountResendCodeButton)
        login.step<PinEntryFragment>()
        login.enterCode(BackendStandIn.smsCode(mobile))
        // After a login the screen closes directly, without a done step, so only the finishing
        // state is awaited.
        waitFor("the closed screen") { login.takeIf { it.isFinishing } }
        assertSignedIn(mobile, "Kid")
    }

    /**
     * The account is made through the client beforehand, so the screen sees only the login.
     */
    @Test
    fun anExistingUserLogsInWithTheCodeFromTheSms() {
        val mobile = "0709000021"
        registeredElsewhere(mobile, "Maja")
        // the account screen as sign-out opens it, at the login step
        val intent = Intent(RuntimeEnvironment.getApplication(), AccountActivity::class.java).also(StartWithLoginExtraAction)
        // The intent carries the login extra, so the screen starts at the login step rather than
        // at the country step.
        val screen = Robolectric.buildActivity(AccountActivity::class.java, intent).setup().get()
        screen.askLoginCode(mobile)
        screen.step<PinEntryFragment>()
        screen.receiveSms(mobile) // "Your Balance code is <code>": its last word

        // Polled, because the sign-in completes on background threads after the SMS is handed
        // over.
        waitFor("the closed screen") { screen.takeIf { it.isFinishing } }
        assertSignedIn(mobile, "Maja")
    }

    @Test
    fun aWrongCodeShowsTheErrorAndTheUserTriesAgain() {
        val mobile = "0709000031"
        val screen = openFromGroupTab()
        screen.registerUntilTheCode(mobile, "Nils", LocalDate.of(1985, 1, 31))
        val code = BackendStandIn.smsCode(mobile)
        screen.receiveSms(mobile, "Your Balance code is $code.") // a last word that is no number is left to the user
        // One more than the real code is always wrong; 9999 maps to 1000 so the guess never
        // becomes 10000, and 4321 becomes 4322.
        screen.enterCode(if (code == 9999) 1000 else code + 1)

        assertEquals(screen.getString(R.string.account_wrong_pin), screen.error(R.id.account_pin_error))
        // The button is enabled again after the refusal, so the user can retry on the same step.
        assertTrue(screen.findViewById<View>(R.id.activate_account_button).isEnabled)
        screen.enterCode(code)
        screen.step<RegisterAccountDoneFragment>()
    }

    /**
     * An empty number and a too-short one each get their own message, and the screen stays on the
     * phone step.
     */
    @Test
    fun anEmptyOrInvalidNumberIsRefusedOnThePhoneStep() {
        val screen = openFromGroupTab()
        screen.enterPhone("")
        assertEquals(screen.getString(R.string.account_enter_phone_number), screen.error(R.id.accountMobileNumberError))
        screen.type(R.id.phoneNumber, "12")
        // Waits past the button's half-second click limit so the second tap is not dropped.
        Thread.sleep(600)
        screen.tap(R.id.continueButton)

        assertEquals(screen.getString(R.string.account_invalid_phone_number), screen.error(R.id.accountMobileNumberError))
        screen.step<MobileFragment>()
    }

    @Test
    fun theBirthdateIsPickedFromFourToAHundredAndFiftyYearsBack() {
        val screen = openFromGroupTab()
        screen.registerUntilTheBirthdate("0709000041", "Ebba")
        val picker = screen.findViewById<DatePicker>(R.id.birthdayPicker)
        // Compares years only, so the month and day of the picker's limits do not affect the
        // count.
        fun LocalDate.yearsBack() = LocalDate.now().year - year
        // The picker's limits are epoch milliseconds, turned into local dates in the default zone
        // before comparing.
        assertEquals(4, Instant.ofEpochMilli(picker.maxDate).atZone(ZoneId.systemDefault()).toLocalDate().yearsBack())
        assertEquals(150, Instant.ofEpochMilli(picker.minDate).atZone(ZoneId.systemDefault()).toLocalDate().yearsBack())
    }

    @Test
    fun thePhoneStepTellsATakenNumberFromOneAwaitingAGuardian() {
        registeredElsewhere("0709000051", "Taken")
        val child = "0709000052"
        // The child is created and its code verified through the client, which leaves it awaiting
        // a guardian rather than registered.
        AccountService.get().createUser(child, "SE", "Waiting", LocalDate.now().minusYears(9).toString()).blockingGet()
        AccountService.get().verifyCode(BackendStandIn.smsCode(child), child, "SE").blockingGet()

        val screen = openFromGroupTab()
        screen.enterPhone("0709000051")
        assertEquals(screen.getString(R.string.account_already_registered_phone_number), screen.error(R.id.accountMobileNumberError))
        screen.type(R.id.phoneNumber, child)
        Thread.sleep(600)
        screen.tap(R.id.continueButton)
        // Waits for the exact text, because the error line is already shown with the earlier
        // message and error() would return that at once.
        waitFor("the child's error") { screen.text(R.id.accountMobileNumberError).takeIf { it == screen.getString(R.string.account_child_not_approved) } }
    }

    @Test
    fun theLoginStepTellsAnUnknownNumberAnInvalidOneAndAChildAwaitingAGuardian() {
        val child = "0709000062"
        AccountService.get().createUser(child, "SE", "Waiting", LocalDate.now().minusYears(9).toString()).blockingGet()
        AccountService.get().verifyCode(BackendStandIn.smsCode(child), child, "SE").blockingGet()
        val screen = openFromGroupTab()
        screen.tap(R.id.accountLoginExistingUserButton)
        // Each retry waits past the click limit and then for its own message, since the error line
        // stays visible between tries.
        fun askAgain(mobile: String, message: Int) {
            screen.type(R.id.accountResendMobileNumber, mobile)
            Thread.sleep(600)
            screen.tap(R.id.accountResendCodeButton)
            waitFor("the error") { screen.text(R.id.accountLoginError).takeIf { it == screen.getString(message) } }
        }

        screen.askLoginCode("0709000061")
        assertEquals(screen.getString(R.string.account_phone_number_not_registered), screen.error(R.id.accountLoginError))
        assertTrue(screen.findViewById<View>(R.id.accountStartRegistrationButton).isShown)
        askAgain("12", R.string.account_invalid_phone_number)
        askAgain(child, R.string.account_child_not_approved)
        // The last number asked for, the child's, is kept in the preferences.
        assertEquals(child, prefs.loginPhoneNumber().get())

        // an unknown number may start a registration, which keeps it for the phone step
        screen.type(R.id.accountResendMobileNumber, "0709000061")
        // Starting a registration from the login step takes the typed number along to the phone
        // step.
        screen.tap(R.id.accountStartRegistrationButton)
        screen.pickSweden()
        screen.tap(R.id.continueButton)
        screen.step<MobileFragment>()
        assertEquals("0709000061", screen.text(R.id.phoneNumber))
    }

    /**
     * Three refused codes each show an error; a fourth gets the too-many-tries message instead.
     */
    @Test
    fun tooManyWrongCodesEndTheTries() {
        val mobile = "0709000071"
        val screen = openFromGroupTab()
        screen.registerUntilTheCode(mobile, "Olle", LocalDate.of(1980, 3, 3))
        // The wrong code is fixed at 1000, or 1001 when 1000 is the real one, so it never matches.
        val wrong = if (BackendStandIn.smsCode(mobile) == 1000) 1001 else 1000
        repeat(3) {
            screen.enterCode(wrong)
            screen.error(R.id.account_pin_error)
        }
        screen.enterCode(wrong)
        // Waits for the exact text, since the error line already shows the earlier refusal.
        waitFor("the limit") { screen.text(R.id.account_pin_error).takeIf { it == screen.getString(R.string.account_to_many_otp_requests) } }
    }
}
