// Stand-in for the target type of an unidentified onboarding spotlight/tooltip library (minified rd.a_2 with its
// builder rd.a_2.b_2; no real names are known, libraries.md §2.8), so the stand-in keeps the names the code uses.
package rd;

import android.app.Activity;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * One step of the onboarding overlay: the view to highlight (by id), the layout shown next to
 * it, the highlight shape and the layout's margins.
 */
public class a_2 {

    private final int anchorId;
    private final int layoutRes;
    private final sd.b_2 shape;
    private final int option;
    private final rd.b_2 margins;

    a_2(b_2 builder) {
        this.anchorId = builder.anchorId;
        this.layoutRes = builder.layoutRes;
        this.shape = builder.shape;
        this.option = builder.option;
        this.margins = builder.margins;
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    /** The highlighted view in {@code activity}, or null when it has none. */
    public View findAnchor(Activity activity) {
        return anchorId == 0 ? null : activity.findViewById(anchorId);
    }

    /** Adds the highlight around {@code bounds} to {@code path}. */
    public void addHighlight(Path path, RectF bounds) {
        if (shape != null) {
            shape.addTo(path, bounds);
        } else {
            path.addRect(bounds, Path.Direction.CW);
        }
    }

    public int marginLeft() {
        return margins != null ? margins.left : 0;
    }

    public int marginTop() {
        return margins != null ? margins.top : 0;
    }

    public int marginRight() {
        return margins != null ? margins.right : 0;
    }

    public int marginBottom() {
        return margins != null ? margins.bottom : 0;
    }

    /**
     * Builds a step: b(anchor view id), d(layout), c(shape), e(an int option whose meaning is not
     * known; kept, without effect), f(margins), a() builds.
     */
    public static class b_2 {

        private int anchorId;
        private int layoutRes;
        private sd.b_2 shape;
        private int option;
        private rd.b_2 margins;

        public b_2 b(int anchorId) {
            this.anchorId = anchorId;
            return this;
        }

        public b_2 d(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public b_2 c(sd.b_2 shape) {
            this.shape = shape;
            return this;
        }

        public b_2 e(int option) {
            this.option = option;
            return this;
        }

        public b_2 f(rd.b_2 margins) {
            this.margins = margins;
            return this;
        }

        public a_2 a() {
            if (layoutRes == 0) {
                throw new IllegalStateException("the step needs a layout");
            }
            return new a_2(this);
        }
    }
}
