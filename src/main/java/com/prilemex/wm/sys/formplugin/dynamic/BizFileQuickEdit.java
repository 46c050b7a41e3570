/*
 * Builds the file tabs for a single bill when the form is created, using entityNumber, billno and
 * a nodeId list passed in as custom params. It first keeps the enabled templates that require that
 * bill type and whose stored filter, if any, matches the bill, and collects their grandparent ids.
 * Then, for each enabled core template under those grandparents, it checks each candidate core
 * bill number and opens one tab per match through BizFileQueryEdit.active2Form. The tabs are
 * existing controls named yem_tabpageap0, yem_tabpageap1 and so on, made visible in order. If no
 * tab is opened, a tip is shown.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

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
 * <p>
 * Title:业务快速查看插件
 * </p>
 * <p>
 * 描述：接收消息参数，解析出单据类型，单据号，判断是否有业务卷宗方案，
 * 1、没有则给出提示，否则，
 * 2、根据业务卷宗方案，构建相应的标签页签 根据卷宗核心单据，查询出符合条件的内容 在卷宗页签中显示出单据内容
 * </p>
 */
public class BizFileQuickEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Counts the tabs opened so far and gives the suffix of the next tab key. A value of 0 at
        // the end triggers the tip.
        int pageNo = 0;
        IFormView view = getView();
        FormShowParameter showForm = view.getFormShowParameter();
        Map<String, Object> customParam = showForm.getCustomParams();
        String entityNumber = (String) customParam.get("entityNumber");// 单据类型
        String billno = (String) customParam.get("billno");// 单据号
        // Bill numbers of core bills. They are checked only when the passed bill is not itself a
        // core bill.
        List<String> nodeIds = (List<String>) customParam.get("nodeId");// 下级卷宗单据号 集合
        MainEntityType billType = EntityMetadataCache.getDataEntityType(entityNumber);
        // 取当前单据类型对应的所有模板
        List<Object> masterids = new ArrayList<>();
        QFilter qFilter1 = new QFilter("yem_requirebill.number", "=", entityNumber);
        qFilter1.and(new QFilter("enable", "=", "1"));
        DynamicObject[] templates = BusinessDataServiceHelper.load("yem_cm_bizfiletemplate",
                "id,name,parent,parent.parent.id,yem_requirebill.modeltype,yem_filtergird",
                qFilter1.toArray());
        // A template with no stored filter is kept without a query. A template with a filter is
        // kept only if the bill matches that filter together with its own number.
        for (DynamicObject template : templates) {
            List<QFilter> qFilters = new ArrayList<>();
            // 查询过滤条件
            String yem_filtergird = template.getString("yem_filtergird");
            if (!StringUtils.isBlank(yem_filtergird)) {
                FilterCondition filterCondition =
                        SerializationUtils.fromJsonString(yem_filtergird, FilterCondition.class);
                if (filterCondition != null) {
                    FilterBuilder fBuilder = new FilterBuilder(billType, filterCondition);
                    fBuilder.buildFilter();
                    qFilters.addAll(fBuilder.getQFilters());
                }
            }
            if (qFilters.size() > 0) {
                String noKey = "billno";
                String modeltype = template.getString("yem_requirebill.modeltype");
                if ("BaseFormModel".equals(modeltype)) {
                    noKey = "number";
                }
                // The bill number is added as a condition on billno, or on number for base-form
                // models, so the stored filter is tested against this one bill.
                qFilters.add(new QFilter(noKey, "=", billno));
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityNumber, "id",
                        qFilters.toArray(new QFilter[0]));
                if (bill == null) {
                    continue;
                }
            }
            // Grandparent id of the kept template. The same id can be added more than once, which
            // the "in" filter below handles.
            masterids.add(template.get("parent.parent.id"));
        }
        if (masterids.size() > 0) {
            // 根据多个核心单据去构建标签页，对应的记录要分别查询出来
            QFilter qFilter = new QFilter("yem_iscorebill", "=", true);
            qFilter.and(new QFilter("parent.parent.id", "in", masterids));
            qFilter.and(new QFilter("enable", "=", "1"));
            DynamicObject[] coreTemps = BusinessDataServiceHelper.load("yem_cm_bizfiletemplate",
                    "id,parent,parent.parent,yem_requirebill,yem_requirebill.modeltype,yem_filtergird",
                    qFilter.toArray());
            for (DynamicObject coreTemp : coreTemps) {
                String coreEntityNumber = coreTemp.getString("yem_requirebill.number");
                MainEntityType coreBillType = EntityMetadataCache.getDataEntityType(coreEntityNumber);
                List<QFilter> qFilters = new ArrayList<>();
                // 查询过滤条件
                String yem_filtergird = coreTemp.getString("yem_filtergird");
                if (!StringUtils.isBlank(yem_filtergird)) {
                    FilterCondition filterCondition =
                            SerializationUtils.fromJsonString(yem_filtergird, FilterCondition.class);
                    if (filterCondition != null) {
                        FilterBuilder fBuilder = new FilterBuilder(coreBillType, filterCondition);
                        fBuilder.buildFilter();
                        qFilters.addAll(fBuilder.getQFilters());
                    }
                }
                List<String> coreIds = new ArrayList<>();
                // When the passed bill is of the core type, its own number is the only candidate;
                // otherwise the candidates are the passed nodeId list.
                boolean isCore = entityNumber.equals(coreEntityNumber);
                if (isCore) {
                    // 核心单据
                    coreIds.add(billno);
                } else {
                    coreIds.addAll(nodeIds);
                }
                for (String nodeId : coreIds) {
                    // A core bill with no stored filter opens a tab without a query. Every other
                    // candidate must load with the filter plus its number, or it is skipped.
                    if (isCore && qFilters.size() <= 0) {
                        // 核心单据且无过滤条件，无需校验
                    } else {
                        String coreNoKey = "billno";
                        String coreModeltype = coreTemp.getString("yem_requirebill.modeltype");
                        if ("BaseFormModel".equals(coreModeltype)) {
                            coreNoKey = "number";
                        }
                        // A fresh list for each candidate keeps qFilters unchanged, so number
                        // conditions do not pile up across iterations.
                        List<QFilter> qFilters2 = new ArrayList<>();
                        qFilters2.addAll(qFilters);
                        qFilters2.add(new QFilter(coreNoKey, "=", nodeId));
                        DynamicObject bill = BusinessDataServiceHelper.loadSingle(coreEntityNumber, "id",
                                qFilters2.toArray(new QFilter[0]));
                        if (bill == null) {
                            continue;
                        }
                    }
                    // 获取卷宗方案
                    DynamicObject core = coreTemp.getDynamicObject("parent.parent");
                    // 显示标签页
                    String tabpageapKey = "yem_tabpageap" + pageNo++;
                    TabPage tabPage = (TabPage) view.getControl(tabpageapKey);
                    tabPage.setText(new LocaleString(core.getString("name")));
                    view.setVisible(true, new String[] {tabpageapKey});
                    // 加载表单
                    BizFileQueryEdit.active2Form(view, core.getPkValue(), nodeId, ShowType.InContainer,
                            tabpageapKey);
                }
            }
        }
        if (pageNo == 0) {
            view.showTipNotification("未查询到符合条件的业务卷宗方案！");
        }
    }

}
