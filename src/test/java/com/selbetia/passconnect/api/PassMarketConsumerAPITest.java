/*
 * Follows consumer journeys through PassMarketConsumerAPI against the replacement server. They
 * cover login and registration errors, account search by text, box and point, menus and template
 * details, adding and buying gift cards, and referral info. Results come from TestServer.call as
 * an Object array whose layout depends on each callback. Some tests sign in a fresh consumer first
 * with TestServer.logInNewConsumer.
 */
package com.selbetia.passconnect.api;

import static com.selbetia.passconnect.testing.TestServer.AGENCY_ID;
import static com.selbetia.passconnect.testing.TestServer.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMConsumerRegisterRequest;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;
import com.selbetia.passconnect.api.domainobjects.PMMenu;
import com.selbetia.passconnect.api.domainobjects.PMReferralInfo;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;
import com.selbetia.passconnect.api.domainobjects.PMSetPasswordRequest;
import com.selbetia.passconnect.testing.TestServer;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.network.iM3HttpResponse.iM3HttpStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import stubserver.GiftBilling;
import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassMarketConsumerAPITest {

    @Before
    public void setUp() {
        TestServer.initConsumerApi(RuntimeEnvironment.getApplication());
    }

    private static PMStatus status(Object[] result) {
        // The status is taken from the last element, because callbacks differ in how many values
        // come before it.
        return (PMStatus) result[result.length - 1];
    }

    private static PMConsumerPass createPass(String templateId) {
        // createPass hands back the pass first and a bare status code second. Any code other than
        // OK fails the test here instead of inside the caller.
        Object[] created = call(d -> PassMarketConsumerAPI.createPass(templateId, d::done));
        assertEquals(HttpStatusCode.OK, created[1]);
        return (PMConsumerPass) created[0];
    }

    @Test
    public void loginErrorsAreTheOnesTheScreensShow() {
        // registerConsumer gives back the phone number of a new consumer that has this password.
        String phone = TestServer.registerConsumer("secret1");
        PMStatus wrongPassword = status(call(d -> PassMarketConsumerAPI.logIn(
                new PMConsumerLoginRequest().setPrimaryPhone(phone).setPassword("wrong1"), d::done)));
        assertEquals(HttpStatusCode.UNAUTHORIZED, wrongPassword.getStatusCode());
        // A wrong password gives UNAUTHORIZED with an unspecified error type but a message, and it
        // leaves no session.
        assertEquals(PMTypes.ErrorType.UNSPECIFIED, wrongPassword.getErrorCode());
        assertNotNull(wrongPassword.getMessage());
        assertFalse(PassMarketConsumerAPI.isAuthenticated());

        // An unknown phone number and a second registration of a taken number each have their own
        // error type.
        assertEquals(PMTypes.ErrorType.CONSUMER_NOT_FOUND, status(call(d -> PassMarketConsumerAPI.logIn(
                new PMConsumerLoginRequest().setPrimaryPhone("5039990000").setPassword("secret1"), d::done))).getErrorCode());
        assertEquals(PMTypes.ErrorType.USER_ALREADY_EXISTS, status(call(d -> PassMarketConsumerAPI.register(
                new PMConsumerRegisterRequest().setPrimaryPhone(phone), true, d::done))).getErrorCode());

        // This number is registered but never verified.
        String unverified = "5034440002";
        call(d -> PassMarketConsumerAPI.register(new PMConsumerRegisterRequest().setPrimaryPhone(unverified), true, d::done));
        String code = ReplacementServer.verificationCode(unverified);
        // Swaps the first character so the code is surely wrong: a code starting with 1 gets 2,
        // and any other gets 1.
        String badCode = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
        PMStatus wrongCode = status(call(d -> PassMarketConsumerAPI.verify(unverified,
                new PMSetPasswordRequest().setPassword("secret1").setCode(badCode), d::done)));
        assertEquals(PMTypes.ErrorType.UNSPECIFIED, wrongCode.getErrorCode());
        assertNotNull(wrongCode.getMessage());
        // Because the wrong code left the number unverified, logging in reports
        // CONSUMER_NOT_VERIFIED.
        assertEquals(PMTypes.ErrorType.CONSUMER_NOT_VERIFIED, status(call(d -> PassMarketConsumerAPI.logIn(
                new PMConsumerLoginRequest().setPrimaryPhone(unverified).setPassword("secret1"), d::done))).getErrorCode());
    }

    @Test
    public void accountsAreFoundByTextAndByArea() {
        Object[] byText = call(d -> PassMarketConsumerAPI.searchForAccounts(
                new PMSearchRequest().setKeyword("coffee").setAgencyId(AGENCY_ID).setPage(1).setPageSize(20), d::done));
        // Search results sit in element 0 as a response object, with a bare status code in element
        // 1.
        PMAccount[] found = ((PMSearchAccountResponse) byText[0]).getResults();
        assertEquals(HttpStatusCode.OK, byText[1]);
        assertEquals(1, found.length);
        assertEquals("Rose City Coffee", found[0].getAccountName());
        assertEquals(3, found[0].getTemplates().length);
        // The image URLs in the result are served by the replacement server, and fetching them
        // directly returns OK.
        assertEquals(iM3HttpStatus.OK, iM3HttpClient.get(found[0].getBrandImageUrl()).getStatusCode());
        assertEquals(iM3HttpStatus.OK, iM3HttpClient.get(found[0].getTemplates()[0].getCurrentStripImageUrl()).getStatusCode());

        // A box around Hawthorne Books only, and the accounts nearest a point first.
        PMSearchAccountResponse inBox = (PMSearchAccountResponse) call(d -> PassMarketConsumerAPI.searchForAccounts(
                new PMSearchRequest().setTopLeftLatitude(45.52).setTopLeftLongitude(-122.64)
                        .setBottomRightLatitude(45.50).setBottomRightLongitude(-122.60), d::done))[0];
        assertEquals(1, inBox.getTotalResultCount());
        assertEquals("1003", inBox.getResults()[0].getAccountId());
        PMSearchAccountResponse near = (PMSearchAccountResponse) call(d -> PassMarketConsumerAPI.searchForAccounts(
                new PMSearchRequest().setLatitude(45.5128).setLongitude(-122.6652), d::done))[0];
        // A point alone returns four accounts with 1004 first.
        assertEquals(4, near.getResults().length);
        assertEquals("1004", near.getResults()[0].getAccountId());
        PMSearchAccountResponse keywordNear = (PMSearchAccountResponse) call(d -> PassMarketConsumerAPI.searchForAccounts(
                new PMSearchRequest().setKeyword("food").setLatitude(45.5265).setLongitude(-122.6831), d::done))[0];
        // A keyword together with a point narrows the results to two accounts, with 1002 first.
        assertEquals(2, keywordNear.getResults().length);
        assertEquals("1002", keywordNear.getResults()[0].getAccountId());
    }

    @Test
    public void menuAndTemplateDetailsOfAnAccount() {
        Object[] menu = call(d -> PassMarketConsumerAPI.getMenu("1001", d::done));
        // The menu callback passes a success flag first and the menus third.
        assertEquals(true, menu[0]);
        assertEquals("Espresso", ((PMMenu[]) menu[2])[0].getSections()[0].getSubsections()[0].getContents()[0].getName());

        PMSearchPassTemplate template = (PMSearchPassTemplate) call(d -> PassMarketConsumerAPI.getPassTemplateDetails("2002", d::done))[0];
        // Template 2002 is a coupon whose second field template is placed on the back, and it
        // links to account 1001.
        assertEquals(PMTypes.PassType.COUPON, template.getPassTemplateType());
        assertEquals(PMTypes.PassFieldTemplateType.BACK, template.getFieldTemplates()[1].getPassFieldTemplateType());
        assertEquals("1001", template.getAccount().getAccountId());
    }

    @Test
    public void giftCardsAreAddedAndBoughtWhenTheChargeIsApproved() {
        TestServer.logInNewConsumer();
        PMGiftPassTemplateResponse gift = (PMGiftPassTemplateResponse) call(d -> PassMarketConsumerAPI.getGiftPassTemplate("1002", d::done))[0];
        // This gift template requires a CVV, so the card checks below depend on it.
        assertTrue(gift.isCVVAvailable());
        String templateId = gift.getPassTemplate().getPassTemplateId();

        // Adding an existing card (issuance false) needs the matching CVV. 124 is refused, while
        // 123 adds a gift pass showing $50.00.
        PMCreateGiftRequest wrongCvv = new PMCreateGiftRequest().setIssuance(false).setCardNumber("6006491234567890").setCvv(124);
        assertEquals(HttpStatusCode.BAD_REQUEST, call(d -> PassMarketConsumerAPI.createGiftCard(templateId, wrongCvv, d::done))[1]);
        PMCreateGiftRequest existing = new PMCreateGiftRequest().setIssuance(false).setCardNumber("6006491234567890").setCvv(123);
        PMConsumerPass added = (PMConsumerPass) call(d -> PassMarketConsumerAPI.createGiftCard(templateId, existing, d::done))[0];
        assertEquals(PMTypes.PassType.GIFT, added.getPassTemplateType());
        assertEquals("$50.00", added.getFields()[0].getValue());

        PMCreateGiftRequest purchase = new PMCreateGiftRequest().setIssuance(true).setSender(new PMConsumer())
                .setCardNumber("4111111111111111").setCvv(321).setExpDate(new Date());
        // Buying a new card (issuance true) depends on GiftBilling. While it is not approving, the
        // purchase fails with BAD_REQUEST, and once approving the same request returns a $25.00
        // pass.
        assertEquals(HttpStatusCode.BAD_REQUEST, call(d -> PassMarketConsumerAPI.createGiftCard(templateId, purchase, d::done))[1]);
        GiftBilling.setApproving(true);
        try {
            Object[] bought = call(d -> PassMarketConsumerAPI.createGiftCard(templateId, purchase, d::done));
            assertEquals(HttpStatusCode.OK, bought[1]);
            assertEquals("$25.00", ((PMConsumerPass) bought[0]).getFields()[0].getValue());
        } finally {
            // The approving flag is shared state, so it is reset even when an assertion fails.
            GiftBilling.setApproving(false);
        }
    }

    @Test
    public void referralInfoAndAStableLink() {
        TestServer.logInNewConsumer();
        PMConsumerPass loyalty = createPass("2001");
        // Creating a pass from the same template again returns the same pass id, not a second
        // pass.
        assertEquals(loyalty.getPassId(), createPass("2001").getPassId());
        PMReferralInfo info = (PMReferralInfo) call(d -> PassMarketConsumerAPI.getReferralInfo(loyalty.getPassId(), d::done))[0];
        assertTrue(info.isJoinReferralEnabled());
        // Referral joining is enabled for this pass, with at most 10 referrals.
        assertEquals(Integer.valueOf(10), info.getReferralMaxAllowed());

        Object[] link = call(d -> PassMarketConsumerAPI.getReferralLink(loyalty.getPassId(), d::done));
        assertEquals(HttpStatusCode.OK, status(link).getStatusCode());
        // Asking twice for the referral link returns the same link.
        assertEquals(link[0], call(d -> PassMarketConsumerAPI.getReferralLink(loyalty.getPassId(), d::done))[0]);
    }
}
