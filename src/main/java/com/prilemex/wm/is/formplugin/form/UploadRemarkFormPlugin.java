/*
 * Bill form plugin that keeps the attachment panel and its attachment text fields in step, and
 * guards submit and attachment deletion. registerListener wires this class to the attachment-type
 * F7 field and the attachment panel, so beforeF7Select, afterUpload, afterRemove and
 * beforeAttachmentRemove reach it only after that registration. Upload, remove, bind, refresh and
 * completed operations all hand the same field keys to TwoOpenCommFuncUtil. The same update is
 * repeated for yem_attachmentcon_inh when the view has that control. The bind handler and the
 * non-refresh path after an operation clear the model's changed flag, so rebuilding these fields
 * alone does not leave the bill marked as edited.
 */
package com.prilemex.wm.is.formplugin.form;

import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.utils.NewVersionHelper;
import com.prilemex.wm.utils.TwoOpenCommFuncUtil;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.annotation.PluginEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class UploadRemarkFormPlugin extends AbstractBillPlugIn implements UploadListener, BeforeF7SelectListener, BeforeAttachmentRemoveListener{

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control source = (Control) e.getSource();
        String key=source.getKey();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Only the attachment-type field gets a filter; other F7 fields keep their default list.
        // The list is limited to rows whose yem_bill.number equals this bill's entity name. When
        // NewVersionHelper reports the entity as changed, the key it returns is used instead.
        if (key.equals("yem_attachmenttype")){
            String name = this.getModel().getDataEntityType().getName();
            NewVersionHelper newVersionHelper = new NewVersionHelper(name);
            if (newVersionHelper.isChanged()) {
            	name = newVersionHelper.getRequireKey();
            }
            QFilter qFilter=new QFilter("yem_bill.number","=",name);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

    }


    @Override
    @PluginEvent(enableOverride = true)
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what routes the F7, upload and before-remove events of these two
        // controls to the handlers in this class.
        BasedataEdit  attachmenttype = (BasedataEdit) getView().getControl("yem_attachmenttype");
        attachmenttype.addBeforeF7SelectListener(this);
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addBeforeRemoveListener(this);
    }



    @PluginEvent(enableOverride = true)
    public void afterUpload(UploadEvent evt) {
        // After each upload yem_attachmentcon is updated from attachmentpanel. The _inh twin is
        // touched only when the view has that control, so forms without it still run this handler.
        TwoOpenCommFuncUtil.addAttachmentContext(this,"yem_attachmentcon","attachmentpanel");
        Control control = getView().getControl("yem_attachmentcon_inh");
        if (control != null){
            TwoOpenCommFuncUtil.addAttachmentContext(this,"yem_attachmentcon_inh","attachmentpanel");
        }
    }
    
    @PluginEvent(enableOverride = true)
    public void afterRemove(UploadEvent evt) {
        // Mirrors afterUpload for removals, with the same guard on the optional _inh control.
        TwoOpenCommFuncUtil.removeAttachmentContext(this,"yem_attachmentcon","attachmentpanel");
        Control control = getView().getControl("yem_attachmentcon_inh");
        if (control != null){
            TwoOpenCommFuncUtil.removeAttachmentContext(this,"yem_attachmentcon_inh","attachmentpanel");
        }
    }

    @Override
    @PluginEvent(enableOverride = true)
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds yem_attachmentcon from the panel and yem_attachmentdetail, then fills the five
        // RPA fields from yem_attachmentdetail. The last argument is 2 only for the push-status
        // field and 1 for the other four.
        TwoOpenCommFuncUtil.attachmentForm(this,"yem_attachmentcon","yem_attachmentdetail","attachmentpanel");
        //RPA源附件其他信息字段(和前一个RPA对比)的赋值
        TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_attachmentcontents","yem_attachmentdetail","yem_rpacontrasts",1);
        TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_attachmentcontent","yem_attachmentdetail","yem_rpacontrast",1);
        //RPA模板对照(该附件是否生成模板)的赋值
        TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_templaterpa","yem_attachmentdetail","yem_templatecomparid",1);
        //RPA模板匹配状态(源附件匹配模板的状态：未匹配/未启用/正常/异常)的赋值
        TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_templatestatusrpa","yem_attachmentdetail","yem_templatestatus",1);
        //RPA推送状态(源附件是否推送给RPA)的赋值
        TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_rpasynchronizations","yem_attachmentdetail","yem_rpasend",2);
        //设置界面不允许随意保存
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Clears the changed flag so a freshly created bill counts as unedited until the user
        // changes something.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // Only the row of the first change is used, so the change set must hold at least one
        // entry.
        int rowIndex = changeSet[0].getRowIndex();
        String name = e.getProperty().getName();
        switch (name){
            case "yem_attachmenttype":
                // When an attachment type changes, the attachment text fields are updated for that
                // row. Other properties match no case and do nothing.
                TwoOpenCommFuncUtil.setAttachmentType(this,"yem_attachmentcon",rowIndex);
                Control control = getView().getControl("yem_attachmentcon_inh");
                if (control != null){
                    TwoOpenCommFuncUtil.setAttachmentType(this,"yem_attachmentcon_inh",rowIndex);
                }
        }
    }


    @Override
    @PluginEvent(enableOverride = true)
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // A refresh only re-adds panel content and the RPA fields, then returns early. It skips
        // the attachmentForm rebuild and the changed-flag reset that other operations get below.
        if ("refresh".equals(operateKey)) {
            TwoOpenCommFuncUtil.addAttachmentContext(this,"yem_attachmentcon","attachmentpanel");
            //RPA源附件其他信息字段(和前一个RPA对比)的赋值
            TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_attachmentcontents","yem_attachmentdetail","yem_rpacontrasts",1);
            TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_attachmentcontent","yem_attachmentdetail","yem_rpacontrast",1);
            //RPA模板对照(该附件是否生成模板)的赋值
            TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_templaterpa","yem_attachmentdetail","yem_templatecomparid",1);
            //RPA模板匹配状态(源附件匹配模板的状态：未匹配/未启用/正常/异常)的赋值
            TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_templatestatusrpa","yem_attachmentdetail","yem_templatestatus",1);
            //RPA推送状态(源附件是否推送给RPA)的赋值
            TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_rpasynchronizations","yem_attachmentdetail","yem_rpasend",2);
            return;
        }
        OperationResult operationResult = e.getOperationResult();
        // Operations without a result object stop here. Every other operation rebuilds the same
        // fields as afterBindData and clears the changed flag.
        if (operationResult == null) {
            return;
        }
        TwoOpenCommFuncUtil.attachmentForm(this,"yem_attachmentcon","yem_attachmentdetail","attachmentpanel");
        //RPA源附件其他信息字段(和前一个RPA对比)的赋值
        TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_attachmentcontents","yem_attachmentdetail","yem_rpacontrasts",1);
        TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_attachmentcontent","yem_attachmentdetail","yem_rpacontrast",1);
        //RPA模板对照(该附件是否生成模板)的赋值
        TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_templaterpa","yem_attachmentdetail","yem_templatecomparid",1);
        //RPA推送状态(源附件是否推送给RPA)的赋值
        TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_rpasynchronizations","yem_attachmentdetail","yem_rpasend",2);
        //RPA模板匹配状态(源附件匹配模板的状态：未匹配/未启用/正常/异常)的赋值
        TwoOpenCommFuncUtil.attachmentFormRPA(this,"yem_templatestatusrpa","yem_attachmentdetail","yem_templatestatus",1);
        //设置界面不允许随意保存
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate)e.getSource();
        String key = formOperate.getOperateKey();
        // Only the submit operation is checked; any other operation key passes through unchanged.
        switch (key){
            case "submit":
                checkAttchType(e);
                break;
            default:
                break;
        }
    }

    /**
     * 检查附件类型
     */
    public void checkAttchType(BeforeDoOperationEventArgs e){
        // Reads the JSON text held in the tag field behind yem_attachmentcon, whose keys are
        // attachment names. A null or empty value ends the check with submit allowed.
        LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl("yem_attachmentcon");
        if (largeTextEdit != null){
            String tagFieldKey = largeTextEdit.getTagFieldKey();
            Object obj = this.getView().getModel().getValue(tagFieldKey);
            String context = (String) obj;
            JSONObject json=new JSONObject();
            if (!StringUtil.isEmpty(context)){
                json = JSONObject.parseObject(context);
            }else {
                return;
            }
            Set<String> keySets = json.keySet();
            // Each key whose value is an empty string gets its own notification and cancels the
            // submit. For example, {"a.pdf":"","b.pdf":"t1"} reports a.pdf only.
            for (String key : keySets) {
                if ("".equals(json.getString(key))){
                    this.getView().showErrorNotification("请填写附件名称为【"+key+"】的附件类型!");
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 检查附件的备注
     */
    public void checkRemark(BeforeDoOperationEventArgs e) {

        // Collects the name of every panel attachment whose description is null or empty. If there
        // are any, one notification lists them comma-joined and the operation is cancelled.
        List<String> attachmentName = new ArrayList<>();

        AttachmentPanel attachmentPanel = (AttachmentPanel) getControl("attachmentpanel");

        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();

        for (Map<String, Object> map : attachmentData) {
            String description = (String) map.get("description");
            if (StringUtil.isEmpty(description)) {
                attachmentName.add(map.get("name").toString());
            }
        }

        if (attachmentName.size() > 0) {
            this.getView().showErrorNotification(String.format("请填写附件名称为%S中的备注", String.join(",", attachmentName)));
            e.setCancel(true);
        }
    }

    /**
     * 附件删除前事件------------禁止删除他人的附件
     */
    public void beforeAttachmentRemove(BeforeAttachmentRemoveEvent e) {
        //判断是否是新增状态
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Deletion is unrestricted while the form is in ADDNEW status. In any other status, the
        // current user is loaded from the cache by id so the names can be compared.
        String status = showParameter.getStatus().toString();
        if (!status.equals("ADDNEW")){
            long userId = UserServiceHelper.getCurrentUserId();
            DynamicObject bos_user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
            //获取当前要删除的附件
            Map<String, Object> map = e.getAttachemnt();
            //获取附件控件
            AttachmentPanel attachmentPanel = (AttachmentPanel) e.getSource();
            //获取要删除附件的uid
            String uid = (String) map.get("uid");
            //获取整个单据中的所有附件
            List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
            // Scans the panel for the entry with the same uid as the attachment being removed.
            // Entries with an empty uid are skipped.
            for (Map<String, Object> data : attachmentData) {
                //判断是否是当前要删除的附件(通过ID确定)
                String uidAttachment = (String) data.get("uid");
                if (!StringUtils.isEmpty(uidAttachment) && uidAttachment.equals(uid)){
                    //若是，则判断此附件创建人是否是当前操作人，不是，则提示不能删除别人上传的附件，是，则正常删除附件
                    String creator = data.get("creator").toString();
                    // The removal is cancelled with a message unless the entry's creator text
                    // contains the current user's name. This is a substring test, not equality.
                    if (!creator.contains(bos_user.getString("name"))){
                        e.setMsg("不能删除别人上传的附件!!!");
                        e.setCancel(true);
                    }
                }
            }
        }
    }
}
