// Stand-in for material-dialogs 0.9's com.afollestad.materialdialogs.DialogAction (the served AAR needs the old
// Android support library, which is not served).
package com.afollestad.materialdialogs;

/**
 * The buttons of a MaterialDialog.
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
