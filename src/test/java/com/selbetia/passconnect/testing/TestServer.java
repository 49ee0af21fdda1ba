package com.selbetia.passconnect.testing;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerRegisterRequest;
import com.selbetia.passconnect.api.domainobjects.PMSetPasswordRequest;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubserver.ReplacementServer;

/**
 * Starts one replacement server per test JVM on 127.0.0.1 and points the settings at it, and runs
 * API calls to their callback. The API tests run with {@code @Config(application =
 * android.app.Application.class)}: MainApplication reads the device's ANDROID_ID when it is created,
 * which Robolectric lacks until a test sets it (AppStart.launch does so before the app exists).
 */
public final class TestServer {
    public static final String API_KEY = "7d1c4e9a2b6f";
    public static final String API_SECRET = "f0e9d8c7b6a5948372615a4b3c2d1e0f";
    public static final String AGENCY_ID = "101";

    private static ReplacementServer sServer;
    private static int sPhones;

    private TestServer() {
    }

    public static synchronized ReplacementServer start() {
        if (sServer == null) {
            try {
                sServer = ReplacementServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("passconnect.api.url", sServer.getRootUrl() + "/api");
            System.setProperty("passconnect.site.url", sServer.getRootUrl());
            System.setProperty("passconnect.merchant.api.url", sServer.getRootUrl() + "/merchant/api");
            System.setProperty("passconnect.devices.url", sServer.getRootUrl() + "/devices/api/androidmobileapp/");
            System.setProperty("passconnect.wallet.url", sServer.getRootUrl());
            // Keeps every connection on this machine: the hosts of outside libraries (such as the
            // crash reporter's) go to a loopback proxy that refuses them, and loopback addresses
            // such as this server are reached directly.
            for (String scheme : new String[] {"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", "9");
            }
        }
        return sServer;
    }

    /**
     * Starts the server, then the app: the device gets an ANDROID_ID first, as a real one has, since
     * MainApplication reads it when it is created. Test classes that use it are
     * {@code @LazyApplication(LazyApplication.LazyLoad.ON)}.
     */
    public static MainApplication startApp() {
        start();
        BackgroundJobs.countTasks();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the app as one that has run before, past its tutorial, with a new consumer signed in
     * who holds passes of these templates; returns the consumer.
     */
    public static PMConsumer signIn(String... templateIds) {
        PreferenceManager.getDefaultSharedPreferences(startApp()).edit().putBoolean("tutorial_shown", true).commit();
        PMConsumer consumer = logInNewConsumer();
        for (String templateId : templateIds) {
            call(d -> PassMarketConsumerAPI.createPass(templateId, d::done));
        }
        return consumer;
    }

    /**
     * Starts the server and inits the consumer API with the shared key and secret. Robolectric has
     * no ANDROID_ID, which the API's device id is made from, so one is set first.
     */
    public static void initConsumerApi(Context context) {
        start();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6a7b");
        PassMarketConsumerAPI.init(context, PassMarketConsumerAPI.Server.PRODUCTION, API_KEY, API_SECRET);
    }

    /** A phone number that no consumer has yet. */
    public static synchronized String newPhone() {
        return String.format("503555%04d", ++sPhones);
    }

    /** Registers and verifies a new consumer with this password; returns the phone number. */
    public static String registerConsumer(String password) {
        final String phone = newPhone();
        PMStatus registered = (PMStatus) call(d -> PassMarketConsumerAPI.register(
                new PMConsumerRegisterRequest().setPrimaryPhone(phone), true, d::done))[1];
        PMSetPasswordRequest verify = new PMSetPasswordRequest().setPassword(password)
                .setCode(ReplacementServer.verificationCode(phone));
        PMStatus verified = (PMStatus) call(d -> PassMarketConsumerAPI.verify(phone, verify, d::done))[1];
        if (registered.getStatusCode() != HttpStatusCode.CREATED || verified.getStatusCode() != HttpStatusCode.OK) {
            throw new AssertionError("Registration failed: " + registered.getMessage() + " " + verified.getMessage());
        }
        return phone;
    }

    /** Logs in a new consumer, so that the consumer API holds a session. */
    public static PMConsumer logInNewConsumer() {
        String phone = registerConsumer("secret1");
        return (PMConsumer) call(d -> PassMarketConsumerAPI.logIn(
                new PMConsumerLoginRequest().setPrimaryPhone(phone).setPassword("secret1"), d::done))[0];
    }

    /** Receives a callback's arguments. */
    public interface Done {
        void done(Object... values);
    }

    /**
     * Starts a call, hands it a Done that the callback is bound to (e.g. {@code d -> api.call(x,
     * d::done)}) and runs the main looper until the callback has run. Returns its arguments.
     */
    public static Object[] call(Consumer<Done> request) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        request.accept(values -> result.set(values));
        BackgroundJobs.waitFor(() -> result.get() != null);
        return result.get();
    }
}
