// Stand-in for the host platform: the designer layout of one column of an entry grid.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntryFieldAp {

    private String id;
    private String key;
    private LocaleString name;
    private Field<?> field;
    private boolean hyperlink;
    private int summary;
    private int comboShowStyle;

    public EntryFieldAp() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The column caption. */
    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The field the column shows. */
    public void setField(Field<?> field) {
        this.field = field;
    }

    /** Whether the cell text is shown as a link. */
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    /** The summary shown under the column (0 none, 1 sum). */
    public void setSummary(int summary) {
        this.summary = summary;
    }

    /** How a drop-down column shows its items (as ComboProp.getShowStyle). */
    public void setComboShowStyle(int comboShowStyle) {
        this.comboShowStyle = comboShowStyle;
    }

    /** Internal (host): the field the column shows. */
    public Field<?> hostField() {
        return field;
    }

    /** Internal (host): the column as sent to the client. */
    public Map<String, Object> hostDescribe() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("key", key);
        column.put("caption", name == null ? null : name.getLocaleValue());
        column.put("field", field == null ? null : field.getClass().getSimpleName());
        if (hyperlink) {
            column.put("hyperlink", true);
        }
        if (summary != 0) {
            column.put("summary", summary);
        }
        if (comboShowStyle != 0) {
            column.put("comboShowStyle", comboShowStyle);
        }
        return column;
    }
}
