// Stand-in for the host platform: how a shown form is opened (show type, target, style, cache id).
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private String cacheId;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }
}
