/*
 * Tests the merchant API against the replacement server, with the consumer API set up as well so
 * that a consumer and a pass can be created. A refused login leaves the merchant unauthenticated.
 * A good login lets the merchant add loyalty points by phone number, read that consumer's status,
 * redeem the earned reward once, and list recent transactions. Results come back from
 * TestServer.call as an Object array read by position.
 */
package com.selbetia.passconnect.api;

import static com.selbetia.passconnect.testing.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAddLoyaltyPointsRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMMerchantLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMRecentTransactionDetails;
import com.selbetia.passconnect.testing.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassMarketAPITest {

    @Before
    public void setUp() {
        TestServer.initConsumerApi(RuntimeEnvironment.getApplication());
        // PassMarketAPI is initialised on its own after the consumer API, and each test relies on
        // both being set up.
        PassMarketAPI.init(RuntimeEnvironment.getApplication(), PassMarketAPI.Server.PRODUCTION);
    }

    private static Object[] logIn(String username, String password) {
        // Element 0 of the result is the success flag and element 1 the status.
        return call(d -> PassMarketAPI.logIn(new PMMerchantLoginRequest().setUsername(username).setPassword(password), d::done));
    }

    @Test
    public void wrongMerchantLoginIsRefused() {
        Object[] result = logIn("rosecity", "wrong");
        assertEquals(false, result[0]);
        assertEquals(HttpStatusCode.UNAUTHORIZED, ((PMStatus) result[1]).getStatusCode());
        // A wrong password gives both an UNAUTHORIZED status code and the USER_NOT_AUTHORIZED
        // error type.
        assertEquals(PMTypes.ErrorType.USER_NOT_AUTHORIZED, ((PMStatus) result[1]).getErrorCode());
        assertFalse(PassMarketAPI.isAuthenticated());
    }

    @Test
    public void pointsAtThePointOfSaleEarnARewardThatIsRedeemed() {
        String phone = TestServer.logInNewConsumer().getPrimaryPhone();
        call(d -> PassMarketConsumerAPI.createPass("2001", d::done));
        // This merchant login belongs to account 1001 and has admin rights.
        assertEquals(true, logIn("rosecity", "espresso42")[0]);
        assertEquals("1001", PassMarketAPI.getAccountId());
        assertTrue(PassMarketAPI.isAdmin());

        // The status read next shows a balance of 20, one reward pass and one transaction for this
        // sale of 120 points.
        PMAddLoyaltyPointsRequest points = new PMAddLoyaltyPointsRequest().setPoints(120).setAmount(new BigDecimal("120.00"));
        Object[] added = call(d -> PassMarketAPI.addLoyaltyPoints(phone, points, d::done));
        assertEquals(HttpStatusCode.CREATED, added[1]);
        PMConsumerStatusResponse status = (PMConsumerStatusResponse) call(d -> PassMarketAPI.getConsumerStatus(phone, false, d::done))[0];
        assertEquals(phone, status.getConsumer().getPrimaryPhone());
        // compareTo ignores scale, so 20 and 20.00 compare equal where BigDecimal.equals would
        // not.
        assertEquals(0, new BigDecimal(20).compareTo(status.getPassDetails().getAdditionalDetails().getAccountBalance()));
        assertEquals(1, status.getRewardPasses().length);
        assertEquals(1, status.getTransactions().length);

        String rewardId = status.getRewardPasses()[0].getPass().getPassId();
        // Redeeming works once; a second attempt on the same reward pass returns false.
        assertEquals(true, call(d -> PassMarketAPI.redeemPassFromPassId(rewardId, d::done))[0]);
        assertEquals(false, call(d -> PassMarketAPI.redeemPassFromPassId(rewardId, d::done))[0]);
        // In the consumer's list, the pass at index 1 is the redeemed reward and the pass at index
        // 0 shows the balance of 20 in its first field.
        PMConsumerPass[] passes = (PMConsumerPass[]) call(d -> PassMarketConsumerAPI.getPasses(TestServer.AGENCY_ID, d::done))[0];
        assertEquals(PMTypes.PassStatusType.REDEEMED, passes[1].getPassStatusType());
        assertEquals("20", passes[0].getFields()[0].getValue());
        assertEquals(1, ((PMRecentTransactionDetails[]) call(d -> PassMarketAPI.getRecentTransactionDetails(1, null, d::done))[0]).length);
    }
}
