// Stand-in for com.android.billingclient.api.SkuDetails (Play Billing). Not the real library.
// Answers: the "productId" and "type" of a SKU's JSON. The billing stand-in never returns one;
// only test code may build one.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject json;

    public SkuDetails(@NonNull String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    @NonNull
    public String getSku() {
        return json.optString("productId");
    }

    @NonNull
    public String getType() {
        return json.optString("type");
    }
}
