/*
 * Keeps the app's theme choice and per-theme colour lists in private SharedPreferences. The
 * selected theme number lives under the "Theme" key in "MySharedPref"; getCurrentTheme reads it,
 * switchTheme advances it, and the constructor copies it into the static currentTheme field.
 * Colour arrays live in "Themes_Colors" as one int key per element plus a size key, and
 * saveThemesOnFirstRun writes the two built-in arrays only on the launch that the "OpenedOrNot"
 * flag marks as first.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridatec.android.sdk.R;

public class ThemeUtils {

    /**
     * Last theme number known to this class; -1 (Def_Theme) means none has been stored yet.
     */
    private static int currentTheme = -1;

    private static ThemeUtils single_instance;

    private static final String TAG = "ThemeUtils";

    private static final String Theme = "Theme";

    private static final int Theme_1 = 1;
    private static final int Theme_2 = 2;
    private static final int Def_Theme = -1;


    public ThemeUtils(Context context) {
        currentTheme = getCurrentTheme(context);
    }

    /**
     * Lazily creates one shared instance; calls after the first ignore their context argument.
     */
    public static ThemeUtils getInstance(Context context) {
        if (single_instance == null)
            single_instance = new ThemeUtils(context);

        return single_instance;
    }

    /**
     * Returns true on the first call for this app's data and flips the stored flag to false in the
     * same call, so later calls return false until the app's data is cleared; callers that need
     * the answer must keep it.
     */
    public static boolean isFirstTimeOpened(Context context) {
        SharedPreferences sharedPreference = context.getSharedPreferences("OpenedOrNot", Context.MODE_PRIVATE);
        boolean responseBoolean = sharedPreference.getBoolean("isFirstTimeOpened", true);
        if (responseBoolean) {
            sharedPreference.edit().putBoolean("isFirstTimeOpened", false).apply();
        }
        return responseBoolean;
    }

    /**
     * Rebuilds an array written by saveArray: for theme 2 it reads "2_size", then "2_0", "2_1" and
     * so on. An unsaved theme gives size 0 and an empty array, and a missing element reads as -1.
     */
    public static int[] loadArray(int theme, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Themes_Colors", Context.MODE_PRIVATE);
        int size = prefs.getInt(theme + "_size", 0);
        int array[] = new int[size];
        for (int i = 0; i < size; i++)
            array[i] = prefs.getInt(theme + "_" + i, -1);
        return array;
    }

    public static void saveArray(int array[], int theme, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Themes_Colors", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // loadArray takes the length from this size key, so it must be written together with the
        // elements.
        editor.putInt(theme + "_size", array.length);
        for (int i = 0; i < array.length; i++)
            editor.putInt(theme + "_" + i, array[i]);
        editor.apply();
    }


    public static void saveThemesOnFirstRun(Context context) {
        if (isFirstTimeOpened(context)) {
            int theme_1[] = new int[]{R.color.lightRed, R.color.deepRed};
            int theme_2[] = new int[]{R.color.lightPurple, R.color.deepPurple};
            saveArray(theme_1, Theme_1, context);
            saveArray(theme_2, Theme_2, context);
        }
    }


    public static void setThemes(Context context, int theme) {
        // Only the unset value -1 changes the activity theme, and Context.setTheme takes effect
        // only if it is called before the views are inflated.
        if (theme == Def_Theme) {
            LogUtils.d(TAG,"applying the currentTheme :- " + currentTheme);
            context.setTheme(R.style.AppTheme_Orange);
        }
    }

    /**
     * Cycles the stored number: -1 becomes 1, 1 becomes 2 and 2 becomes 1, while any other value
     * is written back unchanged. The static currentTheme field is not updated here.
     */
    public static void switchTheme(Context context, int theme) {
        if (theme == Def_Theme) { // app was never opened
            LogUtils.d(TAG,"setting currentTheme variable to :- " + Theme_1);
            theme = Theme_1; // default theme
        } else if (theme == Theme_1) {
            LogUtils.d(TAG,"setting currentTheme variable to :- " + Theme_2);
            theme = Theme_2;

        } else if (theme == Theme_2) {
            LogUtils.d(TAG,"setting currentTheme variable to :- " + Theme_1);
            theme = Theme_1;
        }
        getSharedPreference(context).edit().putInt(Theme, theme).apply();
    }



    public static int getCurrentTheme(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);

        return sharedPreferences.getInt(Theme, Def_Theme);
    }

    public static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
    }


    public static void setCurrentTheme(int currentTheme) {
        ThemeUtils.currentTheme = currentTheme;
    }
}
