/*
 * Stand-in for the app store's billing service, which is not in this code. It answers unpaid;
 * only a test's own call to setPaidForTest makes it answer paid.
 */
package com.bririlin.appstudio.billing;

public class BillingService {
    private static boolean sPaid = false;

    /**
     * @return true where the purchase of the issue went through
     */
    public static boolean purchase(String identifier) {
        return sPaid;
    }

    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }
}
