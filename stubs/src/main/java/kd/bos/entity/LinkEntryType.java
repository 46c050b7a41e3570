// Stand-in for the host platform: the row type of a link entry (source-bill links of a bill's entry).
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
