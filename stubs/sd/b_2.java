// Stand-in for a shape type of an unidentified onboarding spotlight/tooltip library (minified sd.b_2; no real
// name is known, libraries.md §2.8), so the stand-in keeps the name the code uses.
package sd;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * A rounded rectangle around the highlighted view: {@code (paddingX, paddingY, radius)}, the
 * padding added on each side of the view's bounds and the corner radius, in pixels.
 */
public class b_2 {

    private final float paddingX;
    private final float paddingY;
    private final float radius;

    public b_2(float paddingX, float paddingY, float radius) {
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        this.radius = radius;
    }

    /** Adds the highlight around {@code bounds} to {@code path}. */
    public void addTo(Path path, RectF bounds) {
        RectF r = new RectF(bounds.left - paddingX, bounds.top - paddingY,
                bounds.right + paddingX, bounds.bottom + paddingY);
        path.addRoundRect(r, radius, radius, Path.Direction.CW);
    }
}
