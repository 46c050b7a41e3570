// Stand-in for the host platform: the link entry of a bill entry (source-bill links).
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
