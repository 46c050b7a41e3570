// Stand-in for the host platform: inline size style of a shown form.
package kd.bos.form;

public class StyleCss {

    private String width;
    private String height;

    public StyleCss() {
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
