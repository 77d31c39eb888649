// Stand-in for com.android.billingclient.api.BillingClientStateListener (Play Billing). Not the real library.
// Called when the billing setup finishes or the service disconnects.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);

    void onBillingServiceDisconnected();
}
