/*
 * Stand-in for the store's in-app billing interface (version 3), which no registry here serves:
 * the two calls the app makes, and Stub.asInterface, which gives null for null.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder service) {
            // Only casts; the real one proxies remote binders.
            return (IInAppBillingService) service;
        }
    }
}
