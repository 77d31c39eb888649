// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener (Play Billing). Not the real library.
// Called with the result of an acknowledgement.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
