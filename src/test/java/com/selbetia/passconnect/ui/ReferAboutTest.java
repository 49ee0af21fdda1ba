package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.testing.TestServer.call;
import static com.selbetia.passconnect.ui.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.selbetia.passconnect.AppStart;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** Refer a friend (a LOYALTY build's screen) and About. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReferAboutTest {

    /**
     * Sets the build's app type for one test. It is a constant, so this is done only around code
     * that runs nowhere else (ReferActivity.onCreate), which the JIT has not compiled with the old value.
     */
    private static void setAppType(AppType type) throws ReflectiveOperationException {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field appType = BuildConfig.class.getField("APP_TYPE");
        unsafe.putObject(unsafe.staticFieldBase(appType), unsafe.staticFieldOffset(appType), type);
    }

    @Test
    public void referAFriendShowsTheCountsAndSharesTheReferralLinkFetchedOnce() throws ReflectiveOperationException {
        MainApplication app = TestServer.startApp();
        TestServer.logInNewConsumer();
        PMConsumerPass pass = (PMConsumerPass) call(d -> PassMarketConsumerAPI.createPass("2001", d::done))[0];
        // The loyalty pass as a LOYALTY build saves it; this WALLET build reads none and closes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("loyalty_pass", new Gson().toJson(pass)).commit();
        assertTrue(AppStart.follow(new Intent(app, ReferActivity.class)).isFinishing());

        setAppType(AppType.LOYALTY);
        Activity refer;
        try {
            refer = AppStart.follow(new Intent(app, ReferActivity.class));
        } finally {
            setAppType(AppType.WALLET);
        }
        assertEquals("0/10", text(refer, R.id.text_accepted_invites));
        assertEquals("0/10", text(refer, R.id.text_active_invites));
        refer.findViewById(R.id.btn_refer_a_friend).performClick();
        Intent share = AppStart.settle().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        String link = TestServer.start().getRootUrl() + "/r/" + pass.getPassId();
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Rose City Coffee Rewards", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link is cached: the second share starts at once, with no request.
        refer.findViewById(R.id.btn_refer_a_friend).performClick();
        share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        // Stopped and started again before its counts come, the screen shows one progress dialog, which goes;
        // closed before its counts fail to come (the pass is now another consumer's), it shows no error.
        ActivityController<ReferActivity> restarted, closed;
        setAppType(AppType.LOYALTY);
        try {
            restarted = Robolectric.buildActivity(ReferActivity.class, new Intent(app, ReferActivity.class)).create();
            closed = Robolectric.buildActivity(ReferActivity.class, new Intent(app, ReferActivity.class)).create();
        } finally {
            setAppType(AppType.WALLET);
        }
        restarted.start().stop().restart();
        AppStart.settle();
        TestServer.logInNewConsumer();
        closed.start().get().finish();
        AppStart.settle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void aboutShowsTheTextAndVersionAndSendsFeedback() {
        MainApplication app = TestServer.startApp();
        Activity about = AppStart.follow(new Intent(app, AboutActivity.class));
        String version = " (Android v" + Build.VERSION.RELEASE + ")";
        assertEquals("v1.0" + version, text(about, R.id.text_version));
        assertEquals("<html><body><h3>PassConnect</h3><p>Based in Portland, Oregon.</p><p>Serving Portland.</p></body></html>",
                shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadData().data);

        about.findViewById(R.id.btn_send_feedback).performClick();
        Intent mail = AppStart.settle();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@passconnect.example", mail.getData().getSchemeSpecificPart());
        assertEquals("PassConnect feedback (Android, v" + Build.VERSION.RELEASE + ", v1.0)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
