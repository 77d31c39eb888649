// Stand-in for ExpansionPanel's com.github.florent37.expansionpanel.ExpansionHeader
// (com.github.florent37:expansionpanel is not served).
package com.github.florent37.expansionpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The clickable header of an ExpansionLayout: a click toggles the layout, and the indicator view
 * turns to show whether the layout is open.
 */
public class ExpansionHeader extends FrameLayout {

    private static final int ROTATION_COLLAPSED = 90;
    private static final int ROTATION_EXPANDED = 270;

    private View indicator;
    private ExpansionLayout expansionLayout;

    private final ExpansionLayout.IndicatorListener indicatorListener = new ExpansionLayout.IndicatorListener() {
        @Override
        public void onStartedExpand(ExpansionLayout layout, boolean willExpand) {
            if (indicator != null) {
                indicator.animate().rotation(willExpand ? ROTATION_EXPANDED : ROTATION_COLLAPSED).start();
            }
        }
    };

    public ExpansionHeader(Context context) {
        super(context);
        init();
    }

    /**
     * The attributes reach only FrameLayout: unlike the library's header, no indicator, layout id
     * or toggle-on-click setting is read from XML, so indicator and layout must be set through the
     * setters.
     */
    public ExpansionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpansionHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnClickListener(v -> {
            if (expansionLayout != null) {
                expansionLayout.toggle(true);
            }
        });
    }

    public void setExpansionHeaderIndicator(View indicator) {
        this.indicator = indicator;
        updateIndicator();
    }

    public void setExpansionLayout(ExpansionLayout expansionLayout) {
        if (this.expansionLayout != null) {
            this.expansionLayout.removeIndicatorListener(indicatorListener);
        }
        this.expansionLayout = expansionLayout;
        if (expansionLayout != null) {
            expansionLayout.addIndicatorListener(indicatorListener);
        }
        updateIndicator();
    }

    private void updateIndicator() {
        if (indicator != null) {
            indicator.setRotation(expansionLayout != null && expansionLayout.isExpanded()
                    ? ROTATION_EXPANDED : ROTATION_COLLAPSED);
        }
    }
}
