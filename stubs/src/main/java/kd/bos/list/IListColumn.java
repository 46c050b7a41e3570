// Stand-in for the host platform: a column shown in a bill list.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();
}
