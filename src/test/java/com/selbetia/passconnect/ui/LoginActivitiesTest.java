/*
 * Drives the sign-in screens end to end under Robolectric against the test server, keeping its own
 * stack of activity controllers in place of the system's task. Each test opens a screen with open,
 * types into fields, and presses buttons through press, pressAndAnswer or setPassword. Each of
 * these ends in settle, which runs background jobs, pushes every activity the top screen started
 * for a result, and closes finishing screens, handing their results to the screen below, until
 * nothing is left to do. The screens and requestCodes lists are parallel: push and close change
 * both together. Assertions then check the top screen, dialog messages and the API's signed-in
 * state.
 */
package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.ui.Steps.text;
import static com.selbetia.passconnect.ui.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerRegisterRequest;
import com.selbetia.passconnect.testing.BackgroundJobs;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.ReplacementServer;

/**
 * Sign-in, registration, verification, password reset and log-out, through the screens as the app
 * chains them, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginActivitiesTest {
    /**
     * The password given to registered consumers and chosen on the set-password screen; "wrong1"
     * and "secret2" differ from it, so they are refused or read as a mismatch.
     */
    private static final String PASSWORD = "secret1";

    /** The task: its screens, the top one last, and the request code each was started with. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Parallel to screens: index i holds the request code the screen at i was started with, or -1
     * for one opened by open, whose result close then delivers nowhere.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Set afresh before each test and used to build intents and look up strings.
     */
    private MainApplication app;

    /**
     * Runs before each test, so every test starts from the app that TestServer.startApp returns.
     */
    @Before
    public void startApp() {
        app = TestServer.startApp();
    }

    @Test
    public void logInFromFavoritesInTheDrawerOpensFavoritesSignedIn() {
        // A registered consumer's number; the first nine characters are typed first, so the login
        // screen refuses them as invalid before the full number is tried.
        String phone = TestServer.registerConsumer(PASSWORD);
        // Favorites needs a signed-in user, so tapping it in the drawer of a signed-out search
        // screen lands on the login screen instead.
        Activity login = drawer(open(new Intent(app, SearchActivity.class)), R.string.title_favorites);
        assertTrue(login instanceof LoginActivity);

        type(login, R.id.text_phone, phone.substring(0, 9));
        assertEquals(app.getString(R.string.login_error_invalid_phone_message), pressAndAnswer(login, R.id.btn_log_in_register));
        type(login, R.id.text_phone, phone);
        Activity password = press(login, R.id.btn_log_in_register);
        assertTrue(password instanceof LoginPasswordActivity);

        assertEquals(app.getString(R.string.login_error_invalid_password_message), pressAndAnswer(password, R.id.btn_log_in));
        type(password, R.id.text_password, "wrong1");
        // A wrong password shows the server's own message rather than a string resource, and the
        // session stays unauthenticated.
        assertEquals("The phone number or password is not correct.", pressAndAnswer(password, R.id.btn_log_in));
        assertFalse(PassMarketConsumerAPI.isAuthenticated());

        type(password, R.id.text_password, PASSWORD);
        Activity favorites = press(password, R.id.btn_log_in);
        assertTrue(favorites instanceof FavoritesActivity);
        // The login chain leaves exactly two screens on the stack, with favorites on top.
        assertEquals(2, screens.size());
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
        assertNotNull(app.getConsumerPasses());
        assertNotNull(app.getFavorites());
        // Signing in stores the consumer id in the default shared preferences; the log-out test
        // checks that it is removed again.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("consumer_id", null));
    }

    @Test
    public void registeringAnUnknownNumberVerifiesItAndLogsIn() {
        // A fresh number the server doesn't know, so the login screen leads to registration rather
        // than the password screen.
        String phone = TestServer.newPhone();
        // Profile editing needs sign-in, so opening it signed out puts the login screen on top,
        // and open returns that top screen.
        Activity login = open(new Intent(app, ProfileEditActivity.class));
        type(login, R.id.text_phone, phone);
        Activity register = press(login, R.id.btn_log_in_register);
        assertTrue(register instanceof LoginRegisterActivity);

        // Pressing verify shows a dialog saying the code was sent; answering it lets settle bring
        // up the code entry screen.
        assertEquals(app.getString(R.string.login_verify_verification_sent_message, phone), pressAndAnswer(register, R.id.btn_verify));
        Activity code = top();
        assertTrue(code instanceof LoginEnterVerificationActivity);
        // A five-digit code is refused with the invalid-code message.
        type(code, R.id.text_verification_code, "12345");
        assertEquals(app.getString(R.string.login_enter_verification_error_invalid_message), pressAndAnswer(code, R.id.btn_continue));
        // ReplacementServer exposes the code it sent to this number, so the test can type the
        // right one.
        type(code, R.id.text_verification_code, ReplacementServer.verificationCode(phone));
        Activity setPassword = press(code, R.id.btn_continue);
        // The set-password screen shows the registration instructions; the reset test checks the
        // other variant of this text.
        assertEquals(app.getString(R.string.login_set_password_instructions_2), text(setPassword, R.id.text_instructions_2));

        // Checked in order: five characters are too short, a different confirmation is a mismatch,
        // and a matching pair shows no dialog, so setPassword returns null.
        assertEquals(app.getString(R.string.login_set_password_error_too_short), setPassword(setPassword, "abc12", "abc12"));
        assertEquals(app.getString(R.string.login_set_password_error_mismatch), setPassword(setPassword, PASSWORD, "secret2"));
        assertNull(setPassword(setPassword, PASSWORD, PASSWORD));
        assertTrue(top() instanceof ProfileEditActivity);
        // Only one screen remains, the profile screen, so every login screen has been closed.
        assertEquals(1, screens.size());
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
    }

    @Test
    public void verifyingANumberRegisteredEarlierResendsTheCodeAndLogsIn() {
        String phone = TestServer.newPhone();
        // Registers the number through the API first, so the login screen routes to the verify
        // screen.
        TestServer.call(d -> PassMarketConsumerAPI.register(new PMConsumerRegisterRequest().setPrimaryPhone(phone), true, d::done));
        Activity login = open(new Intent(app, ProfileEditActivity.class));
        type(login, R.id.text_phone, phone);
        Activity verify = press(login, R.id.btn_log_in_register);
        assertTrue(verify instanceof LoginVerifyActivity);

        // The sent-message dialog is answered without checking its text; code is the screen then
        // on top.
        pressAndAnswer(verify, R.id.btn_verify);
        Activity code = top();
        // The code from the first send, kept to show that a resend replaces it.
        String sent = ReplacementServer.verificationCode(phone);
        assertEquals(app.getString(R.string.login_verify_verification_sent_message, phone), pressAndAnswer(code, R.id.btn_resend_verification));
        // Resending keeps the same code screen on top rather than opening another.
        assertSame(code, top());
        type(code, R.id.text_verification_code, sent);
        // The stale code gets past the code screen, but the server refuses it when the password is
        // set, with its own message.
        assertEquals("The verification code is not correct.", setPassword(press(code, R.id.btn_continue), PASSWORD, PASSWORD));
        // Going back from the set-password screen returns to the code screen, where the latest
        // code is typed.
        top().onBackPressed();
        settle();
        type(code, R.id.text_verification_code, ReplacementServer.verificationCode(phone));
        assertNull(setPassword(press(code, R.id.btn_continue), PASSWORD, PASSWORD));
        assertTrue(top() instanceof ProfileEditActivity);
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
    }

    @Test
    public void aForgottenPasswordIsResetByCodeAndTheNewOneLogsIn() {
        String phone = TestServer.registerConsumer(PASSWORD);
        Activity login = open(new Intent(app, ProfileEditActivity.class));
        type(login, R.id.text_phone, phone);
        Activity password = press(login, R.id.btn_log_in_register);

        // The password screen's forgot-password button sends a reset code, and reports it with the
        // same sent message as verification.
        assertEquals(app.getString(R.string.login_verify_verification_sent_message, phone), pressAndAnswer(password, R.id.btn_forgot_password));
        Activity code = top();
        type(code, R.id.text_verification_code, ReplacementServer.verificationCode(phone));
        Activity setPassword = press(code, R.id.btn_continue);
        // The reset variant of the instructions tells this path apart from first registration.
        assertEquals(app.getString(R.string.login_set_password_instructions_new_2), text(setPassword, R.id.text_instructions_2));
        // The screen turns while the password is set: the one then shown returns it.
        type(setPassword, R.id.text_password_1, "secret2");
        type(setPassword, R.id.text_password_2, "secret2");
        setPassword.findViewById(R.id.btn_log_in).performClick();
        // recreate replaces the activity inside the same controller, so screens still holds it and
        // settle works on the new instance.
        screens.get(screens.size() - 1).recreate();
        settle();
        assertTrue(top() instanceof ProfileEditActivity);
        assertTrue(PassMarketConsumerAPI.isAuthenticated());

        // TestServer.call returns the callback's arguments; index 1 is the status, here of logging
        // in with the old password.
        PMStatus old = (PMStatus) TestServer.call(d -> PassMarketConsumerAPI.logIn(
                new PMConsumerLoginRequest().setPrimaryPhone(phone).setPassword(PASSWORD), d::done))[1];
        // After the reset, the old password no longer logs in.
        assertEquals(HttpStatusCode.UNAUTHORIZED, old.getStatusCode());
    }

    @Test
    public void signingInRegistersTheDeviceForPushAndLoggingOutFromTheProfileClearsTheSessionAndIt() {
        String phone = TestServer.registerConsumer(PASSWORD);
        Activity login = drawer(open(new Intent(app, SearchActivity.class)), R.string.title_profile);
        type(login, R.id.text_phone, phone);
        Activity password = press(login, R.id.btn_log_in_register);
        type(password, R.id.text_password, PASSWORD);
        Activity profile = press(password, R.id.btn_log_in);
        assertTrue(profile instanceof ProfileEditActivity);
        // The device id the API sends; the server's push registration for it must name the
        // signed-in consumer.
        String device = PassMarketConsumerAPI.getDeviceId().toString();
        String consumer = PreferenceManager.getDefaultSharedPreferences(app).getString("consumer_id", null);
        assertNotNull(consumer);
        // pushDeviceConsumer answers which consumer the server links to this device.
        assertEquals(consumer, TestServer.start().pushDeviceConsumer(device));

        // Log out is a text view that takes clicks; pressing it ends on the login screen.
        assertTrue(press(profile, R.id.text_log_out) instanceof LoginActivity);
        assertFalse(PassMarketConsumerAPI.isAuthenticated());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("consumer_id", null));
        assertNull(app.getConsumerPasses());
        // After log-out the server links the device to no consumer.
        assertNull(TestServer.start().pushDeviceConsumer(device));
    }

    @Test
    public void aSessionTheServerRefusesLogsOut() {
        TestServer.logInNewConsumer();
        // Replaces the valid token with one the server doesn't know, though it expires an hour
        // from now (3600000 ms), so only the server's refusal can end the session.
        PassMarketConsumerAPI.setAuthorizationToken("ended", new Date(System.currentTimeMillis() + 3600000));
        Activity login = open(new Intent(app, ProfileEditActivity.class));
        // Opening a screen that needs sign-in meets the refused token: the app logs out and shows
        // the login screen.
        assertTrue(login instanceof LoginActivity);
        assertFalse(PassMarketConsumerAPI.isAuthenticated());
    }

    @Test
    public void theServersRefusalsShowItsMessageTheRateLimitOrVerification() {
        String phone = TestServer.registerConsumer(PASSWORD);
        // At registration the server refuses a registered number, with a message that points to
        // logging in.
        assertEquals("An account with this phone number already exists. Log in instead.",
                pressAndAnswer(open(new Intent(app, LoginRegisterActivity.class).putExtra("phone_number", phone)), R.id.btn_verify));
        // An eleven-digit number is refused with the server's length message.
        assertEquals("Enter a phone number of 10 digits.",
                pressAndAnswer(open(new Intent(app, LoginRegisterActivity.class).putExtra("phone_number", "50355500001")), R.id.btn_verify));

        // Four reset requests through the API come first, so the next request from either screen
        // gets the rate-limit message.
        for (int i = 0; i < 4; i++) {
            TestServer.call(d -> PassMarketConsumerAPI.forgotPassword(phone, true, d::done));
        }
        String rateLimit = app.getString(R.string.login_error_rate_limit_message);
        assertEquals(rateLimit, pressAndAnswer(open(new Intent(app, LoginPasswordActivity.class).putExtra("phone_number", phone)), R.id.btn_forgot_password));
        assertEquals(rateLimit, pressAndAnswer(open(new Intent(app, LoginVerifyActivity.class).putExtra("phone_number", phone)), R.id.btn_verify));

        // A login refused as not verified offers verification, and the password chosen there logs in.
        String unverified = TestServer.newPhone();
        TestServer.call(d -> PassMarketConsumerAPI.register(new PMConsumerRegisterRequest().setPrimaryPhone(unverified), true, d::done));
        Activity password = open(new Intent(app, LoginPasswordActivity.class).putExtra("phone_number", unverified));
        type(password, R.id.text_password, PASSWORD);
        assertEquals(app.getString(R.string.login_error_not_verified), pressAndAnswer(password, R.id.btn_log_in));
        // top() is each screen as it comes up: verify, then code entry, then set password.
        pressAndAnswer(top(), R.id.btn_verify);
        type(top(), R.id.text_verification_code, ReplacementServer.verificationCode(unverified));
        assertNull(setPassword(press(top(), R.id.btn_continue), PASSWORD, PASSWORD));
        // Finishing the chain also closes the password screen that started it.
        assertTrue(password.isDestroyed());
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
    }

    @Test
    public void thePhoneFieldIsFormattedAsTypedAndFilledFromTheSim() {
        TextView phone = open(new Intent(app, LoginActivity.class)).findViewById(R.id.text_phone);
        StringBuilder shown = new StringBuilder();
        // Each digit is appended as if typed, and the field's text is recorded after it; the
        // leading 1 is dropped, and the area code gets parentheses from the fourth digit on.
        for (char digit : "1503555123".toCharArray()) {
            phone.append(String.valueOf(digit));
            shown.append(phone.getText()).append('|');
        }
        assertEquals("|5|50|503|(503) 5|(503) 55|(503) 555|(503) 555-1|(503) 555-12|(503) 555-123|", shown.toString());

        // With the SIM's line number set, a new login screen fills the field from it, formatted
        // the same way without the leading 1.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("15035551234");
        assertEquals("(503) 555-1234", text(open(new Intent(app, LoginActivity.class)), R.id.text_phone));
    }

    @Test
    public void aSignedInLoginDownloadsThePassOpensTheScreenOrReturnsOk() {
        TestServer.logInNewConsumer();
        Intent login = new Intent(app, LoginActivity.class);
        // Built directly rather than through open, so the shadow's started intents can be read:
        // with a download URL, a signed-in login goes straight to the wallet list with the URL as
        // its data.
        ShadowActivity download = shadowOf(Robolectric.buildActivity(LoginActivity.class,
                new Intent(login).putExtra("pass_download_url", "http://127.0.0.1/download/1")).create().get());
        Intent wallet = download.getNextStartedActivity();
        assertEquals(WalletListActivity.class.getName(), wallet.getComponent().getClassName());
        assertEquals("http://127.0.0.1/download/1", wallet.getDataString());

        // With a component name, it starts that screen, without a consumer extra.
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(LoginActivity.class, new Intent(login)
                .putExtra("activity_component_name", new ComponentName(app, FavoritesActivity.class))).create().get());
        Intent favorites = screen.getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), favorites.getComponent().getClassName());
        assertFalse(favorites.hasExtra("consumer"));

        // With a template extra, it finishes at once with RESULT_OK and hands the template back.
        Activity caller = Robolectric.buildActivity(LoginActivity.class, new Intent(login).putExtra("template", "2001")).create().get();
        assertTrue(caller.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(caller).getResultCode());
        assertEquals("2001", shadowOf(caller).getResultIntent().getStringExtra("template"));
    }

    @Test
    public void eachScreenShowsAConnectionErrorWhenTheServerCannotBeReached() {
        String api = System.getProperty("passconnect.api.url");
        // Points the API at port 1 on loopback so requests fail to connect; finally restores the
        // old value for later tests.
        System.setProperty("passconnect.api.url", "http://127.0.0.1:1/api");
        try {
            String connection = app.getString(R.string.common_error_connection_message);
            Activity login = open(new Intent(app, LoginActivity.class));
            type(login, R.id.text_phone, "5035550000");
            assertEquals(connection, pressAndAnswer(login, R.id.btn_log_in_register));
            Activity password = open(new Intent(app, LoginPasswordActivity.class).putExtra("phone_number", "5035550000"));
            assertEquals(connection, pressAndAnswer(password, R.id.btn_forgot_password));
            type(password, R.id.text_password, PASSWORD);
            assertEquals(connection, pressAndAnswer(password, R.id.btn_log_in));
            // The register and verify screens both have a verify button, so one loop covers them.
            for (Class<?> screen : new Class<?>[] {LoginRegisterActivity.class, LoginVerifyActivity.class}) {
                assertEquals(connection, pressAndAnswer(open(new Intent(app, screen).putExtra("phone_number", "5035550000")), R.id.btn_verify));
            }
            Activity code = open(new Intent(app, LoginEnterVerificationActivity.class).putExtra("phone_number", "5035550000"));
            assertEquals(connection, pressAndAnswer(code, R.id.btn_resend_verification));
            type(code, R.id.text_verification_code, "123456");
            // setPassword returns the dialog's message, here the connection error.
            assertEquals(connection, setPassword(press(code, R.id.btn_continue), PASSWORD, PASSWORD));
        } finally {
            System.setProperty("passconnect.api.url", api);
        }
    }

    /**
     * The activity in the last controller; screens must not be empty.
     */
    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Starts the intent's screen on top of the task, then lets the app work. */
    private Activity open(Intent intent) {
        // -1 marks a screen opened directly, whose result close will not deliver.
        push(intent, -1);
        return settle();
    }

    private void push(Intent intent, int requestCode) {
        // The screen below is paused and stopped as the system would do, unless it is already
        // finishing, in which case settle closes it later.
        if (!screens.isEmpty() && !top().isFinishing()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller;
        try {
            // Loads the activity class named in the intent's component and creates it; a missing
            // class fails the test.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // An activity that finishes in onCreate is left only created, so settle can close it and
        // pass on its result.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        screens.add(controller);
        requestCodes.add(requestCode);
    }

    /**
     * Lets the app work until it rests, as the system would: each screen started opens on top, and
     * each one that finishes closes and hands its result to the one under it. Returns the top one.
     */
    private Activity settle() {
        // At most 200 rounds, so screens that keep starting or finishing each other fail the test
        // instead of looping forever.
        for (int i = 0; i < 200; i++) {
            // rest records whether the background jobs came to rest; the loop returns only when
            // that holds and no screen is starting or finishing.
            boolean rest = BackgroundJobs.work();
            // Only the top screen's started intents are read, and each one is pushed with its
            // request code before anything else is done.
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            if (started != null) {
                push(started.intent, started.requestCode);
                continue;
            }
            // Scans down from the top for the highest finishing screen and closes one per round.
            int finished = screens.size() - 1;
            while (finished >= 0 && !screens.get(finished).get().isFinishing()) {
                finished--;
            }
            if (finished >= 0) {
                close(finished);
            } else if (rest) {
                return top();
            }
        }
        throw new AssertionError("The app did not settle.");
    }

    private void close(int index) {
        ActivityController<? extends Activity> closed = screens.remove(index);
        int requestCode = requestCodes.remove(index);
        closed.close();
        // A result goes back only if there is a screen below and the closed one was started for a
        // result; a -1 code from open skips it.
        if (index > 0 && requestCode >= 0) {
            shadowOf(screens.get(index - 1).get()).receiveResult(closed.getIntent(),
                    shadowOf(closed.get()).getResultCode(), shadowOf(closed.get()).getResultIntent());
        }
        // If the closed screen was on top, the new top is restarted and resumed, unless it is
        // itself finishing and will be closed next.
        if (index == screens.size() && index > 0 && !top().isFinishing()) {
            screens.get(index - 1).restart().resume();
        }
    }

    /** Taps the screen's drawer entry with this title; returns the screen it leads to. */
    private Activity drawer(Activity screen, int title) {
        Steps.tapDrawerEntry(screen, app.getString(title));
        return settle();
    }

    private Activity press(Activity screen, int button) {
        screen.findViewById(button).performClick();
        return settle();
    }

    /**
     * Expects a dialog after the press, reads its message and presses its positive button.
     */
    private String pressAndAnswer(Activity screen, int button) {
        press(screen, button);
        return answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types the password and its confirmation and presses log in; returns the message of a dialog that shows. */
    private String setPassword(Activity screen, String password, String confirm) {
        type(screen, R.id.text_password_1, password);
        type(screen, R.id.text_password_2, confirm);
        press(screen, R.id.btn_log_in);
        // The latest dialog may be a progress dialog or no longer showing; either counts as no
        // answer, so the result is null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.isShowing() && !(dialog instanceof PMProgressDialog) ? answer(DialogInterface.BUTTON_POSITIVE) : null;
    }

    /** The message of the dialog that shows; presses its button and lets the app go on. */
    private String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must be showing and not a progress dialog, or the test fails.
        assertTrue(dialog.isShowing() && !(dialog instanceof PMProgressDialog));
        // String.valueOf turns the CharSequence message into text, and a null message into "null".
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        // Settling after the press lets the dialog's action run, so the caller finds the next
        // screen on top.
        settle();
        return message;
    }
}
