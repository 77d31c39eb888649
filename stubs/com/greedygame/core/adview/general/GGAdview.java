// Stand-in for the GreedyGame SDK X banner view com.greedygame.core.adview.general.GGAdview (the SDK
// is not served). In XML it reads its unit id from the attribute app:unitId (namespace res-auto;
// a literal or a @string reference). loadAd asks the ad server for the unit and fills the view with
// a plain placeholder box marked "Ad".
package com.greedygame.core.adview.general;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.greedygame.core.UnitLoader;
import com.greedygame.core.models.general.AdErrors;

import ads.AdContainer;

public class GGAdview extends FrameLayout {

    public static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    private String unitId = "";

    public GGAdview(Context context) {
        super(context);
    }

    public GGAdview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GGAdview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            int resId = attrs.getAttributeResourceValue(RES_AUTO, "unitId", 0);
            String value = resId != 0 ? context.getString(resId) : attrs.getAttributeValue(RES_AUTO, "unitId");
            unitId = value == null ? "" : value;
        }
    }

    public String getUnitId() {
        return unitId;
    }

    public void loadAd(AdLoadCallback callback) {
        UnitLoader.load(unitId, new UnitLoader.Listener() {
            @Override
            public void onAdReady(AdContainer adContainer) {
                removeAllViews();
                TextView placeholder = new TextView(getContext());
                placeholder.setText("Ad");
                placeholder.setContentDescription("Ad " + adContainer.getAd().getId());
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setTextColor(Color.DKGRAY);
                placeholder.setBackgroundColor(Color.LTGRAY);
                addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                callback.onAdLoaded();
            }

            @Override
            public void onFailed(AdErrors error) {
                callback.onAdLoadFailed(error);
            }
        });
    }
}
