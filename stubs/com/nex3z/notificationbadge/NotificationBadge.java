// Stand-in for com.nex3z.notificationbadge.NotificationBadge (com.nex3z:notification-badge is not served).
package com.nex3z.notificationbadge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A round red badge with a count: hidden at 0 (or below), showing the number otherwise
 * ("99+" above 99).
 */
public class NotificationBadge extends FrameLayout {

    private static final int MAX_NUMBER = 99;

    private final TextView text;
    private int number;

    public NotificationBadge(Context context) {
        this(context, null);
    }

    public NotificationBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotificationBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        text.setGravity(Gravity.CENTER);
        text.setMinWidth((int) (18 * density));
        text.setMinHeight((int) (18 * density));
        int pad = (int) (4 * density);
        text.setPadding(pad, 0, pad, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(9 * density);
        text.setBackground(background);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setNumber(0);
    }

    public void setNumber(int number) {
        this.number = number;
        if (number <= 0) {
            text.setText("");
            setVisibility(View.INVISIBLE);
        } else {
            text.setText(number > MAX_NUMBER ? MAX_NUMBER + "+" : String.valueOf(number));
            setVisibility(View.VISIBLE);
        }
    }

    public int getNumber() {
        return number;
    }
}
