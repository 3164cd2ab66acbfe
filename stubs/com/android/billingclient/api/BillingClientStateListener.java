// Stand-in for Play Billing's BillingClientStateListener (not the real library): connection
// callbacks the app passes to startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
