/*
 * Edits a contract template whose yem_contractterms entry rows each take a clause from the clause
 * library. Picking yem_termname fills the row's clause type, content, before-content, description
 * and localized name, and the content and its _tag twin mirror each other. yem_adjust flags rows
 * whose content differs from the before-content. Each row's yem_termbillno is an ordinal counted
 * on from 二 plus the clause type name, rebuilt after a clause type change and after row delete or
 * move, which itemClick marks in the page cache for afterDoOperation to act on. When the bill is
 * opened as a change in status A, binding resets every row's before-content.
 */
package com.prilemex.wm.cm.formplugin.form;

import com.prilemex.wm.sys.utils.NewVersionHelper;
import com.prilemex.wm.utils.NumberChineseUtil;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ContractTemplateFromPlugin extends AbstractBillPlugIn
        implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();

        switch (name){
            case "yem_org":
                this.setOrgF7Filter(e);
                break;
            case "yem_dept":
                this.setDeptF7Filter(e);
                break;
            case "yem_sharedscope":
                break;
            case "yem_termname":
                this.setTermF7Filter(e);
                break;
            default:
                break;
        }
    }

    private void setTermF7Filter(BeforeF7SelectEvent e) {
        // Builds the clause picker filter from two parts: a trade-type match, and a department
        // restriction for users outside the fixed organisation loaded below.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().clear();
        /*
         * 当货物类型不为空时，条款库中的货物类型必须等于合同模板中的货物类型
         */
        String yem_tradetype =(String) this.getModel().getValue("yem_tradetype");
        if(StringUtils.isNotEmpty(yem_tradetype)){
            // The template's trade type must equal the clause's yem_foreigntrade, so a template
            // with type A lists only library clauses marked A; an empty trade type adds no such
            // filter.
            showParameter.getListFilterParameter().setFilter(new QFilter("yem_foreigntrade","=",yem_tradetype));
        }

        /*
         * 当当前用于不为ADMIN时，所选共享范围主数据机构和当前用户所在部门取交集
         * 用户所在部门：bos_user里的entryentity
         * 如果添加了多个部门，那么需要取或
         */
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Loaded by number each time the picker opens; its id marks users who may see clauses of
        // every department.
        DynamicObject adminorg = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id", new QFilter[]{new QFilter("number", "=", "Gent")});

        // The user record is read from cache by id; if it is missing, only the trade-type filter
        // applies.
        DynamicObject bos_user = BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
        if(bos_user != null){
            List<Long> dept = new ArrayList<>();
            DynamicObjectCollection entryentity = bos_user.getDynamicObjectCollection("entryentity");
            for(DynamicObject row : entryentity){
                // Each department row of the current user adds its id, so a user with two
                // department rows yields two ids.
                dept.add(row.getDynamicObject("dpt").getLong( "id"));
            }

            // Users with no departments, or with the fixed organisation among them, get no
            // department restriction. Otherwise a clause qualifies when its own department or any
            // shared-scope department is one of the user's, e.g. user departments {10, 20} admit a
            // clause of department 30 shared to 20.
            if(dept.size()>0 && !dept.contains(adminorg.getLong("id"))){

                QFilter qFilter = new QFilter("yem_dept", "in", dept).or(new QFilter("yem_sharedscope.fbasedataid.id", "in", dept));
                showParameter.getListFilterParameter().getQFilters().add(qFilter);

            }

        }

    }

    /**
     * 所属事业作为使用机构
     */
    public void setDeptF7Filter(BeforeF7SelectEvent e) {
        // Same rule as in the clause library: departments under the chosen organisation's name, or
        // all departments when no organisation is set.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().clear();

        DynamicObject yem_dept = (DynamicObject) this.getModel().getValue("yem_org");
        if (yem_dept != null) {
            showParameter.getListFilterParameter().setFilter(new QFilter("structure.viewparent.name", "=", yem_dept.getString("name")));
        }
    }

    private void setOrgF7Filter(BeforeF7SelectEvent e){
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().clear();
        showParameter.getListFilterParameter().setFilter(new QFilter("orgpattern.name", "in", new String[]{"事业部", "公司"}));
    }

    @Override
    public void registerListener(EventObject e) {

        ((BasedataEdit) this.getControl("yem_org")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_dept")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_termname")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_sharedscope")).addBeforeF7SelectListener(this);

        // Toolbar clicks are needed so that deleting or moving rows can trigger renumbering.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        // This is the changed row of yem_contractterms, taken from the change set as in
        // setTermData.
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        switch (name){
            /**
             * 当条款名称字段发生变化时，触发修改其他关联字段
             */
            case "yem_termname":
                this.setTermData(e);
                break;
            case "yem_clausetype":
                // The clause type name is part of each row's number text, so every row is
                // renumbered, not only the changed one.
                this.setNewTermBillno();
                break;
            // yem_adjust is recomputed before the _tag mirror is written, and it compares the
            // changed row's before-content with its content.
            case "yem_contentbefore":
            case "yem_clausescontent":
                /*
                  * 当条款内容发生变化时，将该值赋值给条款内容（备注）
                  * 当调整前内容或者条款内容发生变化时，判断是否调整
                 */
                this.setIsChange(rowIndex);
                String yem_clausescontent = (String) this.getModel().getValue("yem_clausescontent",rowIndex);
                this.getModel().setValue("yem_clausescontent_tag",yem_clausescontent,rowIndex);

                break;
            case "yem_clausescontent_tag":
                /*
                  * 当条款内容（备注）发生变化时，将该值赋值给条款内容
                 */
                yem_clausescontent = (String) this.getModel().getValue("yem_clausescontent_tag",rowIndex);
                this.getModel().setValue("yem_clausescontent",yem_clausescontent,rowIndex);
                break;


        }
    }

    private void setIsChange(int row){

        //调整前内容
        String yem_contentbefore = (String) this.getModel().getValue("yem_contentbefore",row);
        //条款内容
        String yem_clausescontent = (String) this.getModel().getValue("yem_clausescontent",row);

        if(StringUtils.equals(yem_contentbefore,yem_clausescontent)){
            this.getModel().setValue("yem_adjust",false,row);
        }else{
            this.getModel().setValue("yem_adjust",true,row);
        }
    }

    private void setTermData(PropertyChangedArgs e){
        ChangeData[] changeSet = e.getChangeSet();
        int index = changeSet[0].getRowIndex();

        // With no clause chosen on the row, nothing on it is changed.
        DynamicObject yem_termname = (DynamicObject) this.getModel().getValue("yem_termname",index);

        if(yem_termname != null){
            // The row's value is reloaded from cache by primary key and type, so the clause fields
            // read below come from the library record.
            yem_termname = BusinessDataServiceHelper.loadSingleFromCache(yem_termname.getPkValue(),
                    yem_termname.getDynamicObjectType().getName());

            //当赋值条款名称后，自动赋值条款类型
            this.getModel().setValue("yem_clausetype",yem_termname.getDynamicObject("yem_clausetype"),index);

            //当赋值条款名称后，条款内容赋值为中文条款内容
            String yem_tradetype = (String) this.getModel().getValue("yem_tradetype");
            // With no template trade type, content and before-content are left as they are; type A
            // joins Chinese and English content with a newline, and any other type uses the
            // Chinese content alone.
            if(StringUtils.isNotEmpty(yem_tradetype)){
                if(yem_tradetype.equals("A")){//涉外
                    String yem_clauseschina = yem_termname.getString("yem_clausecontentchina") + "\n" +
                            yem_termname.getString("yem_clausecontentenglish");

                    this.getModel().setValue("yem_clausescontent",yem_clauseschina,index);
                    this.getModel().setValue("yem_clausescontent_tag",yem_clauseschina,index);

                    // Before-content receives the same text as the content, so the row compares as
                    // unadjusted until the content is edited.
                    this.getModel().setValue("yem_contentbefore",yem_clauseschina,index);
                    this.getModel().setValue("yem_contentbefore_tag",yem_clauseschina,index);
                }else{
                    this.getModel().setValue("yem_clausescontent",yem_termname.getString("yem_clausecontentchina"),index);
                    this.getModel().setValue("yem_clausescontent_tag",yem_termname.getString("yem_clausecontentchina"),index);

                    this.getModel().setValue("yem_contentbefore",yem_termname.getString("yem_clausecontentchina"),index);
                    this.getModel().setValue("yem_contentbefore_tag",yem_termname.getString("yem_clausecontentchina"),index);
                }
            }

            /**
             * 赋值条款说明
             */
            this.getModel().setValue("yem_describe",yem_termname.getString("yem_textfield"),index);

            /**
             * 设置条款名称
             */
            LocaleString locStr = new LocaleString();
            locStr.setLocaleValue_zh_CN(yem_termname.getString("yem_clausechina"));
            locStr.setLocaleValue_en(yem_termname.getString("yem_clauseenglish"));

            // The row's clause name holds the library's Chinese and English clause names as two
            // locale values.
            this.getModel().setValue("yem_clausename",locStr,index);
        }
    }

    /**
     * Numbers rows in order, each from the previous row's number: row 0 gets 二、 plus its clause
     * type name, and a later row takes the part of the previous number before 、, converts it to an
     * int, adds one and formats it back, so 二、X is followed by 三、Y.
     */
    private void setNewTermBillno(){

        DynamicObjectCollection yem_contractterms = this.getModel().getEntryEntity("yem_contractterms");

        for(int i=0 ; i<yem_contractterms.size() ; i++ ){
            DynamicObject contractterms = (DynamicObject) yem_contractterms.get(i);

            DynamicObject yem_clausetype = contractterms.getDynamicObject("yem_clausetype");
            // A row without a clause type keeps whatever number it had; the next row then
            // continues from that number, or stays unchanged if it is empty.
            if(yem_clausetype != null){
                if(i == 0){//第一行
                    this.getModel().setValue("yem_termbillno",
                            "二、" + yem_clausetype.getString("yem_clausename"),i);
                }else{
                    DynamicObject contractterms1 = (DynamicObject) yem_contractterms.get(i - 1);
                    String yem_termbillno = contractterms1.getString("yem_termbillno");
                    if(StringUtils.isNotEmpty(yem_termbillno)){
                        // Only the text before the first 、 is the ordinal; the clause type name
                        // after it is discarded.
                        String termbillno = yem_termbillno.split("、")[0];

                        int num = NumberChineseUtil.chineseToNumber(termbillno) + 1;

                        String format = NumberChineseUtil.format(num, false, false);
                        this.getModel().setValue("yem_termbillno",
                                format + "、" + yem_clausetype.getString("yem_clausename") ,i);

                    }
                }
            }
        }

    }

    /*
    重写按钮事件。分录删除、上移、下移之后重新设置序号
    The click comes before the row operation bound to the item, so the renumbering waits for afterDoOperation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key){
            case "yem_moveup"://上移
            case "yem_shiftdown"://下移
            case "tb_del"://删除
                // The flag lives in the page cache, so it lasts until afterDoOperation runs for
                // the same page.
                this.getPageCache().put("yem_renumberterms", "true");

                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Removing the flag before renumbering keeps later operations, such as save, from
        // renumbering again.
        if (this.getPageCache().get("yem_renumberterms") != null) {
            this.getPageCache().remove("yem_renumberterms");
            this.setNewTermBillno();
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        /*
        单据变更时，如果处于暂存状态，重置新模板标识，并以当前条款内容作为调整前内容
         */
        String name = this.getModel().getDataEntityType().getName();
        NewVersionHelper newVersionHelper = new NewVersionHelper(name);
        // Nothing happens on an ordinary open; the reset applies only when the bill is opened as a
        // change.
        boolean isChange = newVersionHelper.isChanged();
        if (isChange) {
            // 同步合同条款
            String billstatus = (String) this.getModel().getValue("billstatus");

            // Only a bill in status A is reset: it is no longer marked as a new template, and each
            // row's before-content and its twin take the row's current content from the _tag
            // field, with yem_adjust cleared.
            if ("A".equals(billstatus)) {
                this.getModel().setValue("yem_newtemplate", false);

                DynamicObjectCollection yem_clauseimport = this.getModel().getEntryEntity("yem_contractterms");
                for(int i=0;i<yem_clauseimport.size();i++){

                    DynamicObject clauseimport = (DynamicObject) yem_clauseimport.get(i);

                    this.getModel().setValue("yem_contentbefore",clauseimport.getString("yem_clausescontent_tag"),i);
                    this.getModel().setValue("yem_contentbefore_tag",clauseimport.getString("yem_clausescontent_tag"),i);
                    this.getModel().setValue("yem_adjust",false,i);
                }
            }
        }
    }
}
