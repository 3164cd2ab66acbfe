// Stand-in for Play Billing's BillingClient (not the real library). It answers UNPAID: no purchase
// exists unless a test adds one with addTestPurchase; it lists the "remove_ads" product with a
// title and price; a billing flow ends without a purchase (USER_CANCELED, null list).
// Listeners are called on the main thread, after the call returns.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() { }
    }

    /** The one product this stand-in sells (type "inapp"). */
    private static final String REMOVE_ADS = "remove_ads";
    private static final String INAPP = "inapp";

    /** Test purchases per application: product id -> acknowledged. Keyed by the Application, so
     *  each Robolectric test (new Application) starts with none. */
    private static final Map<Context, Map<String, Boolean>> TEST_PURCHASES = new WeakHashMap<>();

    private final Context app;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context app, PurchasesUpdatedListener listener) {
        this.app = app;
        this.listener = listener;
    }

    /**
     * FOR TESTS ONLY (the app never calls it): records that the user of this application owns
     * productId, so the next queryPurchasesAsync reports it as a PURCHASED, unacknowledged
     * Purchase. It lasts as long as the Application object (one Robolectric test).
     */
    public static void addTestPurchase(Context context, String productId) {
        synchronized (TEST_PURCHASES) {
            purchasesOf(appOf(context)).put(productId, Boolean.FALSE);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(appOf(context));
    }

    public static final class Builder {
        private final Context app;
        private PurchasesUpdatedListener listener;

        private Builder(Context app) { this.app = app; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public BillingClient build() { return new BillingClient(app, listener); }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready as soon as this returns, before the setup callback runs; in Play Billing isReady
        // turns true only once setup has finished.
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() { ready = false; }

    public boolean isReady() { return ready; }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        if (ready && INAPP.equals(params.productType)) {
            synchronized (TEST_PURCHASES) {
                for (Map.Entry<String, Boolean> e : purchasesOf(app).entrySet()) {
                    purchases.add(new Purchase(e.getKey(), tokenOf(e.getKey()), e.getValue()));
                }
            }
        }
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> responseListener.onQueryPurchasesResponse(result(code), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product p : params.products) {
                if (REMOVE_ADS.equals(p.productId) && INAPP.equals(p.productType)) {
                    details.add(new ProductDetails(REMOVE_ADS, "Remove ads", "€1.99"));
                }
            }
        }
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> responseListener.onProductDetailsResponse(result(code), details));
    }

    /** The flow "opens" and the user backs out: the listener hears USER_CANCELED with no purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (listener != null) {
            post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        synchronized (TEST_PURCHASES) {
            Map<String, Boolean> owned = purchasesOf(app);
            for (String productId : owned.keySet()) {
                if (tokenOf(productId).equals(params.purchaseToken)) {
                    owned.put(productId, Boolean.TRUE);
                }
            }
        }
        // Answers OK whatever the token or connection state, unlike Play Billing, which reports an
        // error code when not connected.
        post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    private static Context appOf(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    private static Map<String, Boolean> purchasesOf(Context app) {
        return TEST_PURCHASES.computeIfAbsent(app, k -> new LinkedHashMap<>());
    }

    private static String tokenOf(String productId) { return "test-token-" + productId; }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
