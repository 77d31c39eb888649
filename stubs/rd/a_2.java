// Stand-in for the target type of an unidentified onboarding spotlight/tooltip library (minified rd.a_2 with its
// builder rd.a_2.b_2; no real names are known), so the stand-in keeps the names the code uses.
package rd;

/**
 * A target: the view to show the tip by (b, an id) and the tip's layout (d). The shape (c), the int
 * option (e) and the offsets (f) are taken and not used.
 */
public class a_2 {

    public final int anchorId;
    public final int layoutRes;

    a_2(int anchorId, int layoutRes) {
        this.anchorId = anchorId;
        this.layoutRes = layoutRes;
    }

    public static class b_2 {

        private int anchorId;
        private int layoutRes;

        public b_2 b(int anchorId) {
            this.anchorId = anchorId;
            return this;
        }

        public b_2 d(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public b_2 c(sd.b_2 shape) {
            return this;
        }

        public b_2 e(int option) {
            return this;
        }

        public b_2 f(rd.b_2 offsets) {
            return this;
        }

        public a_2 a() {
            return new a_2(anchorId, layoutRes);
        }
    }
}
