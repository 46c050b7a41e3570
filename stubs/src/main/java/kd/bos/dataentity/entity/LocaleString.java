// Stand-in for the host platform: a multi-language text, one entry per language code.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    static final String ZH_CN = "zh_CN";
    static final String EN = "en";
    /** Language of the current user; the stand-in has one fixed language. */
    static final String CURRENT = ZH_CN;

    public LocaleString() {
    }

    /** A text in the current language. */
    public LocaleString(String value) {
        put(CURRENT, value);
    }

    /** A text in the given language. */
    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(CURRENT);
        return value != null ? value : get(ZH_CN);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    @Override
    public String getLocaleValue_en() {
        return get(EN);
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put(ZH_CN, value);
    }

    @Override
    public void setLocaleValue_en(String value) {
        put(EN, value);
    }

    /** Sets the text of the current language. */
    void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value != null ? value : "";
    }
}
