// Stand-in for ExpansionPanel's com.github.florent37.expansionpanel.ExpansionLayout
// (com.github.florent37:expansionpanel is not served).
package com.github.florent37.expansionpanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A container for one child that is either collapsed (zero height) or expanded (the child's
 * height). expand/collapse/toggle change the state, animated or at once, and tell the listeners.
 */
public class ExpansionLayout extends NestedScrollView {

    /**
     * Told when the layout expands or collapses.
     */
    public interface Listener {
        void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded);
    }

    /**
     * Told when an expansion or collapse starts (ExpansionHeader turns its indicator with it).
     */
    public interface IndicatorListener {
        void onStartedExpand(ExpansionLayout expansionLayout, boolean willExpand);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final List<IndicatorListener> indicatorListeners = new ArrayList<>();
    private boolean expanded = false;
    /** Shown fraction of the child's height, 0 (collapsed) to 1 (expanded). */
    private float fraction = 0f;
    private ValueAnimator animator;

    public ExpansionLayout(Context context) {
        super(context);
        init();
    }

    /**
     * The attributes reach only NestedScrollView: the library's expansion_expanded attribute is
     * not read here, so every layout starts collapsed until expand is called.
     */
    public ExpansionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpansionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClipToPadding(true);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public void addView(View child) {
        if (getChildCount() > 0) {
            throw new IllegalStateException("ExpansionLayout can host only one direct child");
        }
        super.addView(child);
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addIndicatorListener(IndicatorListener listener) {
        if (listener != null && !indicatorListeners.contains(listener)) {
            indicatorListeners.add(listener);
        }
    }

    public void removeIndicatorListener(IndicatorListener listener) {
        indicatorListeners.remove(listener);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void toggle(boolean animated) {
        if (expanded) {
            collapse(animated);
        } else {
            expand(animated);
        }
    }

    public void expand(boolean animated) {
        if (!isEnabled() || expanded) {
            return;
        }
        setState(true, animated);
    }

    public void collapse(boolean animated) {
        if (!isEnabled() || !expanded) {
            return;
        }
        setState(false, animated);
    }

    private void setState(boolean expand, boolean animated) {
        for (IndicatorListener listener : new ArrayList<>(indicatorListeners)) {
            listener.onStartedExpand(this, expand);
        }
        expanded = expand;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = expand ? 1f : 0f;
        if (animated && isAttachedToWindow()) {
            animator = ValueAnimator.ofFloat(fraction, target);
            animator.setDuration(300);
            animator.addUpdateListener(animation -> {
                fraction = (float) animation.getAnimatedValue();
                requestLayout();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animator = null;
                }
            });
            animator.start();
        } else {
            fraction = target;
            requestLayout();
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onExpansionChanged(this, expand);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childHeight = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            childHeight = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
        }
        setMeasuredDimension(getMeasuredWidth(), Math.round(childHeight * fraction));
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }
}
