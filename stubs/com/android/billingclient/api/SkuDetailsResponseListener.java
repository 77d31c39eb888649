// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener (Play Billing). Not the real library.
// Called with the SKU details a query found.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList);
}
