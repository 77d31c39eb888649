// Stand-in for the manager of an unidentified onboarding spotlight/tooltip library (minified pd.a_2; no real name
// is known), so the stand-in keeps the names the code uses: c(Activity) creates it, a(target)
// sets the target, b() shows its tip layout below the target's view until a tap.
package pd;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class a_2 {

    private final Activity activity;
    private rd.a_2 target;

    private a_2(Activity activity) {
        this.activity = activity;
    }

    public static a_2 c(Activity activity) {
        return new a_2(activity);
    }

    public a_2 a(rd.a_2 target) {
        this.target = target;
        return this;
    }

    public void b() {
        View anchor = activity.findViewById(target.anchorId);
        if (anchor == null || !anchor.isShown()) {
            return;
        }
        View tip = LayoutInflater.from(activity).inflate(target.layoutRes, null);
        PopupWindow popup = new PopupWindow(tip, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        tip.setOnClickListener(v -> popup.dismiss());
        popup.showAsDropDown(anchor);
    }
}
