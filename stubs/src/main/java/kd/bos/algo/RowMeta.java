// Stand-in for the host platform: the column layout of a DataSet.
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** The position of the first field with this alias (ignoring case), or -1. */
    int indexOf(String alias) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equalsIgnoreCase(alias)) {
                return i;
            }
        }
        return -1;
    }

    String[] aliases() {
        String[] aliases = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            aliases[i] = fields[i].getAlias();
        }
        return aliases;
    }

    /** This layout followed by another's (the rows of a join). */
    RowMeta concat(RowMeta other) {
        Field[] all = new Field[fields.length + other.fields.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(other.fields, 0, all, fields.length, other.fields.length);
        return new RowMeta(all);
    }
}
