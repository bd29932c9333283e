package garritra.com.osiris.model;

/**
 * Данный класс используется для установки атрибутов, таких как name,code в списке языков
 *
 */
public class LanguageItem {
    public String name;

    public int index;

    /**
     * code is what LanguageDialog stores as the language id when this item is picked.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
