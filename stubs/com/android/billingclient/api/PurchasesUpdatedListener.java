// Stand-in for Play Billing's PurchasesUpdatedListener (not the real library): purchase-flow
// outcome; the stand-in only ever reports USER_CANCELED with a null list.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
