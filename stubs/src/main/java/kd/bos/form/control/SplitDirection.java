// Stand-in for the host platform: the side of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    right
}
