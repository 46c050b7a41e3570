// Stand-in for the host platform: where a shown form is placed.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InContainer
}
