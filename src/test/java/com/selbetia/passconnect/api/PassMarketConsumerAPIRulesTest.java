/*
 * Checks rules of the consumer API that stand apart from any user journey: request signing by key
 * and secret, token expiry, the path a search request maps to, the JSON form of enums and dates,
 * and the hour-long cache of account categories. Every test starts from TestServer.initConsumerApi
 * on a bare Application. A test that changes a system property restores it in finally so that
 * later tests still reach the replacement server.
 */
package com.selbetia.passconnect.api;

import static com.selbetia.passconnect.testing.TestServer.AGENCY_ID;
import static com.selbetia.passconnect.testing.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAccountCategory;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassMarketConsumerAPIRulesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestServer.initConsumerApi(mContext);
    }

    @Test
    public void serverRefusesAWrongAppSignature() {
        // With the key and secret TestServer configures, isAlive succeeds. Changing either one
        // alone makes the server answer UNAUTHORIZED.
        assertEquals(true, call(d -> PassMarketConsumerAPI.isAlive(d::done))[0]);

        PassMarketConsumerAPI.init(mContext, PassMarketConsumerAPI.Server.PRODUCTION, TestServer.API_KEY, "another secret");
        assertEquals(HttpStatusCode.UNAUTHORIZED, call(d -> PassMarketConsumerAPI.isAlive(d::done))[1]);
        PassMarketConsumerAPI.init(mContext, PassMarketConsumerAPI.Server.PRODUCTION, "another key", TestServer.API_SECRET);
        assertEquals(HttpStatusCode.UNAUTHORIZED, call(d -> PassMarketConsumerAPI.isAlive(d::done))[1]);
    }

    @Test
    public void expiredTokenIsNotSent() {
        TestServer.logInNewConsumer();
        String token = PassMarketConsumerAPI.getAuthorizationToken();
        // A token whose expiry is one second past counts as no token. It is not reported, it is
        // not put into the auth headers, and a pass request is refused.
        PassMarketConsumerAPI.setAuthorizationToken(token, new Date(System.currentTimeMillis() - 1000));

        assertFalse(PassMarketConsumerAPI.isAuthenticated());
        assertNull(PassMarketConsumerAPI.getAuthorizationToken());
        assertFalse(PassMarketConsumerAPI.getAuthHeaders(true).containsKey("X-Pass-UserAuthorizationToken"));
        assertEquals(HttpStatusCode.UNAUTHORIZED, call(d -> PassMarketConsumerAPI.getPasses(AGENCY_ID, d::done))[1]);

        // The stored session outlives a restart while it has not expired.
        PassMarketConsumerAPI.setAuthorizationToken(token, new Date(System.currentTimeMillis() + 60000));
        // Initialising again reads the stored token back, so with an expiry a minute ahead the
        // consumer is still signed in and the request succeeds.
        TestServer.initConsumerApi(mContext);
        assertTrue(PassMarketConsumerAPI.isAuthenticated());
        assertEquals(HttpStatusCode.OK, call(d -> PassMarketConsumerAPI.getPasses(AGENCY_ID, d::done))[1]);
    }

    @Test
    public void searchPathsTakeTheFirstShapeThatTheRequestFills() {
        // Keyword plus point takes the /pc shape even though a full region is also set. The
        // keyword loses its outer spaces and its punctuation, and its inner space becomes %20.
        // Coordinates carry six decimals, and agency, page and page size go into the query.
        assertEquals("/pc/Joes%20Cafe/45.520000/-122.680000?agencyId=101&page=2&pageSize=20",
                PassMarketConsumerAPI.buildSearchPath(new PMSearchRequest().setKeyword(" Joe's Cafe! ")
                        .setLatitude(45.52).setLongitude(-122.68).setTopLeftLatitude(46).setTopLeftLongitude(-123)
                        .setBottomRightLatitude(45).setBottomRightLongitude(-122).setAgencyId(AGENCY_ID).setPage(2).setPageSize(20)));
        PMSearchRequest region = new PMSearchRequest().setTopLeftLatitude(45.6).setTopLeftLongitude(-122.8)
                .setBottomRightLatitude(45.44).setBottomRightLongitude(-122.56);
        // A full region alone gives /r followed by the top-left corner and then the bottom-right
        // corner, latitude before longitude.
        assertEquals("/r/45.600000/-122.800000/45.440000/-122.560000", PassMarketConsumerAPI.buildSearchPath(region));
        // Adding a keyword to the region gives /pr, and hasGiftTemplate goes on as a query value
        // of 1.
        assertEquals("/pr/pizza/45.600000/-122.800000/45.440000/-122.560000?hasGiftTemplate=1",
                PassMarketConsumerAPI.buildSearchPath(region.setKeyword("pizza").setHasGiftTemplate(true)));
        // A point alone gives /c, and a keyword alone gives /p.
        assertEquals("/c/45.520000/-122.680000", PassMarketConsumerAPI.buildSearchPath(new PMSearchRequest().setLatitude(45.52).setLongitude(-122.68)));
        assertEquals("/p/books", PassMarketConsumerAPI.buildSearchPath(new PMSearchRequest().setKeyword("books")));

        // A keyword of removed characters only and a half region give no path, and no request.
        PMSearchRequest nothing = new PMSearchRequest().setKeyword("!?").setTopLeftLatitude(45.6);
        // A keyword made only of removed characters counts as empty, and a single region
        // coordinate fills no shape, so no path results.
        assertNull(PassMarketConsumerAPI.buildSearchPath(nothing));
        Object[] result = call(d -> PassMarketConsumerAPI.searchForAccounts(nothing, d::done));
        // The search reports BAD_REQUEST and still hands back a response object, whose results are
        // null.
        assertEquals(HttpStatusCode.BAD_REQUEST, result[1]);
        assertNull(((PMSearchAccountResponse) result[0]).getResults());
    }

    @Test
    public void enumsTravelAsIdsAndDatesAsUtcText() {
        // Enums are written as their numeric id. An id with no matching constant reads as null
        // instead of throwing.
        Gson gson = BaseResponse.getGson();
        assertEquals("100008", gson.toJson(PMTypes.PassType.GIFT));
        assertEquals(PMTypes.PassType.GIFT, gson.fromJson("100008", PMTypes.PassType.class));
        assertEquals(PMTypes.PassLearnMoreType.ADVANCED, gson.fromJson("100000", PMTypes.PassLearnMoreType.class));
        assertNull(gson.fromJson("42", PMTypes.ErrorType.class));

        Date date = new Date(1893456000123L);
        // Dates are written as UTC text with milliseconds and read back to the same instant. A
        // one-digit fraction reads as tenths, so .5 adds 500 ms, and no fraction gives whole
        // seconds.
        assertEquals("\"2030-01-01T00:00:00.123Z\"", gson.toJson(date));
        assertEquals(date, gson.fromJson(gson.toJson(date), Date.class));
        assertEquals(1893456000500L, gson.fromJson("\"2030-01-01T00:00:00.5Z\"", Date.class).getTime());
        assertEquals(1893456000000L, gson.fromJson("\"2030-01-01T00:00:00Z\"", Date.class).getTime());

        // Background tasks read and write dates at the same time through the one Gson.
        IntStream.range(0, 20000).parallel().forEach(day -> {
            // Days step by 86400000 ms. The long literal keeps day * 86400000 from overflowing
            // int, which it would do from the 25th day on.
            Date each = new Date(date.getTime() + day * 86400000L);
            assertEquals(each, gson.fromJson(gson.toJson(each), Date.class));
        });
    }

    @Test
    public void categoriesAreNestedAndCachedForAnHour() {
        // The first call goes to the server, and the categories come back nested, with
        // subcategories inside their parent.
        Object[] result = call(d -> PassMarketConsumerAPI.getAccountCategories(AGENCY_ID, d::done));
        PMAccountCategory[] categories = (PMAccountCategory[]) result[0];
        assertEquals(HttpStatusCode.OK, ((PMStatus) result[1]).getStatusCode());
        assertEquals("Food", categories[0].getName());
        assertEquals("Coffee", categories[0].getSubcategories()[0].getName());

        // With the server out of reach, the cached list still answers until its hour is over.
        String apiUrl = System.getProperty("passconnect.api.url");
        System.setProperty("passconnect.api.url", "http://127.0.0.1:1/api");
        try {
            // assertEquals on arrays compares identity, so getting the same array back shows the
            // answer came from the cache, not from a new request.
            assertEquals(categories, call(d -> PassMarketConsumerAPI.getAccountCategories(AGENCY_ID, d::done))[0]);
            // Backdating the cache time by one millisecond more than an hour (3600001 ms) expires
            // it, so the next call goes to the unreachable server and reports CONNECTION_ERROR.
            PassMarketConsumerAPI.sGetAccountCategoryResponseCacheTimestamps.put(AGENCY_ID, System.currentTimeMillis() - 3600001L);
            assertEquals(HttpStatusCode.CONNECTION_ERROR,
                    ((PMStatus) call(d -> PassMarketConsumerAPI.getAccountCategories(AGENCY_ID, d::done))[1]).getStatusCode());
        } finally {
            System.setProperty("passconnect.api.url", apiUrl);
        }
    }
}
