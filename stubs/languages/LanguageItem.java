// Stand-in for the jamun language picker's language item model (library not served; its real name is unknown,
// so the stand-in keeps the name the code uses).
package languages;

import java.io.Serializable;

/**
 * One language of the picker: an id, the name shown and the language code.
 */
public class LanguageItem implements Serializable {

    private final int id;
    private final String name;
    private final String code;

    public LanguageItem(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
