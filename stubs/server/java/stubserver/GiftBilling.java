/*
 * Part of the stand-in for the maker's HTTP services (see ReplacementServer): the billing service
 * that charges the sender's payment card when a gift card is bought. It is not rebuilt: it declines
 * every charge unless a test has set it to approve.
 */
package stubserver;

import java.math.BigDecimal;

public final class GiftBilling {
    private static volatile boolean sApproving;

    private GiftBilling() {
    }

    /** For tests only. */
    public static void setApproving(boolean approving) {
        sApproving = approving;
    }

    static boolean charge(String cardNumber, BigDecimal amount) {
        return sApproving;
    }
}
