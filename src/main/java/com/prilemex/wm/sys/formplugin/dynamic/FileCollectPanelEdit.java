/*
 * Builds a status panel for one template node from custom params passed by the opener. It reads
 * index, fid, title, nodeId and uuid, and loads the enabled child templates of fid. For each
 * template it adds a flex container and opens the yem_tpl_filecollectchild form inside it.
 * Templates that have both a required bill and a relation bill have their required bills fetched
 * through FileCollectBuildHelper and their status fields checked. The combined result then picks
 * one of three indicator panels through setPassedVisible.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.prilemex.wm.sys.utils.FileCollectBuildHelper;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *文件收集单据编辑
 */
public class FileCollectPanelEdit extends AbstractFormPlugin {
    /**
     * Container on this form that receives one dynamically created flex panel per child template.
     */
    private static final String KEY_DATAFLEX = "yem_dataflex";
    private static final String KEY_DATACHILD = "yem_tpl_filecollectchild";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        Container dataflex = (Container) view.getControl(KEY_DATAFLEX);
        FormShowParameter showForm = view.getFormShowParameter();
        Map<String, Object> customParam = showForm.getCustomParams();

        // The opener must supply index as an Integer, because the cast unboxes it and a missing
        // value throws a NullPointerException.
        int index = (int) customParam.get("index");
        Label yem_labelap = (Label) this.getControl("yem_labelap");
        yem_labelap.setText("" + index);

        Object fid = customParam.get("fid");
        Object title = customParam.get("title");
        Object nodeId = customParam.get("nodeId");

        Label yem_titlelabel = (Label) this.getControl("yem_titlelabel");
        // title must be present, since toString is called on it directly.
        yem_titlelabel.setText(title.toString());

        // ispass stays true until any required bill fails its status check, and size counts
        // required bills across all templates.
        boolean ispass = true;
        int size = 0;
        //查询3级模板
        QFilter qFilter = new QFilter("parent", "=", fid);
        qFilter.and(new QFilter("enable", "=", "1"));
        // Loading in yem_seq order makes the panels appear in that order inside yem_dataflex.
        DynamicObject[] lv3s = BusinessDataServiceHelper.load("yem_cm_bizfiletemplate",
                "id,name,yem_selectentity,yem_colmap,yem_relation,yem_filtergird,yem_requirebill,yem_relationbill",
                qFilter.toArray(), "yem_seq");
        for (DynamicObject lv3 : lv3s) {
            // The key comes from the template's primary key, so each panel is unique here, and it
            // is reused as targetKey so the child form opens in this panel.
            String flexKey = "flex" + lv3.getPkValue().toString();
            FlexPanelAp flex = new FlexPanelAp();
            flex.setKey(flexKey);
            flex.setOverflow("hidden");
            dataflex.addControls(Arrays.asList(flex.createControl()));

            //表单容器
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(flexKey);
            showParameter.setFormId(KEY_DATACHILD);
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("fid", lv3.getPkValue());
            customParams.put("title", lv3.getString("name"));
            customParams.put("nodeId", nodeId);
            customParams.put("uuid", customParam.get("uuid"));
            customParams.put("yem_selectentity", lv3.getString("yem_selectentity"));
            customParams.put("yem_colmap", lv3.getString("yem_colmap"));
            customParams.put("yem_relation", lv3.getString("yem_relation"));
            customParams.put("yem_filtergird", lv3.getString("yem_filtergird"));

            //判断是否显示已完成
            if (lv3.getDynamicObject("yem_requirebill") == null || lv3.getDynamicObject("yem_relationbill") == null) {
                continue;
            }
            FileCollectBuildHelper FileCollectBuildHelper1 = new FileCollectBuildHelper(nodeId.toString(),
                    lv3.getString("yem_colmap"),
                    lv3.getString("yem_relation"),
                    lv3.getString("yem_filtergird"),
                    lv3.getDynamicObject("yem_requirebill").getString("number"),
                    lv3.getDynamicObject("yem_relationbill").getString("number"));
            DynamicObject[] requireBills = FileCollectBuildHelper1.getRequireBills();
            List<String> selectedField = FileCollectBuildHelper1.getSelectedField();
            if (requireBills != null) {
                for (DynamicObject bill : requireBills) {
                    // A bill counts as not passed when the helper's field list includes billstatus
                    // or status and that value is not "C". For example, bills with billstatus C
                    // and A set ispass to false. If neither field is listed, no bill can fail.
                    if (selectedField.contains("billstatus") && !"C".equals(bill.getString("billstatus"))) {
                        ispass = false;
                    }
                    if (selectedField.contains("status") && !"C".equals(bill.getString("status"))) {
                        ispass = false;
                    }
                }
                // A null result from the helper adds nothing to size.
                size += requireBills.length;
            }
            customParams.put("yem_requirebill", lv3.getDynamicObject("yem_requirebill").getString("number"));
            customParams.put("yem_relationbill", lv3.getDynamicObject("yem_relationbill").getString("number"));

            showParameter.setCustomParams(customParams);
            view.showForm(showParameter);
        }

        //切换显示状态
        if (size > 0) {
            if (ispass) {
                setPassedVisible(0);
            } else {
                setPassedVisible(1);
            }
        } else {
            setPassedVisible(2);
        }
    }

    /**
     * Shows only the panel at position num and hides the other two; a num outside 0..2 hides all
     * three.
     */
    private void setPassedVisible(int num) {
        String[] passFlexs = new String[]{"yem_passed", "yem_waited", "yem_unstarted"};
        for (int i = 0; i < passFlexs.length; i++) {
            boolean visible = i == num;
            getView().setVisible(visible, passFlexs[i]);
        }
    }
}
