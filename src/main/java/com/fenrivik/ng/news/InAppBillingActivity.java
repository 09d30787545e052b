package com.fenrivik.ng.news;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;
import com.fenrivik.ng.news.Model.Constanst;

/**
 * Buys the ad blocker from the store, tells the user whether it went through and closes.
 */
public class InAppBillingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (InAppBilling.purchase(Constanst.SKU_PREMIUM)) {
            new Settings(this).setIsAdsBlocked(true);
            Toast.makeText(this, R.string.billing_ads_removed, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.billing_not_purchased, Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
