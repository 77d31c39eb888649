// Stand-in for a shape type of an unidentified onboarding spotlight/tooltip library (minified sd.b_2; no real
// name is known), so the stand-in keeps the name the code uses. Three floats, not used.
package sd;

public class b_2 {

    public b_2(float paddingX, float paddingY, float radius) {
    }
}
