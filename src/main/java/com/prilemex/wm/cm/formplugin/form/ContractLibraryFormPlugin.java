/*
 * Drives a clause-library bill: it narrows the organisation and department pickers, keeps each
 * Chinese and English clause content field in step with its _tag twin on the same entry row, and
 * makes the English clause fields mandatory according to yem_foreigntrade. registerListener hooks
 * beforeF7Select onto the yem_org and yem_dept controls. setMustInput runs both after data binding
 * and whenever yem_foreigntrade changes. While yem_version is 1, each content edit is also copied
 * into the matching change field and its _tag twin.
 */
package com.prilemex.wm.cm.formplugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ContractLibraryFormPlugin extends AbstractBillPlugIn
        implements BeforeF7SelectListener {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();

        // yem_sharedscope and any other property leave the picker's filters as they are.
        switch (name){
            case "yem_org":
                this.setOrgF7Filter(e);
                break;
            case "yem_dept":
                this.setDeptF7Filter(e);
                break;
            case "yem_sharedscope":
                break;
            default:
                break;
        }
    }

    /**
     * 所属事业部作为使用机构
     */
    public void setDeptF7Filter(BeforeF7SelectEvent e) {
        // Existing filters are dropped first; with no organisation chosen the department list
        // stays unfiltered.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().clear();

        DynamicObject yem_dept = (DynamicObject) this.getModel().getValue("yem_org");
        if (yem_dept != null) {
            // The match is on the organisation's name, not its id, so departments under any
            // organisation with that name are listed.
            showParameter.getListFilterParameter().setFilter(new QFilter("structure.viewparent.name", "=", yem_dept.getString("name")));
        }
    }

    private void setOrgF7Filter(BeforeF7SelectEvent e){
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().clear();
        // Only organisations whose pattern name is 事业部 or 公司 can be picked.
        showParameter.getListFilterParameter().setFilter(new QFilter("orgpattern.name", "in", new String[]{"事业部", "公司"}));
    }

    @Override
    public void registerListener(EventObject e) {

        ((BasedataEdit) this.getControl("yem_org")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_dept")).addBeforeF7SelectListener(this);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        ChangeData[] changeSet = e.getChangeSet();
        // The row comes from the first change entry; for the header field yem_foreigntrade the
        // index is read but not used.
        int rowIndex = changeSet[0].getRowIndex();
        String yem_clausescontent ;
        String yem_clausecontentchina_tag ;
        String yem_clausecontentenglish_tag ;
        switch (name){
            case "yem_clausecontentchina":
                /*
                 * 当中文条款内容发生变化时，将该值赋值给中文条款内容（备注）
                 *  当版本号等于1时也需要修改原始中文条款内容和变更中文条款内容
                 */
                yem_clausescontent = (String) this.getModel().getValue("yem_clausecontentchina",rowIndex);
                // The two Chinese content fields mirror each other: an edit in either is copied to
                // the other on the same row.
                this.getModel().setValue("yem_clausecontentchina_tag",yem_clausescontent,rowIndex);
                setChangeValue("yem_changechina",yem_clausescontent,rowIndex);

                break;
            case "yem_clausecontentchina_tag":
                /*
                 * 当中文条款内容（备注）发生变化时，将该值赋值给中文条款内容
                 * 当版本号等于1时也需要修改原始中文条款内容和变更中文条款内容
                 */
                yem_clausecontentchina_tag = (String) this.getModel().getValue("yem_clausecontentchina_tag",rowIndex);
                this.getModel().setValue("yem_clausecontentchina",yem_clausecontentchina_tag,rowIndex);
                setChangeValue("yem_changechina",yem_clausecontentchina_tag,rowIndex);
                break;
            case "yem_clausecontentenglish":
                /*
                 * 当英文条款内容发生变化时，将该值赋值给英文条款内容（备注）
                 * 当版本号等于1时也需要修改原始英文条款内容和变更英文条款内容
                 */
                yem_clausecontentenglish_tag = (String) this.getModel().getValue("yem_clausecontentenglish",rowIndex);
                // The English content and its _tag twin mirror each other the same way as the
                // Chinese pair.
                this.getModel().setValue("yem_clausecontentenglish_tag",yem_clausecontentenglish_tag,rowIndex);
                setChangeValue("yem_changeenglish",yem_clausecontentenglish_tag,rowIndex);

                break;
            case "yem_clausecontentenglish_tag":
                /*
                  当英文条款内容（备注）发生变化时，将该值赋值给英文条款内容
                  * 当版本号等于1时也需要修改原始英文条款内容和变更英文条款内容
                 */
                yem_clausecontentenglish_tag = (String) this.getModel().getValue("yem_clausecontentenglish_tag",rowIndex);
                this.getModel().setValue("yem_clausecontentenglish",yem_clausecontentenglish_tag,rowIndex);
                setChangeValue("yem_changeenglish",yem_clausecontentenglish_tag,rowIndex);

                break;
            case "yem_foreigntrade":
                /*
                  外贸贸易方式属性更改
                  */
                this.setMustInput();
                break;
        }

    }

    /**
     * Only on version 1 does an edit also overwrite the change field key and its key + "_tag" twin
     * on the same row, e.g. yem_changechina and yem_changechina_tag; on later versions those
     * fields keep their values.
     */
    private void setChangeValue(String key,String yem_clausescontent,int rowIndex){
        /*
        当版本号等于1时也需要修改原始条款内容和本次变更条款内容
         */
        Integer yem_version = (Integer) this.getModel().getValue("yem_version");
        if(yem_version == 1){
            this.getModel().setValue(key,yem_clausescontent,rowIndex);
            this.getModel().setValue(key + "_tag",yem_clausescontent,rowIndex);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Applying the flags after binding makes a loaded record show the right mandatory fields
        // before any edit.
        this.setMustInput();
    }

    /**
     * Both English fields are mandatory only when yem_foreigntrade equals "A"; any other value,
     * including null, clears the flag.
     */
    private void setMustInput(){
        String yem_foreigntrade = (String) this.getModel().getValue("yem_foreigntrade");

        TextEdit yem_clauseenglish = this.getControl("yem_clauseenglish");
        LargeTextEdit yem_clausecontentenglish = this.getControl("yem_clausecontentenglish");

        if("A".equals(yem_foreigntrade)){ //当合同标识为涉外时
            yem_clauseenglish.setMustInput(true);
            yem_clausecontentenglish.setMustInput(true);
        }else{   //合同标识为非涉外时
            yem_clauseenglish.setMustInput(false);
            yem_clausecontentenglish.setMustInput(false);
        }
    }
}
