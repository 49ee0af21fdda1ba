/*
 * Checks the pass links that IntentHelper builds against the wallet site on the test server. A
 * pass is created for a new consumer. Its passmarket Uri must carry the pass id, and both its pass
 * URL and its template URL that names it must download an archive with that serial number. A
 * template link that names no consumer must come back from getDownloadUri unchanged.
 */
package com.selbetia.passconnect.utils;

import static com.selbetia.passconnect.testing.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.testing.TestServer;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntentHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String downloadSerialNumber(String url) throws Exception {
        HttpResponse response = NetHelper.executeGet(null, null, url);
        // Parses the downloaded archive straight from the response stream and returns only its
        // serial number.
        return Pass.fromStream(context, response.getEntity().getContent()).getSerialNumber();
    }

    @Test
    public void passLinksAreServedByTheWalletSite() throws Exception {
        TestServer.initConsumerApi(context);
        TestServer.logInNewConsumer();
        // The first element of call's array is the created pass; its id is the serial number the
        // downloads are compared against.
        String passId = ((PMConsumerPass) call(d -> PassMarketConsumerAPI.createPass("2002", d::done))[0]).getPassId();

        Uri passUri = Uri.parse(IntentHelper.getPassUri(passId));
        assertEquals("passmarket", passUri.getScheme());
        assertEquals(passId, passUri.getQueryParameter("passId"));
        assertEquals(passId, downloadSerialNumber(IntentHelper.getPassUrl(passId)));
        assertEquals(passId, downloadSerialNumber(IntentHelper.getPassTemplateUrl("2002", passId)));

        // A template link for no consumer is downloaded as it is.
        Uri create = Uri.parse(IntentHelper.getPassTemplateUrl("2002", null));
        // Identity, not just equality: with no consumer, getDownloadUri returns the very Uri it
        // was given.
        assertSame(create, IntentHelper.getDownloadUri(context, create, null));
    }
}
