// Stand-in for the jamun language picker's group model (library not served; its real name is unknown, so the
// stand-in keeps the name the code uses).
package languages;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A titled section of languages in the picker.
 */
public class LanguageGroup implements Serializable {

    private final ArrayList<LanguageItem> languages;
    private final String title;

    public LanguageGroup(ArrayList<LanguageItem> languages, String title) {
        this.languages = languages != null ? languages : new ArrayList<>();
        this.title = title;
    }

    public ArrayList<LanguageItem> getLanguages() {
        return languages;
    }

    public String getTitle() {
        return title;
    }
}
