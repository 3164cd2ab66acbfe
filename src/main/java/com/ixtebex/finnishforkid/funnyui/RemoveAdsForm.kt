package com.ixtebex.finnishforkid.funnyui

import J0.h_2
import J0.l_2
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.base.BaseActivity
import app.topics.LayoutIds
import app.topics.UserPrefs
import app.topics.ViewIds
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.a_2
import com.android.billingclient.api.d_2
import com.android.billingclient.api.f_2
import com.android.billingclient.api.g_2

class RemoveAdsForm : BaseActivity(), View.OnClickListener,
    l_2 {
    private lateinit var billingClient: a_2
    private lateinit var removeAdsProductDetail: f_2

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

        relRemoveAds.visibility = View.INVISIBLE
        lnrPurchased.visibility = View.INVISIBLE
        txtLoading.visibility = View.VISIBLE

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
        try {
            billingClient.b()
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
        val pendingPurchasesParams = com.android.billingclient.api.e_2.c()
            .b().a()

        this.billingClient = a_2.e(this)
            .b(pendingPurchasesParams)
            .c(this)
            .a()

        billingClient.h(object : h_2 {

            @Override
            override fun a(billingResult: d_2) {
                if (billingResult.b() == 0) {
                    queryPurchases()
                } else {
                    Handler(mainLooper).post { showConnectionError() }
                }
            }

            @Override
            override fun b() {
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
        val queryParams = J0.m_2.a()
            .b("inapp")
            .a()

        billingClient.g(queryParams) { billingResult, mutableList ->
            if (mutableList.size > 0) {
                for (purchase in mutableList) {
                    if (purchase.c() == 1) {
                        if (purchase.b().contains("remove_ads")) {
                            // User already owns remove_ads product
                            UserPrefs.setHideAds(this, 1)
                            Handler(mainLooper).post { showPurchasedView() }

                            if (!purchase.f()) {
                                // Need to acknowledge the purchase
                                val acknowledgeParams = J0.a_2.b()
                                    .b(purchase.d())
                                    .a()

                                billingClient.a(acknowledgeParams) {
                                    // Purchase acknowledged
                                }
                            }
                            return@g
                        }
                    }
                }
            }
            queryProductDetails()
        }
    }


    // Step 3: Query product details for "remove_ads"
    private fun queryProductDetails() {
        if (!billingClient.c()) {
            return
        }

        val productList = listOf(
            g_2.b_2.a()
                .b("remove_ads")
                .c("inapp")
                .a()
        )

        val queryParams = g_2.a()
            .b(productList)
            .a()

        billingClient.f(queryParams) { billingResult, productDetailsList ->
            if (billingResult.b() == 0) {
                showProductDetails(productDetailsList)
            }
        }
    }

    private fun showProductDetails(productDetails: List<f_2>) {
        relRemoveAds.visibility = View.INVISIBLE
        lnrPurchased.visibility = View.INVISIBLE

        for (details in productDetails) {
            if (details.c() == "remove_ads") {
                this.removeAdsProductDetail = details
                Handler(mainLooper).post { showProductInfo(details) }
                break
            }
        }
    }

    private fun showProductInfo(details: f_2) {
        relRemoveAds.visibility = View.VISIBLE
        txtLoading.visibility = View.INVISIBLE

        txtProductTitle.setText(details.a())
        val priceDetails = details.b()!!
        txtProductPrice.setText(priceDetails.a())
    }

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
        try {
            val productParams = com.android.billingclient.api.c_2.b_2.a()
                .b(removeAdsProductDetail)
                .a()

            val productList = listOf(productParams)

            val billingFlowParams = com.android.billingclient.api.c_2.a()
                .b(productList)
                .a()

            billingClient.d(this, billingFlowParams)!!
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    // Step 5: Handle purchase result
    @Override
    override fun r(billingResult: d_2, purchases: List<Purchase>?) {
        if (billingResult.b() == 0 && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.b() == 1) {
            // User canceled
        } else {
            // Other errors
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        try {
            if (purchase.c() == 1) {
                // Purchase successful
                UserPrefs.setHideAds(this, 1)
                Handler(mainLooper).post { showPurchasedViewFromPurchase() }
            }

            if (purchase.c() == 1 && !purchase.f()) {
                val acknowledgeParams = J0.a_2.b()
                    .b(purchase.d())
                    .a()

                billingClient.a(acknowledgeParams) {
                    // Purchase acknowledged
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun showPurchasedViewFromPurchase() {
        relRemoveAds.visibility = View.INVISIBLE
        lnrPurchased.visibility = View.VISIBLE
        txtLoading.visibility = View.INVISIBLE
    }
}
