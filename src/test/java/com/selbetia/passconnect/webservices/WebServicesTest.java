/*
 * Registers and unregisters a device with the device web service through WebServices, using the
 * requests built by request. A new consumer's authorization token gets 201 on the first
 * registration and 200 on a repeat. Unregistering without the token gets 401, with it 200, and
 * registering again afterwards gets 201 once more. An unknown token is refused with 401, and an
 * address with nothing listening yields null rather than a response.
 */
package com.selbetia.passconnect.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.domainobjects.WebServiceRequest;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServicesTest {

    @Before
    public void setUp() {
        // Every test needs the consumer API set up before it logs in or reads a token.
        TestServer.initConsumerApi(RuntimeEnvironment.getApplication());
    }

    /** The registration MainApplication.registerGcm makes. */
    private static WebServiceRequest request(String token) {
        WebServiceRequest request = new WebServiceRequest();
        // The service address comes from a system property that the test run must supply.
        request.setUrl(System.getProperty("passconnect.devices.url"));
        request.setAuthorizationToken(token);
        // A random device id and registration id per request keep each test's device new to the
        // server, so the first registration is always a create.
        request.setDeviceId(UUID.randomUUID().toString());
        request.setPackageName("com.selbetia.passconnect");
        request.setAgencyId(TestServer.AGENCY_ID);
        request.setRegistrationId("gcm-" + UUID.randomUUID());
        request.setDeviceType(2);
        return request;
    }

    @Test
    public void registersAndUnregistersTheDevice() {
        TestServer.logInNewConsumer();
        String token = PassMarketConsumerAPI.getAuthorizationToken();
        WebServiceRequest request = request(token);
        assertEquals(201, WebServices.registerDevice(request).getStatusCode());
        // The same request a second time finds the device already registered and gets 200 instead
        // of 201.
        assertEquals(200, WebServices.registerDevice(request).getStatusCode());

        // Unregistering takes the consumer's token too.
        request.setAuthorizationToken(null);
        assertEquals(401, WebServices.unregisterDevice(request).getStatusCode());
        request.setAuthorizationToken(token);
        assertEquals(200, WebServices.unregisterDevice(request).getStatusCode());
        // A 201 again shows that the unregister above really removed the device.
        assertEquals(201, WebServices.registerDevice(request).getStatusCode());
    }

    @Test
    public void anUnknownTokenIsRefusedAndNoAnswerGivesNull() {
        WebServiceRequest request = request("not-a-token");
        assertEquals(401, WebServices.registerDevice(request).getStatusCode());

        // Nothing listens on port 1 of the loopback address, so the connection fails; both calls
        // then return null instead of throwing.
        request.setUrl("http://127.0.0.1:1/api/androidmobileapp/");
        assertNull(WebServices.registerDevice(request));
        assertNull(WebServices.unregisterDevice(request));
    }
}
