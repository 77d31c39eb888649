// Stand-in for the client behind com.android.billingclient.api.BillingClient (Play Billing). Not the real library.
// Answers: Google Play Billing is unavailable. Setup finishes with BILLING_UNAVAILABLE, isReady() stays
// false, every request answers SERVICE_DISCONNECTED with no purchases and no SKU details, and
// launchBillingFlow reports SERVICE_DISCONNECTED (also to the PurchasesUpdatedListener, with no purchases).
package com.android.billingclient.api;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.ArrayList;

final class BillingClientImpl extends BillingClient {

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    BillingClientImpl(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected (stand-in: no Google Play Billing).");
    }

    @Override
    public boolean isReady() {
        // This is always false. In the library it turns true once startConnection succeeds.
        // Because setup never succeeds here, every request below takes the library's not-connected
        // path.
        return false;
    }

    @Override
    public void startConnection(@NonNull BillingClientStateListener listener) {
        // The result reaches the listener synchronously, on the calling thread, before
        // startConnection returns. The library reports it asynchronously, after it tries to bind
        // to the Play service.
        listener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE,
                "Google Play Billing is not available on this device (stand-in)."));
    }

    @Override
    public void endConnection() {
    }

    @Override
    public void queryPurchasesAsync(@NonNull String skuType, @NonNull PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>());
    }

    @Override
    public void querySkuDetailsAsync(@NonNull SkuDetailsParams params, @NonNull SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(disconnected(), new ArrayList<>());
    }

    @NonNull
    @Override
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        BillingResult result = disconnected();
        purchasesUpdatedListener.onPurchasesUpdated(result, null);
        return result;
    }

    @Override
    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params,
                                    @NonNull AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(disconnected());
    }

    @Override
    public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener) {
        listener.onConsumeResponse(disconnected(), params.getPurchaseToken());
    }
}
