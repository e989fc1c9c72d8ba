/*
 * Stand-in for the billing helper of the store's billing sample, which no registry here serves:
 * the app declares a listener type and disposes of the helper, nothing more.
 */
package com.smart.recording.util;

public class IabHelper {

    /**
     * Does nothing; the sample's dispose unbinds the billing service.
     */
    public void dispose() {
    }

    public interface OnIabPurchaseFinishedListener {
    }
}
