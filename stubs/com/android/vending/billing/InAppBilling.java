// Stands in for the store's billing service: asked to buy a product, it answers whether the
// purchase went through. It always answers unpaid.
package com.android.vending.billing;

public class InAppBilling {
    private static boolean paid = false;

    /** Buys the product sku; true when the purchase went through. */
    public static boolean purchase(String sku) {
        return paid;
    }
}
