// Stand-in for the host platform: a left join of two DataSets being described, turned into a DataSet by finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the left DataSet with each matching row of the right one (on every on(..) pair of fields); an unmatched
 * left row is kept with nulls on the right. A selected name found on both sides is the left one's.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    /** The fields of the result, each from either side, with optional aliases ("billno yem_no"). */
    public JoinDataSet select(String[] fields) {
        this.leftFields = fields;
        this.rightFields = null;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        if (keys.isEmpty()) {
            throw new IllegalStateException("JoinDataSet.finish: a join needs on(leftField, rightField)");
        }
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        RowMeta both = lm.concat(rm);
        int[] li = new int[keys.size()];
        int[] ri = new int[keys.size()];
        for (int k = 0; k < li.length; k++) {
            li[k] = field(lm, keys.get(k)[0]);
            ri[k] = field(rm, keys.get(k)[1]);
        }
        List<Object[]> rightRows = right.take();
        List<Object[]> joined = new ArrayList<>();
        for (Object[] l : left.take()) {
            boolean matched = false;
            for (Object[] r : rightRows) {
                boolean match = true;
                for (int k = 0; k < li.length && match; k++) {
                    match = l[li[k]] != null && r[ri[k]] != null && Expr.compare(l[li[k]], r[ri[k]]) == 0;
                }
                if (match) {
                    joined.add(concat(l, r));
                    matched = true;
                }
            }
            if (!matched) {
                joined.add(concat(l, new Object[rm.getFieldCount()]));
            }
        }
        return DataSet.project(both, items(lm, rm, both), joined);
    }

    private List<Expr.Item> items(RowMeta lm, RowMeta rm, RowMeta both) {
        String[] aliases = both.aliases();
        int offset = lm.getFieldCount();
        if (leftFields == null) {
            List<String> names = new ArrayList<>();
            for (String alias : aliases) {
                if (!names.stream().anyMatch(alias::equalsIgnoreCase)) {
                    names.add(alias);
                }
            }
            return Expr.items(String.join(",", names), both::indexOf, aliases, null);
        }
        if (rightFields == null) {
            return Expr.items(String.join(",", leftFields), both::indexOf, aliases, null);
        }
        List<Expr.Item> items = new ArrayList<>(Expr.items(String.join(",", leftFields), lm::indexOf, aliases, null));
        items.addAll(Expr.items(String.join(",", rightFields), name -> rm.indexOf(name) < 0 ? -1 : offset + rm.indexOf(name),
                aliases, null));
        return items;
    }

    private static int field(RowMeta meta, String name) {
        int index = meta.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("JoinDataSet.on: no field " + name + " in " + String.join(", ", meta.aliases()));
        }
        return index;
    }

    private static Object[] concat(Object[] l, Object[] r) {
        Object[] row = new Object[l.length + r.length];
        System.arraycopy(l, 0, row, 0, l.length);
        System.arraycopy(r, 0, row, l.length, r.length);
        return row;
    }
}
