// Stand-in for an offset type of an unidentified onboarding spotlight/tooltip library (minified rd.b_2; no real
// name is known), so the stand-in keeps the name the code uses. Four ints, not used.
package rd;

public class b_2 {

    public b_2(int left, int top, int right, int bottom) {
    }
}
