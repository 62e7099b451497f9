package com.solrelia.laundrycat.utility;

/**
 * Google Pay availability. Google Pay is a billing service that is not available here, so this
 * plain stand-in answers that it cannot be used.
 */
public class GooglePayUtil {

    public static boolean googlePayCapable() {
        return false;
    }

    public static boolean canMakeApplePaymentsWithNetworks() {
        return false;
    }
}
