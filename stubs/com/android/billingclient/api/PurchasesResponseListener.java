// Stand-in for com.android.billingclient.api.PurchasesResponseListener (Play Billing). Not the real library.
// Called with the owned purchases a query found.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
