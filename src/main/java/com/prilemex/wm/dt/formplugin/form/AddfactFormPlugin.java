/*
 * Narrows the lookup list of the recipe spec field by the material already picked on the same
 * form. registerListener attaches this plugin as the before-lookup listener on two lookup
 * controls. When a lookup opens, beforeF7Select acts only for yem_materialspec and hands filtering
 * to the shared helper with group "003" and the source field yem_zymateriel1; opening the
 * yem_zymateriel1 lookup adds no filter.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.prilemex.wm.utils.BillSmallFunctionsUtils;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @ClassName: AddfactFormPlugin
 * @Description: 原料结合基础信息添加配方单实现业务过滤
 */
public class AddfactFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 规格
        BasedataEdit unit = (BasedataEdit) this.getView().getControl("yem_zymateriel1");
        // Both casts assume the form defines these keys as base-data lookup controls; otherwise
        // the cast or the listener call below fails when the form loads.
        BasedataEdit unita = (BasedataEdit) this.getView().getControl("yem_materialspec");

        // 添加数据过滤侦听事件
        unit.addBeforeF7SelectListener(this);
        unita.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        IFormView view = this.getView();
        switch (name){
            case "yem_materialspec":
                // '原料数据'子表的字段从配方的基础信息获取
                BillSmallFunctionsUtils.qFilterMaterial(view, e, "003", "yem_zymateriel1");
        }
    }
}
