// Stand-in for Play Billing's ProductDetails (not the real library): the listed product's id,
// title, name and one-time price, as the stand-in BillingClient gives them.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final String title;
    private final String name;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String title, String name, String formattedPrice) {
        this.productId = productId;
        this.title = title;
        this.name = name;
        this.offer = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() { return productId; }

    public String getTitle() { return title; }

    public String getName() { return name; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return offer; }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) { this.formattedPrice = formattedPrice; }

        public String getFormattedPrice() { return formattedPrice; }
    }
}
