// Stand-in for the host platform: a text held per language code (e.g. "zh_CN", "en").
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** Text in the current language, falling back to the default language. */
    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();

    void setLocaleValue_zh_CN(String value);

    void setLocaleValue_en(String value);
}
