// Stand-in for the host platform: the button a user chose in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    Cancel
}
