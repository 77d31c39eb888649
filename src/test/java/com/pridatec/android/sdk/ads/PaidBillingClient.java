/*
 * Replaces Pridatec's static billing client through reflection and answers each call at once with
 * an OK result. A billing flow completes on the spot: it calls Pridatec's own
 * PurchasesUpdatedListener, read from its static field, with an unacknowledged purchase whose
 * token is order-N. launchBillingFlow records each SKU and consumeAsync records each token in the
 * two public lists, which tests check afterwards.
 */
package com.pridatec.android.sdk.ads;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pridatec.android.sdk.Pridatec;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test-only billing client that answers "paid": a subscription is owned, every SKU exists, and a
 * billing flow completes with a purchase reported to the app's PurchasesUpdatedListener. Only
 * tests install it (by reflection into Pridatec's client field); the app's billing stand-in
 * never pays.
 */
public class PaidBillingClient extends BillingClient {

    /**
     * Tokens passed to consumeAsync, in the order of the calls.
     */
    public final List<String> consumedTokens = new ArrayList<>();
    /**
     * SKUs of launched billing flows. Its size numbers the purchase tokens, so the first purchase
     * is order-1 and the second order-2.
     */
    public final List<String> launchedSkus = new ArrayList<>();

    /**
     * Builds a new OK result with an empty debug message for each call.
     */
    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).setDebugMessage("").build();
    }

    /** Puts this client where the app keeps its billing client. */
    public PaidBillingClient install() throws Exception {
        // setClient is static; install returns this so a test can keep the client and read its
        // lists afterwards.
        setClient(this);
        return this;
    }

    public static void setClient(BillingClient client) throws Exception {
        Field field = Pridatec.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        // Writes the static field with a null target; passing null as the client leaves Pridatec
        // with no billing client.
        field.set(null, client);
    }

    private static PurchasesUpdatedListener appListener() throws Exception {
        Field field = Pridatec.class.getDeclaredField("purchasesUpdatedListener");
        field.setAccessible(true);
        // Read at call time, so the listener Pridatec holds when the flow launches is the one that
        // receives the purchase.
        return (PurchasesUpdatedListener) field.get(null);
    }

    static Purchase purchase(String sku, String token, boolean acknowledged) {
        try {
            // Builds purchase JSON with purchaseState 1 and the given acknowledged flag.
            return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                    + "\",\"purchaseState\":1,\"acknowledged\":" + acknowledged + "}", "sig");
        } catch (Exception e) {
            // Purchase's constructor declares a checked JSON exception; wrapping it lets callers
            // skip a throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void startConnection(@NonNull BillingClientStateListener listener) {
        // Reports setup as finished before returning, so the listener runs on the thread that
        // asked to connect.
        listener.onBillingSetupFinished(ok());
    }

    @Override
    public void endConnection() {
    }

    @Override
    public void queryPurchasesAsync(@NonNull String skuType, @NonNull PurchasesResponseListener listener) {
        // Every query, whatever its skuType, returns one acknowledged premium_subscription_monthly
        // purchase.
        listener.onQueryPurchasesResponse(ok(),
                Collections.singletonList(purchase("premium_subscription_monthly", "sub-token-1", true)));
    }

    @Override
    public void querySkuDetailsAsync(@NonNull SkuDetailsParams params, @NonNull SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        // Builds one SkuDetails per requested SKU, typed as the request, so every SKU exists; an
        // empty request gives an empty list.
        for (String sku : params.getSkusList()) {
            try {
                details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + params.getSkuType() + "\"}"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        listener.onSkuDetailsResponse(ok(), details);
    }

    @NonNull
    @Override
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        launchedSkus.add(sku);
        try {
            // Calls the app's listener before launchBillingFlow returns, as if the user paid at
            // once; any exception here, including one from a null listener field, is rethrown as
            // IllegalStateException.
            appListener().onPurchasesUpdated(ok(), Collections.singletonList(purchase(sku, "order-" + launchedSkus.size(), false)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return ok();
    }

    @Override
    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params,
                                    @NonNull AcknowledgePurchaseResponseListener listener) {
        // Acknowledgements succeed and are not recorded.
        listener.onAcknowledgePurchaseResponse(ok());
    }

    @Override
    public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener) {
        // Records the token before answering, so the list already holds it when the listener runs.
        consumedTokens.add(params.getPurchaseToken());
        listener.onConsumeResponse(ok(), params.getPurchaseToken());
    }
}
