package ro.daldalio.virtualcard.data;

/**
 * A selectable language: a CountryObj whose code is the ISO language code.
 */
public class LanguageObj extends CountryObj {

    public LanguageObj(int id, String name, String iso)
    {
        super(id, name, iso);
    }

    public String getName() {
        return name;
    }

    public String getISO() {
        return code;
    }
}
