// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Play Billing). Not the real library.
// Called when purchases change or a billing flow ends.
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases);
}
