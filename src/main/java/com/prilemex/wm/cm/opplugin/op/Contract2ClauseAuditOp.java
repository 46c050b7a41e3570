/*
 * On a successful audit of a contract-type bill, turns its clause summary rows into clause
 * records. Depending on a revise flag, it also creates or refreshes a contract template from the
 * bill. Clause handling runs before template handling because it writes each saved clause back
 * into its summary row, and the template step skips rows that still have no clause. Clause records
 * and templates go through the save operation. The bill itself is saved again after each clause
 * and each template so its links to them persist.
 */
package com.prilemex.wm.cm.opplugin.op;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;

public class Contract2ClauseAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_updateterm");
        fieldKeys.add("yem_clauseimport");
        fieldKeys.add("yem_change");
        fieldKeys.add("yem_revise");
        fieldKeys.add("yem_templatename");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String key = e.getOperationKey();
        switch (key) {
            case "audit":
                // Nothing is created when the audit failed, and other operation keys are ignored.
                if(getOperationResult().isSuccess()){
                    DynamicObject[] dataentity = e.getDataEntities();
                    for (DynamicObject data : dataentity) {
                        // Reloaded by key and type so entries and references not prepared for the
                        // operation are available.
                        data = BusinessDataServiceHelper.loadSingleFromCache(data.getPkValue(),data.getDataEntityType().getName());
                        createContractClauseData(data);
                        createContractTemplateData(data);
                    }
                }
                break;
        }
    }


    /**
     * A revise value of A creates a template only when none already has this bill's template name.
     * B refreshes the template the bill already links to. Any other or empty value does nothing.
     */
    public void createContractTemplateData(DynamicObject data) {
        String yem_revise = data.getString("yem_revise");
        if (StringUtils.isNotEmpty(yem_revise)) {
            if (yem_revise.equals("A")) {
                createTemplateData(data);
            } else if (yem_revise.equals("B")) {
                updateTemplateData(data);
            }
        }
    }

    public void updateTemplateData(DynamicObject data) {
        DynamicObject yem_template = data.getDynamicObject("yem_template");
        if(yem_template != null){
            // Reloaded by key so the whole template record is edited rather than the reference
            // held in the bill.
            yem_template = BusinessDataServiceHelper.loadSingleFromCache(yem_template.getPkValue(), "yem_cm_contracttemplate");
            produceTemplateData(data, yem_template, false);
        }
    }

    public void createTemplateData(DynamicObject data) {
        String yem_templatename = data.getString("yem_templatename");
        // Only the id is selected, because the lookup serves just as an existence check by
        // template name.
        DynamicObject contracttemplate = BusinessDataServiceHelper.loadSingle("yem_cm_contracttemplate", "id", new QFilter[]{new QFilter("yem_templatename", "=", yem_templatename)});
        if (contracttemplate == null) {
            DynamicObject yem_template = BusinessDataServiceHelper.newDynamicObject("yem_cm_contracttemplate");
            produceTemplateData(data, yem_template, true);
        }
    }

    /**
     * Copies header fields, trade type, materials and clauses from the bill onto the template and
     * saves it. It then stores the template's key in the bill's template id and saves the bill.
     * The flag tells whether the template is new and is handed on to templateAdjustmentEntry.
     */
    public void produceTemplateData(DynamicObject data, DynamicObject yem_template, boolean result) {
        yem_template.set("billstatus", "C");
        yem_template.set("org", data.getDynamicObject("org"));
        yem_template.set("yem_org", data.getDynamicObject("yem_department"));
        yem_template.set("yem_dept", data.getDynamicObject("yem_department"));
        yem_template.set("yem_templatetype", data.getString("yem_templatetype"));
        yem_template.set("yem_templatename", data.getString("yem_templatename"));
        yem_template.set("yem_contracttype", data.getString("yem_contracttype"));
        DynamicObject yem_tradeproperty = data.getDynamicObject("yem_tradeproperty");
        String number = "";
        // A trade property numbered 004 maps to trade type B, and any other number maps to A.
        if (yem_tradeproperty.getString("number").equals("004")) {
            number = "B";
        } else {
            number = "A";
        }
        yem_template.set("yem_tradetype", number);
        yem_template.set("yem_status", "A");

        //将物料信息传入合同模板的适用物料中
        String name = data.getDataEntityType().getName();
        String entryKey = "yem_materialentry";
        // Purchase and sales orders and their _inh variants keep materials in billentry; every
        // other bill uses yem_materialentry.
        if(name.equals("pm_purorderbill")||name.equals("sm_salorder")||name.equals("yem_pm_purorderbill_inh")||name.equals("yem_sm_salorder_inh")){
            entryKey = "billentry";
        }
        yem_template.getDynamicObjectCollection("yem_material").clear();
        DynamicObjectCollection  materialList= getMaterialList(entryKey,yem_template, data, name);
        yem_template.set("yem_material",materialList);

        //--------将条款汇总中的更加详细处理转入模板的调整的条款中
        yem_template.getDynamicObjectCollection("yem_contractterms").clear();
        // The clauses were cleared just above, so a refreshed template ends up with the current
        // summary rows only, not an accumulation.
        templateAdjustmentEntry(data, yem_template, result);
        // The template is saved before its key is read, so the bill stores the key of the saved
        // template.
        OperateServiceHelper.execOperate("save", "yem_cm_contracttemplate", new DynamicObject[]{yem_template}, OperateOption.create());
        data.set("yem_templateid", yem_template.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{data});

    }

    /**
     * Appends to the template's own material collection and returns that same collection, so the
     * set back into yem_material keeps it. For order bills the row's material is followed to its
     * masterid, so the template stores the master material. Other bills store their yem_material
     * reference directly. Rows with no material are skipped.
     */
    private DynamicObjectCollection getMaterialList(String entryKey,DynamicObject newDynamicObject,DynamicObject data, String name) {
        DynamicObjectCollection entrydata = data.getDynamicObjectCollection(entryKey);
        DynamicObjectCollection materialList = newDynamicObject.getDynamicObjectCollection("yem_material");
        for (DynamicObject entry : entrydata) {

            if(!name.equals("pm_purorderbill")&&!name.equals("sm_salorder")&&!name.equals("yem_pm_purorderbill_inh")&&!name.equals("yem_sm_salorder_inh")){
                DynamicObject yem_material = entry.getDynamicObject("yem_material");
                if(yem_material!=null){
                    // Each new row takes the collection's own row type, with the material placed
                    // in fbasedataId.
                    DynamicObject newMaterial = new DynamicObject(materialList.getDynamicObjectType());
                    newMaterial.set("fbasedataId",yem_material);
                    materialList.add(newMaterial);
                }

            }else{
                DynamicObject yem_material = entry.getDynamicObject("material");
                if(yem_material != null){
                    DynamicObject material = yem_material.getDynamicObject("masterid");
                    DynamicObject newMaterial = new DynamicObject(materialList.getDynamicObjectType());
                    newMaterial.set("fbasedataId",material);
                    materialList.add(newMaterial);
                }
            }
        }
        return materialList;
    }

    /**
     * Builds one template term row per summary row that has a clause. The row's term type goes to
     * the term number, and its yem_updatebefore_tag text goes to both content fields.
     */
    private void templateAdjustmentEntry(DynamicObject data, DynamicObject yem_template, boolean result) {
        DynamicObjectCollection yem_clauseimport = data.getDynamicObjectCollection("yem_clauseimport");
        DynamicObjectCollection yem_contractterms = yem_template.getDynamicObjectCollection("yem_contractterms");
        for (DynamicObject clauseimport : yem_clauseimport) {
            DynamicObject yem_clausetype = clauseimport.getDynamicObject("yem_clausetype");
            if(yem_clausetype == null){
                continue;
            }
            // Rows without a term are skipped; the term is reloaded to read its own clause
            // type.
            yem_clausetype = BusinessDataServiceHelper.loadSingleFromCache(yem_clausetype.getPkValue(), "yem_cm_contractterms");
            DynamicObject  contractterms = new DynamicObject(yem_contractterms.getDynamicObjectType());
            contractterms.set("yem_termname",yem_clausetype);
            DynamicObject clausetype = yem_clausetype.getDynamicObject("yem_clausetype");
            contractterms.set("yem_clausetype",clausetype);
            contractterms.set("yem_termbillno",clauseimport.getString("yem_termtype"));
            contractterms.set("yem_clausescontent",clauseimport.getString("yem_updatebefore_tag"));
            contractterms.set("yem_clausescontent_tag",clauseimport.getString("yem_updatebefore_tag"));
            yem_contractterms.add(contractterms);
        }
    }

    /**
     * An update-term value of A creates a clause record for each changed summary row. B updates
     * the linked clause, or creates one where none is linked. Other or empty values do nothing.
     */
    public void createContractClauseData(DynamicObject data) {
        String yem_updateterm = data.getString("yem_updateterm");
        if (StringUtils.isNotEmpty(yem_updateterm)) {
            if (yem_updateterm.equals("A")) {
                createClausedata(data);
            } else if (yem_updateterm.equals("B")) {
                updateClauseData(data);
            }
        }
    }

    /**
     * 更新条款汇总中的数据到条款资料中
     */
    public void updateClauseData(DynamicObject data) {
        DynamicObjectCollection yem_clauseimport = data.getDynamicObjectCollection("yem_clauseimport");
        for (DynamicObject clauseimport : yem_clauseimport) {
            // Only rows flagged as changed are written to clause records; others keep their
            // current link.
            if(clauseimport.getBoolean("yem_change")){
                DynamicObject yem_clausetype = clauseimport.getDynamicObject("yem_clausetype");
                if(yem_clausetype==null){
                    DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("yem_cm_contractterms");
                    produceClauseData(data,clauseimport,newDynamicObject,true);
                }else{
                    yem_clausetype = BusinessDataServiceHelper.loadSingleFromCache(yem_clausetype.getPkValue(), "yem_cm_contractterms");
                    produceClauseData(data,clauseimport,yem_clausetype,false);
                }
            }
        }
    }

    /**
     * 新增条款汇总中的数据库到条款资料中
     */
    public void createClausedata(DynamicObject data){
        DynamicObjectCollection yem_clauseimport = data.getDynamicObjectCollection("yem_clauseimport");
        for (DynamicObject clauseimport : yem_clauseimport) {
            if(clauseimport.getBoolean("yem_change")){
                DynamicObject yem_cm_contractterms = BusinessDataServiceHelper.newDynamicObject("yem_cm_contractterms");
                produceClauseData(data,clauseimport,yem_cm_contractterms,true);
            }
        }
    }

    /**
     * Fills a clause record from the bill and one summary row, saves it, links it back to the row
     * and saves the bill. When the row already links a clause, the category comes from that
     * clause. Otherwise a category is looked up by the row's term type name and created when
     * missing.
     */
    public void produceClauseData(DynamicObject data,DynamicObject clauseimport ,DynamicObject yem_clausetype,boolean result) {
        yem_clausetype.set("billstatus", "C");
        yem_clausetype.set("org", data.getDynamicObject("org"));
        yem_clausetype.set("yem_org", data.getDynamicObject("yem_department"));
        yem_clausetype.set("yem_dept", data.getDynamicObject("yem_department"));

        DynamicObject oldclausetype = clauseimport.getDynamicObject("yem_clausetype");
        if(oldclausetype==null){
            String yem_termtype =  clauseimport.getString("yem_termtype");
            DynamicObject bd_typeclause = BusinessDataServiceHelper.loadSingle("yem_bd_typeclause", "id", new QFilter[]{new QFilter("name", "=", yem_termtype)});
            if(bd_typeclause==null){
                bd_typeclause = BusinessDataServiceHelper.newDynamicObject("yem_bd_typeclause");
                // A term type such as 一、付款 splits into number 一 and name 付款; with further marks
                // only the first two parts are used. Without the mark, the new category is left
                // unfilled and unsaved before being set below.
                if(StringUtils.isNotEmpty(yem_termtype)&&yem_termtype.contains("、")){
                    bd_typeclause.set("yem_chinanum",yem_termtype.split("、", -1)[0]);
                    bd_typeclause.set("yem_clausename",yem_termtype.split("、", -1)[1]);
                    bd_typeclause.set("name",yem_termtype);
                    bd_typeclause.set("enable", "1");
                    bd_typeclause.set("status", "C");
                    OperateServiceHelper.execOperate("save", "yem_bd_typeclause", new DynamicObject[]{bd_typeclause}, OperateOption.create());


                }
            }
            yem_clausetype.set("yem_clausetype",bd_typeclause);
        }else{
            // Reloaded so the linked clause's own category can be read.
            oldclausetype = BusinessDataServiceHelper.loadSingleFromCache(oldclausetype.getPkValue(), "yem_cm_contractterms");
            yem_clausetype.set("yem_clausetype",oldclausetype.getDynamicObject("yem_clausetype"));
        }



        DynamicObject yem_tradeproperty = data.getDynamicObject("yem_tradeproperty");
        String number = "";
        // Trade property 004 puts the whole text into the Chinese content and sets only the
        // Chinese name. Any other trade property splits the text into Chinese and English and sets
        // both names.
        if (yem_tradeproperty.getString("number").equals("004")) {
            number = "B";
            //更新后中文
            yem_clausetype.set("yem_clausecontentchina",clauseimport.getString("yem_updatebefore"));
            //更新后中文_tag
            yem_clausetype.set("yem_clausecontentchina_tag",clauseimport.getString("yem_updatebefore"));
            //中文名称
            yem_clausetype.set("yem_clausechina",clauseimport.getLocaleString("yem_clausename").getLocaleValue_zh_CN());
        } else {
            number = "A";
            //更新后中文英文
            String yem_updateafter =  clauseimport.getString("yem_updatebefore");
            // The first line becomes the Chinese content and the second, when present, the English
            // content; any later lines are ignored.
            String[] updateafter = yem_updateafter.split("\n");
            String english = updateafter.length > 1 ? updateafter[1] : "";
            //更新后中文
            yem_clausetype.set("yem_clausecontentchina",updateafter[0]);
            //更新后中文_tag
            yem_clausetype.set("yem_clausecontentchina_tag",updateafter[0]);
            //更新后英文
            yem_clausetype.set("yem_clausecontentenglish",english);
            //更新后英文_tag
            yem_clausetype.set("yem_clausecontentenglish_tag",english);
            //中文名称
            yem_clausetype.set("yem_clausechina",clauseimport.getLocaleString("yem_clausename").getLocaleValue_zh_CN());
            //英文名称
            yem_clausetype.set("yem_clauseenglish",clauseimport.getLocaleString("yem_clausename").getLocaleValue_en());
        }
        // The foreign-trade value follows the same 004 rule as the template's trade type.
        yem_clausetype.set("yem_foreigntrade",number);

        // The clause is saved before it is linked, so the summary row points at a stored record.
        OperateServiceHelper.execOperate("save", "yem_cm_contractterms", new DynamicObject[]{yem_clausetype}, OperateOption.create());
        clauseimport.set("yem_clausetype",yem_clausetype);
        // The bill is saved after every clause, so each row's new link persists even if a later
        // row fails.
        SaveServiceHelper.save(new DynamicObject[]{data});
    }


}
