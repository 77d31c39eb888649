// Stand-in for com.android.billingclient.api.Purchase (Play Billing). Not the real library.
// Answers: the fields of a purchase's JSON ("productId"/"productIds", "purchaseToken", "purchaseState"
// (4 = pending), "acknowledged"). The billing stand-in never makes one; only test code may.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads purchase fields straight from the JSON; the signature given to the constructor is dropped,
 * and unlike Play Billing's Purchase there is no getSignature or getOriginalJson.
 */
public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final JSONObject json;

    public Purchase(@NonNull String jsonPurchaseInfo, @NonNull String signature) throws JSONException {
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    @NonNull
    public List<String> getProducts() {
        return getSkus();
    }

    @NonNull
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    @NonNull
    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }
}
