/*
 * Checks that a WeakCompletionHandler delivers the API's response to completed together with the
 * object it was built with. One search inside a latitude and longitude box comes back with code
 * 200 and accounts. A favorites request made after logging out comes back with code 401. The call
 * helper waits for d.done and returns its arguments as an array.
 */
package com.selbetia.passconnect.ui;

import static com.selbetia.passconnect.testing.TestServer.AGENCY_ID;
import static com.selbetia.passconnect.testing.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeakCompletionHandlerTest {

    @Test
    public void apiResultsReachTheHolderWithTheirHttpCodeAndPayload() {
        TestServer.initConsumerApi(RuntimeEnvironment.getApplication());
        // The handler is built around this object, and completed receives it as self, which the
        // first assertion checks by identity.
        final Object holder = new Object();
        // The top-left corner is north-west of the bottom-right corner: latitude 45.60 is greater
        // than 45.44, and longitude −122.80 is less than −122.56.
        PMSearchRequest portland = new PMSearchRequest().setTopLeftLatitude(45.60).setTopLeftLongitude(-122.80)
                .setBottomRightLatitude(45.44).setBottomRightLongitude(-122.56).setPageSize(20).setPage(1).setAgencyId(AGENCY_ID);

        Object[] found = call(d -> PassMarketConsumerAPI.searchForAccounts(portland, new WeakCompletionHandler<PMResponse<PMAccount[]>, Object>(holder) {
            @Override
            protected void completed(PMResponse<PMAccount[]> result, Object self) {
                d.done(result, self);
            }
        }));
        PMResponse<PMAccount[]> accounts = cast(found[0]);
        assertSame(holder, found[1]);
        assertEquals(200, accounts.getHttpCode());
        assertTrue(accounts.getPayload().length > 0);

        // Favorites need a signed-in consumer: the code tells the caller it was refused.
        PassMarketConsumerAPI.logOut();
        Object[] favorites = call(d -> PassMarketConsumerAPI.getFavoriteAccountIds(AGENCY_ID, new WeakCompletionHandler<PMResponse<String[]>, Object>(holder) {
            @Override
            protected void completed(PMResponse<String[]> result, Object self) {
                // Only the result is passed on here, so favorites holds a single element.
                d.done(result);
            }
        }));
        assertEquals(401, WeakCompletionHandlerTest.<PMResponse<String[]>>cast(favorites[0]).getHttpCode());
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }
}
