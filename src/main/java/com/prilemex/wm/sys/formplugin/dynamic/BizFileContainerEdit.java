/*
 * Builds a stack of embedded child pages, one per enabled child template of a parent template. On
 * new data it takes fid from the custom params and loads enabled yem_cm_bizfiletemplate records
 * whose parent is fid, ordered by yem_seq. For each record it adds a flex panel to yem_dataflex
 * and opens yem_cm_bizfilepanel inside that panel in edit status. Each child receives its
 * position, its template id and name, and the nodeId and uuid passed through from this form.
 * Without fid nothing is added.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizFileContainerEdit extends AbstractFormPlugin {

    private static final String KEY_DATAFLEX = "yem_dataflex";
    private static final String  KEY_DATACHILD ="yem_cm_bizfilepanel";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView view = this.getView();

        FormShowParameter showForm = view.getFormShowParameter();
        Map<String,Object> customParam = showForm.getCustomParams();

        Object fid = customParam.get("fid");
        if(fid != null){
            QFilter qFilter = new QFilter("parent","=",fid);
            qFilter.and(new QFilter("enable","=","1"));
            DynamicObject[] lv2s = BusinessDataServiceHelper.load("yem_cm_bizfiletemplate","id,name,parent",qFilter.toArray(),"yem_seq");

            Container dataflex = (Container) view.getControl(KEY_DATAFLEX);
            int index = 1;
            for(DynamicObject lv2 : lv2s){
                // The panel key comes from the template's primary key; for example, id 1001 gives
                // flex1001, so each child targets its own panel.
                String flexKey = "flex" + lv2.getPkValue().toString();
                FlexPanelAp flex = new FlexPanelAp();
                flex.setKey(flexKey);
                flex.setGrow(0);
                flex.setShrink(0);

                // 添加子面板
                dataflex.addControls(Arrays.asList(flex.createControl()));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                // 子页面显示在flex中
                showParameter.getOpenStyle().setTargetKey(flexKey);
                showParameter.setFormId(KEY_DATACHILD);

                Map<String,Object> customParams = new HashMap<>();
                // index starts at 1 and follows yem_seq order, so the first template loaded gets
                // 1, the second 2.
                customParams.put("index",index);
                customParams.put("fid",lv2.getPkValue());
                customParams.put("title",lv2.getString("name"));
                customParams.put("nodeId",customParam.get("nodeId"));
                customParams.put("uuid",customParam.get("uuid"));


                showParameter.setCustomParams(customParams);
                // 显示子页面
                view.showForm(showParameter);
                index++;
            }

        }


    }
}
