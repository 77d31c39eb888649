// Stand-in for com.android.billingclient.api.ConsumeResponseListener (Play Billing). Not the real library.
// Called with the result of a consume request and its purchase token.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
