/*
 * Drives BaseActivity's language picker under Robolectric and checks what picking a language
 * stores, logs and shows, which locale a stored language code gives a newly created screen, and
 * which primary colour ThemeUtils.setThemes applies. Screens are built through screen(), which
 * keeps every controller so tearDown can pause, stop and destroy it. The default Locale is saved
 * before each test and restored after, since choosing a language changes it. pickerRows opens the
 * picker, runs the main looper and walks the picker fragment's view tree to read its rows.
 */
package com.pridatec.android.sdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tk.jamun.ui.language.views.PickerLanguageBottom;

/** J35: the language picked in a screen's picker, the locale a stored language gives, ThemeUtils' style. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndThemeTest {

    private Context context;
    /**
     * Saved so a test that changes the process-wide default Locale does not leak it into later
     * tests.
     */
    private Locale defaultLocale;
    private final List<ActivityController<BaseActivity>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        defaultLocale = Locale.getDefault();
        // The tests rely on SDK initialization having finished before they set a language.
        SdkTestSupport.awaitInit();
    }

    @After
    public void tearDown() {
        for (ActivityController<BaseActivity> c : controllers) {
            c.pause().stop().destroy();
        }
        Locale.setDefault(defaultLocale);
    }

    private BaseActivity screen() {
        // setup() takes the activity through create, start and resume, so its configuration
        // already reflects the stored language when it is returned.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static String language(BaseActivity activity) {
        // The first locale of the screen's resource configuration is the language the activity
        // applied.
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /** The picker's rows, in order: group titles and language names. */
    private static List<TextView> pickerRows(BaseActivity activity) {
        activity.showLangPicker(true);
        // Idling the main looper lets the fragment transaction that shows the picker complete
        // before the fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        PickerLanguageBottom picker = null;
        // If several pickers are attached, the last one in the manager's list is used.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PickerLanguageBottom) {
                picker = (PickerLanguageBottom) f;
            }
        }
        assertNotNull("the language picker is shown", picker);
        List<TextView> rows = new ArrayList<>();
        collect(picker.getView(), rows);
        return rows;
    }

    private static void collect(View view, List<TextView> rows) {
        // Depth-first in child order, so rows come out in view-tree order; TextViews are leaves
        // here and their own content is not walked.
        if (view instanceof TextView) {
            rows.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    @Test
    public void pickingTeluguStoresItAndScreensComeBackInTelugu() {
        Pridatec.setLanguage("en");
        BaseActivity activity = screen();
        List<TextView> rows = pickerRows(activity);
        // Index 1 is the first language row after a group title, and it names the current language
        // in that language.
        assertEquals("English", rows.get(1).getText().toString());

        TextView telugu = null;
        for (TextView row : rows) {
            // Languages are listed under their native names, so Telugu is found by its own script;
            // the last matching row is kept.
            if (row.getText().toString().equals("తెలుగు")) {
                telugu = row;
            }
        }
        assertNotNull("Telugu is offered under its own name", telugu);
        // The click's work is posted to the main looper, so it is idled before the stored
        // language, toast and event are checked.
        telugu.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("te", Pridatec.getLanguage());
        assertEquals("Got it, Language is now set to తెలుగు", ShadowToast.getTextOfLatestToast());
        Bundle event = null;
        // The loop keeps the last language_selected event in the logged list, so an earlier pick
        // in the run cannot be read by mistake.
        for (FirebaseAnalytics.LoggedEvent e : FirebaseAnalytics.getInstance(context).getLoggedEvents()) {
            if (e.name.equals("language_selected")) {
                event = e.params;
            }
        }
        assertNotNull(event);
        assertEquals("te", event.getString("lang"));

        // A screen created after the pick applies te both to its configuration and to the default
        // Locale, and its picker names the current language in Telugu.
        BaseActivity next = screen();
        assertEquals("te", language(next));
        assertEquals("te", Locale.getDefault().getLanguage());
        assertEquals("తెలుగు", pickerRows(next).get(1).getText().toString());
    }

    @Test
    public void aStoredLanguageGivesItsLocaleAndAnUnknownOneGivesEnglish() {
        // A stored code the SDK handles, ur, gives that locale and its native name.
        Pridatec.setLanguage("ur");
        BaseActivity urdu = screen();
        assertEquals("ur", language(urdu));
        assertEquals("اردو", pickerRows(urdu).get(1).getText().toString());

        // A stored code not handled here, fr, leaves the new screen in English.
        Pridatec.setLanguage("fr");
        BaseActivity unknown = screen();
        assertEquals("en", language(unknown));
        assertEquals("English", pickerRows(unknown).get(1).getText().toString());
    }

    @Test
    public void onlyAnUnsetThemeAppliesTheOrangeStyle() {
        ContextThemeWrapper unset = new ContextThemeWrapper(context, R.style.AppTheme);
        // -1 stands for an unset theme, which applies the orange style; a stored value, 2 here,
        // keeps AppTheme's own colorPrimary.
        ThemeUtils.setThemes(unset, -1);
        assertEquals(ContextCompat.getColor(context, R.color.orange), primary(unset));

        ContextThemeWrapper stored = new ContextThemeWrapper(context, R.style.AppTheme);
        ThemeUtils.setThemes(stored, 2);
        assertEquals(ContextCompat.getColor(context, R.color.colorPrimary), primary(stored));
    }

    private static int primary(Context themed) {
        TypedValue value = new TypedValue();
        // Resolving with resolveRefs true follows the reference to the colour, so data holds the
        // ARGB value that ContextCompat.getColor returns.
        assertTrue(themed.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true));
        return value.data;
    }
}
