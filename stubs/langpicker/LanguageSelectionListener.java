// Stand-in for the jamun language picker's selection listener (library not served; its real name is unknown,
// so the stand-in keeps the name the code uses).
package langpicker;

import languages.LanguageItem;

/**
 * Told which language the user picked.
 */
public interface LanguageSelectionListener {

    void singleModeData(LanguageItem language);
}
