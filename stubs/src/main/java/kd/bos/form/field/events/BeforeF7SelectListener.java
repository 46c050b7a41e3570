// Stand-in for the host platform: listener called before the selection list of a basic-data field opens.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
