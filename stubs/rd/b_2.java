// Stand-in for an offset type of an unidentified onboarding spotlight/tooltip library (minified rd.b_2; no real
// name is known, libraries.md §2.8), so the stand-in keeps the name the code uses.
package rd;

/**
 * Margins of the tooltip body from the highlighted view, in pixels: {@code (left, top, right,
 * bottom)}.
 */
public class b_2 {

    final int left;
    final int top;
    final int right;
    final int bottom;

    public b_2(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
