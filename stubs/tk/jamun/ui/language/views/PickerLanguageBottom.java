// Stand-in for the jamun language picker's tk.jamun.ui.language.views.PickerLanguageBottom (library not served).
// Its member names are minified in the code and their real names are unknown, so the
// stand-in keeps the names the code calls: u (set up), p (listener), q (dismiss), s (cancelable).
package tk.jamun.ui.language.views;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import langpicker.LanguageSelectionListener;
import languages.LanguageGroup;
import languages.LanguageItem;

/**
 * A bottom sheet listing the language groups (a title, then one row per language); tapping a
 * row tells the listener.
 */
public class PickerLanguageBottom extends BottomSheetDialogFragment {

    private static final String ARG_GROUPS = "language_groups";

    private LanguageSelectionListener listener;

    public PickerLanguageBottom() {
    }

    /**
     * Sets the groups to list; returns this picker.
     */
    public PickerLanguageBottom u(Activity activity, ArrayList<LanguageGroup> groups) {
        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }
        Bundle args = new Bundle();
        args.putSerializable(ARG_GROUPS, groups != null ? groups : new ArrayList<LanguageGroup>());
        setArguments(args);
        return this;
    }

    /** Sets the listener told about the picked language. */
    public PickerLanguageBottom p(LanguageSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    /** Closes the picker. */
    public void q() {
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /** Whether back and outside taps close the picker. */
    public void s(boolean cancelable) {
        setCancelable(cancelable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker restored by the system has lost its listener: nothing could handle a pick.
        if (savedInstanceState != null && listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, pad / 2, 0, pad / 2);

        ArrayList<LanguageGroup> groups = getArguments() != null
                ? (ArrayList<LanguageGroup>) getArguments().getSerializable(ARG_GROUPS) : null;
        if (groups != null) {
            for (LanguageGroup group : groups) {
                TextView title = new TextView(requireContext());
                title.setText(group.getTitle());
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                title.setPadding(pad, pad, pad, pad / 2);
                list.addView(title);
                for (LanguageItem item : group.getLanguages()) {
                    TextView row = new TextView(requireContext());
                    row.setText(item.getName());
                    row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    row.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
                    row.setClickable(true);
                    row.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.singleModeData(item);
                        }
                    });
                    list.addView(row, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(list);
        return scrollView;
    }
}
