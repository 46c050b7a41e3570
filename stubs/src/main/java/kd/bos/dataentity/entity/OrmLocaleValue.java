// Stand-in for the host platform: the multi-language value held by a data entity's multi-language field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
