// Stand-in for com.google.android.gms.ads.AdView (AdMob banner view). Not the real library.
// Answers: an empty banner container usable from XML or code; it never loads an ad, so pause()
// has nothing to pause.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void pause() {
    }
}
