/*
 * Sells and restores a single "remove_ads" in-app product through the Play Billing client and
 * records ownership with UserPrefs.setHideAds. onCreate binds the views, shows the loading text
 * and opens the billing connection. After a successful setup, existing purchases are checked
 * first; only when none owns remove_ads are the product details fetched and the title and price
 * shown. Tapping the offer panel starts the purchase flow from the stored ProductDetails, and
 * results return through onPurchasesUpdated. Three views (relRemoveAds, lnrPurchased, txtLoading)
 * are toggled so one state shows at a time, and most of these changes are posted to the main
 * looper from billing callbacks.
 */
package com.ixtebex.finnishforkid.funnyui

import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

class RemoveAdsForm : BaseActivity(), View.OnClickListener,
    PurchasesUpdatedListener {
    private lateinit var billingClient: BillingClient
    /**
     * Set only in showProductDetails. Until then, reading it in launchPurchaseFlow throws, and
     * that exception ends up as a toast.
     */
    private lateinit var removeAdsProductDetail: ProductDetails

    private lateinit var relRemoveAds: RelativeLayout
    private lateinit var txtProductTitle: TextView
    private lateinit var txtProductPrice: TextView
    private lateinit var lnrPurchased: LinearLayout
    private lateinit var txtLoading: TextView

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.removeAdsForm)

        this.relRemoveAds = findViewById(ViewIds.relRemoveAds)
        this.txtProductTitle = findViewById(ViewIds.txtProductTitle)
        this.txtProductPrice = findViewById(ViewIds.txtProductPrice)
        this.lnrPurchased = findViewById(ViewIds.lnrPurchased)
        this.txtLoading = findViewById(ViewIds.txtLoading)

        findViewById<RelativeLayout>(ViewIds.relBack).setOnClickListener(this)
        findViewById<ImageButton>(ViewIds.btnBack).setOnClickListener(this)
        relRemoveAds.setOnClickListener(this)

        // Start in the loading state. The offer panel or the purchased panel replaces it once
        // billing answers.
        relRemoveAds.visibility = View.INVISIBLE
        lnrPurchased.visibility = View.INVISIBLE
        txtLoading.visibility = View.VISIBLE

        // Called after every view is bound, so billing callbacks that touch the views find them
        // initialised.
        initBillingClient()
    }

    @Override
    override fun onPause() {
        super.onPause()
    }

    @Override
    override fun onResume() {
        super.onResume()
    }

    @Override
    override fun onDestroy() {
        super.onDestroy()
        // Any exception from closing the connection is swallowed, so the activity still finishes.
        try {
            billingClient.endConnection()
        } catch (e: Exception) {
        }
    }

    @Override
    override fun onBackPressed() {
        closeForm()
    }

    @Override
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnBack, ViewIds.relBack -> {
                closeForm()
            }

            ViewIds.relRemoveAds -> {
                launchPurchaseFlow()
            }
        }
    }

    private fun closeForm() {
        finish()
    }

    private fun initBillingClient() {
        // Pending-purchase support for one-time products is passed to the client builder.
        val pendingPurchasesParams = com.android.billingclient.api.PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts().build()

        this.billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases(pendingPurchasesParams)
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {

            @Override
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Response code 0 continues to the purchase check. Any other code shows the error
                // toast, posted to the main looper.
                if (billingResult.responseCode == 0) {
                    queryPurchases()
                } else {
                    Handler(mainLooper).post { showConnectionError() }
                }
            }

            @Override
            override fun onBillingServiceDisconnected() {
                // Shows the same message text as showConnectionError.
                Toast.makeText(
                    this@RemoveAdsForm,
                    "Please check your internet and try again.",
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    // Step 2: Query user's existing purchases
    private fun queryPurchases() {
        val queryParams = com.android.billingclient.api.QueryPurchasesParams.newBuilder()
            .setProductType("inapp")
            .build()

        // Each purchase in state 1 that lists remove_ads stores the flag and shows the purchased
        // panel, then returns early so product details are never fetched. An empty list, or no
        // match, falls through to queryProductDetails. The list is read without checking
        // billingResult.
        billingClient.queryPurchasesAsync(queryParams) { billingResult, mutableList ->
            if (mutableList.size > 0) {
                for (purchase in mutableList) {
                    if (purchase.purchaseState == 1) {
                        if (purchase.products.contains("remove_ads")) {
                            // User already owns remove_ads product
                            UserPrefs.setHideAds(this, 1)
                            Handler(mainLooper).post { showPurchasedView() }

                            // Only unacknowledged purchases are acknowledged, and the
                            // acknowledgment result is not inspected.
                            if (!purchase.isAcknowledged) {
                                // Need to acknowledge the purchase
                                val acknowledgeParams = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()

                                billingClient.acknowledgePurchase(acknowledgeParams) {
                                    // Purchase acknowledged
                                }
                            }
                            return@queryPurchasesAsync
                        }
                    }
                }
            }
            queryProductDetails()
        }
    }


    // Step 3: Query product details for "remove_ads"
    private fun queryProductDetails() {
        // If the client is not ready, nothing is queried and the loading text stays visible.
        if (!billingClient.isReady) {
            return
        }

        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("remove_ads")
                .setProductType("inapp")
                .build()
        )

        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        // Only response code 0 reaches showProductDetails. Any other code leaves the screen in the
        // loading state.
        billingClient.queryProductDetailsAsync(queryParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == 0) {
                showProductDetails(productDetailsList)
            }
        }
    }

    /**
     * Runs on the query callback's thread. It hides both panels, then keeps the first entry whose
     * id is remove_ads. With no match, txtLoading stays visible and removeAdsProductDetail stays
     * unset.
     */
    private fun showProductDetails(productDetails: List<ProductDetails>) {
        relRemoveAds.visibility = View.INVISIBLE
        lnrPurchased.visibility = View.INVISIBLE

        for (details in productDetails) {
            if (details.productId == "remove_ads") {
                this.removeAdsProductDetail = details
                // The view update is posted to the main looper, while the field itself is assigned
                // immediately.
                Handler(mainLooper).post { showProductInfo(details) }
                break
            }
        }
    }

    private fun showProductInfo(details: ProductDetails) {
        relRemoveAds.visibility = View.VISIBLE
        txtLoading.visibility = View.INVISIBLE

        txtProductTitle.setText(details.title)
        // Reads the one-time offer details with a non-null assertion to get the formatted price
        // string.
        val priceDetails = details.oneTimePurchaseOfferDetails!!
        txtProductPrice.setText(priceDetails.formattedPrice)
    }

    /**
     * Reached from the purchase query when remove_ads is already owned.
     */
    private fun showPurchasedView() {
        relRemoveAds.visibility = View.INVISIBLE
        lnrPurchased.visibility = View.VISIBLE
        txtLoading.visibility = View.INVISIBLE
    }

    private fun showConnectionError() {
        Toast.makeText(
            this,
            "Please check your internet and try again.",
            Toast.LENGTH_LONG
        ).show()
    }

    // Step 4: Launch purchase flow
    private fun launchPurchaseFlow() {
        // Any exception here, including the unset removeAdsProductDetail before details load, is
        // shown as a toast with its message.
        try {
            val productParams = com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(removeAdsProductDetail)
                .build()

            val productList = listOf(productParams)

            val billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productList)
                .build()

            billingClient.launchBillingFlow(this, billingFlowParams)!!
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    // Step 5: Handle purchase result
    @Override
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // On code 0 with a non-null list, every purchase goes through handlePurchase. Code 1 and
        // all other codes change nothing on screen.
        if (billingResult.responseCode == 0 && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == 1) {
            // User canceled
        } else {
            // Other errors
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        try {
            // State 1 both sets the hide-ads flag and switches the panel. Purchases in any other
            // state are ignored entirely.
            if (purchase.purchaseState == 1) {
                // Purchase successful
                UserPrefs.setHideAds(this, 1)
                Handler(mainLooper).post { showPurchasedViewFromPurchase() }
            }

            // Acknowledges only purchases in state 1 that are not yet acknowledged, matching the
            // check in queryPurchases.
            if (purchase.purchaseState == 1 && !purchase.isAcknowledged) {
                val acknowledgeParams = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

                billingClient.acknowledgePurchase(acknowledgeParams) {
                    // Purchase acknowledged
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Sets the same visibility as showPurchasedView, but is used after a new purchase rather than
     * a restored one.
     */
    private fun showPurchasedViewFromPurchase() {
        relRemoveAds.visibility = View.INVISIBLE
        lnrPurchased.visibility = View.VISIBLE
        txtLoading.visibility = View.INVISIBLE
    }
}
