/*
 * Bottom sheet listing four fixed credit packs priced in INR, which starts a Google Play Billing
 * purchase for the pack tapped. onCreateDialog inflates the sheet, fills the RecyclerView through
 * CreditsAdapter with this fragment as listener, and keeps the BottomSheetBehavior that onStart
 * expands. onItemClick turns the pack's value into a product id credit_id_<value>, launches an
 * asynchronous details query that starts the billing flow when it returns, and dismisses the
 * sheet.
 */
package com.pridatec.android.sdk.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.adapters.CreditsAdapter;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.models.Credits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreditsBottomSheetDialogFragment extends BottomSheetDialogFragment implements CreditsAdapter.CreditsListener {

    private static final String TAG = "CreditsBottomSheet";

    private BottomSheetBehavior mBehavior;

    public RecyclerView recyclerView;

    /**
     * Each call builds a new list. The numbers and labels go straight to the Credits constructor.
     */
    public List<Credits> createCreditOptions() {
        List<Credits> l1 = new ArrayList<>();
        l1.add(new Credits(99, 49, "INR", "Best Value for Newbies"));
        l1.add(new Credits(249, 79, "INR", "Best Value for Casuals"));
        l1.add(new Credits(499, 149, "INR", "Best Value for Fans"));
        l1.add(new Credits(999, 249, "INR", "Best Value for Lovers"));
        return l1;
    }

    /**
     * Acts only inside a BaseActivity. For val "99" the single product queried is credit_id_99.
     * Without the SDK's billing client, an error is logged and a toast shown. The callback
     * captures the activity, not the fragment, so it can still launch after the sheet is
     * dismissed.
     */
    public void launchPurchaseFlow(String val) {

        final Activity act = requireActivity();

        if(act instanceof BaseActivity) {
            List<String> values = new ArrayList<>();
            values.add("credit_id_" + val);

            SkuDetailsParams.Builder parameters = SkuDetailsParams.newBuilder();
            parameters.setSkusList(values).setType(BillingClient.SkuType.INAPP);

            BillingClient billingClient = Pridatec.getBillingClient();

            if(billingClient != null) {
                billingClient.querySkuDetailsAsync(parameters.build(),
                        (billingResult, skuDetailsList) -> {
                            // Process the result
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (skuDetailsList != null) {
                                    // Only the first returned SKU is used, and the analytics event
                                    // carrying the pack value is sent just before the flow starts.
                                    // A non-OK response or a null list launches nothing and
                                    // reports nothing.
                                    for (SkuDetails skuDetails : skuDetailsList) {

                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build();

                                        final Bundle b = new Bundle();
                                        b.putString("sku", val);
                                        FirebaseAnalyticsHelper.getInstance(act).sendEvent("credits_buy_click", b);
                                        billingClient.launchBillingFlow(act, billingFlowParams);
                                        break;
                                    }
                                }
                            }
                        });
            } else {
                LogUtils.e(act, TAG, "error in billing initialize", "error_in_billing_init_client");
                Toast.makeText(act, "Houston - We have a problem!\nContact connect@example.com", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        View view = View.inflate(requireContext(), R.layout.bottom_sheet_add_credits_view, null);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        CreditsAdapter creditsAdapter = new CreditsAdapter(getContext(), createCreditOptions(), this);
        recyclerView.setAdapter(creditsAdapter);

        dialog.setContentView(view);
        // Taken from the content view's parent, the sheet container, which exists only after
        // setContentView.
        mBehavior = BottomSheetBehavior.from((View) view.getParent());

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released with the view. onStart uses it again, so onCreateDialog must have run before
        // it.
        mBehavior = null;
    }

    @Override
    public void onItemClick(Credits creditValue) {
        try {
            // The cast to int drops any fractional part of the value. Dismissal follows at once
            // because the query is asynchronous. An exception from either call is only logged at
            // debug level.
            launchPurchaseFlow(String.valueOf((int) creditValue.getValue()));
            dismiss();
        } catch (Exception e) {
            Log.d(TAG, Arrays.toString(e.getStackTrace()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
