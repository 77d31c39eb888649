// Stand-in for the manager of an unidentified onboarding spotlight/tooltip library (minified pd.a_2; no real name
// is known, libraries.md §2.8), so the stand-in keeps the names the code uses: c(Activity) creates it, a(step)
// adds a step, b() shows.
package pd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows onboarding steps one after the other over the activity's window: the window is dimmed
 * except around the step's view, and the step's layout is placed below that view (or above it
 * when there is more room there). A tap goes to the next step; after the last the overlay goes.
 * Steps whose view is missing or not shown are skipped.
 */
public class a_2 {

    private static final String OVERLAY_TAG = "pd.a_2.overlay";
    private static final int DIM_COLOR = Color.argb(0xB0, 0, 0, 0);

    private final Activity activity;
    private final List<rd.a_2> steps = new ArrayList<>();
    private FrameLayout overlay;
    private int current = -1;

    private a_2(Activity activity) {
        this.activity = activity;
    }

    public static a_2 c(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        return new a_2(activity);
    }

    /** Adds a step. */
    public a_2 a(rd.a_2 step) {
        if (step != null) {
            steps.add(step);
        }
        return this;
    }

    /** Shows the steps (replacing an overlay this library already shows in the activity). */
    public void b() {
        if (steps.isEmpty() || activity.isFinishing()) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View old = decor.findViewWithTag(OVERLAY_TAG);
        if (old != null) {
            decor.removeView(old);
        }
        overlay = new FrameLayout(activity);
        overlay.setTag(OVERLAY_TAG);
        overlay.setClickable(true);
        overlay.setOnClickListener(v -> next());
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        current = -1;
        overlay.post(this::next);
    }

    /** Whether the overlay is shown. */
    public boolean isShowing() {
        return overlay != null && overlay.getParent() != null;
    }

    /** Removes the overlay. */
    public void dismiss() {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
    }

    private void next() {
        if (overlay == null) {
            return;
        }
        while (++current < steps.size()) {
            if (showStep(steps.get(current))) {
                return;
            }
        }
        dismiss();
    }

    private boolean showStep(rd.a_2 step) {
        View anchor = step.findAnchor(activity);
        if (anchor == null || !anchor.isShown() || anchor.getWidth() == 0) {
            return false;
        }
        overlay.removeAllViews();

        int[] overlayPos = new int[2];
        int[] anchorPos = new int[2];
        overlay.getLocationInWindow(overlayPos);
        anchor.getLocationInWindow(anchorPos);
        RectF bounds = new RectF(anchorPos[0] - overlayPos[0], anchorPos[1] - overlayPos[1],
                anchorPos[0] - overlayPos[0] + anchor.getWidth(), anchorPos[1] - overlayPos[1] + anchor.getHeight());

        Path hole = new Path();
        step.addHighlight(hole, bounds);
        overlay.addView(new DimView(activity, hole), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View body = LayoutInflater.from(activity).inflate(step.getLayoutRes(), overlay, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = step.marginLeft();
        params.rightMargin = step.marginRight();
        int height = overlay.getHeight();
        if (height - bounds.bottom >= bounds.top) {
            params.gravity = Gravity.TOP | Gravity.START;
            params.topMargin = Math.round(bounds.bottom) + step.marginTop();
        } else {
            params.gravity = Gravity.BOTTOM | Gravity.START;
            params.bottomMargin = Math.round(height - bounds.top) + step.marginBottom();
        }
        overlay.addView(body, params);
        return true;
    }

    /** Dims the whole view except the highlight path. */
    private static final class DimView extends View {

        private final Path path = new Path();
        private final Path hole;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DimView(Context context, Path hole) {
            super(context);
            this.hole = hole;
            paint.setColor(DIM_COLOR);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            path.addPath(hole);
            canvas.drawPath(path, paint);
        }
    }
}
