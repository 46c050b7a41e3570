/*
 * Opens one tab per matching core node for a given bill, using entityNumber, billno and a nodeId
 * list from the custom params. First it loads enabled templates whose required bill type is
 * entityNumber. It keeps the grandparent id of each template that has no filter or whose filter
 * the bill satisfies. It then loads enabled core-bill templates under those grandparents and
 * decides which core bills pass each core filter: either the bill itself or the supplied nodeIds.
 * Each passing bill fills the next tab page yem_tabpageapN with the yem_tpl_filecollectflex form.
 * pageNo both names the next tab and records whether any tab was opened.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *文件收集单据编辑
 */
public class FileCollectQuickEdit extends AbstractFormPlugin {
    /**
     * Form opened inside each tab page by active2Form.
     */
    private static final String KEY_DATACHILD = "yem_tpl_filecollectflex";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Tab number i goes into control yem_tabpageap i, so the layout needs as many such pages
        // as tabs get opened; getControl's result is used without a null check.
        int pageNo = 0;
        IFormView view = this.getView();
        FormShowParameter showForm = view.getFormShowParameter();
        Map<String, Object> customParam = showForm.getCustomParams();
        String entityNumber = (String) customParam.get("entityNumber");
        String billno = (String) customParam.get("billno");
        // This list is only read when the current bill type is not the core type.
        List<String> nodeIds = (List<String>) customParam.get("nodeId");

        //当前单据类型
        MainEntityType billType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Object> masterids = new ArrayList<>();
        //查询所有模版
        QFilter qFilter1 = new QFilter("yem_requirebill.number", "=", entityNumber);
        qFilter1.and(new QFilter("enable", "=", "1"));
        DynamicObject[] lv3s = BusinessDataServiceHelper.load("yem_cm_bizfiletemplate",
                "id,name,parent,parent.parent.id,yem_requirebill.modeltype,yem_filtergird",
                qFilter1.toArray());
        for (DynamicObject lv3 : lv3s) {
            List<QFilter> qFilters = new ArrayList<>();
            String yem_filtergird = lv3.getString("yem_filtergird");
            if (!StringUtils.isBlank(yem_filtergird)) {
                // yem_filtergird holds a FilterCondition serialized as JSON, and FilterBuilder
                // converts it into QFilters for the given entity type.
                FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(yem_filtergird, FilterCondition.class);
                if (filterCondition != null) {
                    FilterBuilder fBuilder = new FilterBuilder(billType, filterCondition);
                    fBuilder.buildFilter();
                    qFilters.addAll(fBuilder.getQFilters());
                }
            }
            //根据当前单据是否符合模版过滤条件
            if (qFilters.size() > 0) {
                String noKey = "BaseFormModel".equals(lv3.getString("yem_requirebill.modeltype")) ? "number" : "billno";
                qFilters.add(new QFilter(noKey, "=", billno));
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityNumber,
                        "id", qFilters.toArray(new QFilter[0]));
                if (bill == null) {
                    continue;
                }
            }
            // Several templates can share a grandparent, so the same id may be added more than
            // once; the "in" filter below accepts the repeats.
            masterids.add(lv3.get("parent.parent.id"));
        }

        if (masterids.size() > 0) {
            //查询所有核心节点模版
            QFilter qFilter = new QFilter("yem_iscorebill", "=", true);
            qFilter.and(new QFilter("parent.parent.id", "in", masterids));
            qFilter.and(new QFilter("enable", "=", "1"));
            DynamicObject[] coreTemps = BusinessDataServiceHelper.load("yem_cm_bizfiletemplate",
                    "id,parent,parent.parent,yem_requirebill,yem_requirebill.modeltype,yem_filtergird",
                    qFilter.toArray());
            for (DynamicObject coreTemp : coreTemps) {
                //核心单据类型
                String coreEntityNumber = coreTemp.getString("yem_requirebill.number");
                MainEntityType coreBillType = EntityMetadataCache.getDataEntityType(coreEntityNumber);
                //根据核心模版过滤规则遍历所有核心节点生成页面
                List<QFilter> qFilters = new ArrayList<>();
                String yem_filtergird = coreTemp.getString("yem_filtergird");
                //过滤器判断
                if (!StringUtils.isBlank(yem_filtergird)) {
                    FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(yem_filtergird, FilterCondition.class);
                    if (filterCondition != null) {
                        FilterBuilder fBuilder = new FilterBuilder(coreBillType, filterCondition);
                        fBuilder.buildFilter();
                        qFilters.addAll(fBuilder.getQFilters());
                    }
                }
                List<String> coreIds = new ArrayList<>();
                // When the current bill type is the core type, the bill's own number is the only
                // node checked. Otherwise each supplied nodeId is checked, so nodeIds must then be
                // non-null.
                boolean isCore = entityNumber.equals(coreEntityNumber);
                if (isCore) {//若当前单据即为核心单据
                    coreIds.add(billno);
                } else {//当前单据为个案节点，需要查询个案关联的核心单据
                    coreIds.addAll(nodeIds);
                }
                //遍历核心单据节点
                for (String nodeId : coreIds) {
                    // The current bill as core with no filter is shown without a lookup. In every
                    // other case the node number must load a bill of the core type that matches
                    // the core filter.
                    if (isCore && qFilters.size() <= 0) {//若当前单据即为核心单据，过滤条件可为空
                    } else {
                        String coreNoKey = "BaseFormModel".equals(coreTemp.getString("yem_requirebill.modeltype")) ? "number" : "billno";
                        //再次根据当前单据是否符合模版过滤条件
                        List<QFilter> qFilters2 = new ArrayList<>();
                        qFilters2.addAll(qFilters);
                        qFilters2.add(new QFilter(coreNoKey, "=", nodeId));
                        DynamicObject bill = BusinessDataServiceHelper.loadSingle(coreEntityNumber,
                                "id", qFilters2.toArray(new QFilter[0]));
                        if (bill == null) {
                            continue;
                        }
                    }
                    // The tab title and the fid passed on are the core template's grandparent name
                    // and primary key.
                    DynamicObject core = coreTemp.getDynamicObject("parent.parent");
                    // Post-increment: the first opened tab uses yem_tabpageap0.
                    String tabpageapKey = "yem_tabpageap" + (pageNo++);
                    TabPage tabPage = (TabPage) view.getControl(tabpageapKey);
                    tabPage.setText(new LocaleString(core.getString("name")));
                    view.setVisible(true, tabpageapKey);
                    this.active2Form(view, core.getPkValue(), nodeId, ShowType.InContainer, tabpageapKey);
                }
            }
        }
        // No tab was opened by either pass, so the user is told no matching scheme exists.
        if (pageNo == 0) {
            view.showTipNotification("未查询到符合条件的方案！");
        }
    }

    /**
     * Opens the child form in edit status. targetKey is only set when non-blank, so callers may
     * pass none for show types without a container.
     */
    private void active2Form(IFormView view, Object fid, String nodeId, ShowType showType, String targetKey) {
        //表单容器
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(showType);
        if (StringUtils.isNotBlank(targetKey)) {
            showParameter.getOpenStyle().setTargetKey(targetKey);
        }
        showParameter.setFormId(KEY_DATACHILD);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("fid", fid);
        customParams.put("nodeId", nodeId);
        // Each opened form gets a freshly generated random uuid.
        customParams.put("uuid", UUID.randomUUID().toString());
        showParameter.setCustomParams(customParams);
        view.showForm(showParameter);
    }
}
