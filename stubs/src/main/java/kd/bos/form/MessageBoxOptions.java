// Stand-in for the host platform: the buttons a message box offers.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
