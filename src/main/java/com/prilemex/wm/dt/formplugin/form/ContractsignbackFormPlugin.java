/*
 * Handles personal contract sign-back and contract-number backfill on a bill. beforeDoOperation
 * intercepts two operation keys and opens a modal form for each with its own callback id.
 * closedCallBack routes the returned data by that id. For sign-back, putAttachmentData copies each
 * returned temp file into the attachment file service, attaches it to the bill, and adds one
 * detail row per described document. For backfill, it writes the returned contract number and
 * saves. After either path, and after any other modal that closes, the sign state is updated and
 * the bill is saved.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.prilemex.wm.utils.AttachmentTypeUtils;
import com.prilemex.wm.utils.TwoOpenCommFuncUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.ksql.util.StringUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;

/**
 * @ClassName: ContractsignbackFormPlugin
 * @Description: 个人合同回签
 */
public class ContractsignbackFormPlugin extends AbstractBillPlugIn implements UploadListener {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e){
        super.beforeDoOperation(e);
        String operateKey = ((FormOperate) e.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        IFormView view = this.getView();

        /**
         * 当点击回签操作
         */
        if ("donothingss".equals(operateKey)) {
            // 判断单据状态是否为已审核
            String billstatus = dataEntity.getString("billstatus");
            // Sign-back opens only when billstatus equals "C"; any other status shows an error and
            // no form, so no callback follows.
            if ("C".equals(billstatus)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("yem_is_attachmentbank");
                // The action id given here must match the one tested in closedCallBack, or the
                // returned attachments are never processed.
                parameter.setCloseCallBack(new CloseCallBack(this, "tpv_es_contractresign"));
                view.showForm(parameter);
            } else {
                this.getView().showErrorNotification("当前合同还未审核，不允许回签！");
            }
        }
        // Tested separately from the sign-back branch, so each key opens its own form.
        if ("backfillcontract".equals(operateKey)){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("yem_tpl_excontract");

            //将合同原编号传递给回填窗口,用以窗口回填合同编号
            HashMap<String, Object> map = new HashMap<>();
            // The current contract number goes to the backfill form as a custom parameter.
            map.put("yem_contractno",this.getModel().getValue("yem_contractno"));
            parameter.setCustomParams(map);
            parameter.setCloseCallBack(new CloseCallBack(this, "excontract"));
            view.showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // This branch casts returnData to a map unchecked; a null return from a cancelled dialog
        // goes through and is skipped inside putAttachmentData.
        if ("tpv_es_contractresign".equals(actionId)) {//回签会传Map
            this.putAttachmentData((Map<String,Object>)returnData,this.getModel(),this.getView());
        }
        // The null check skips a cancelled backfill dialog; any non-null return is cast to String.
        if (StringUtil.equals("excontract",actionId)&&null!=returnData){//回填会传String
            String returnDataStr = (String) returnData;
            this.getModel().setValue("yem_contractno",returnDataStr);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        }

        /**
         * 回签完成合同界面所做的操作（处理完不刷新页面）
         */
        //将合同签署状态更改为已回签,更新下载合同按钮数据
        IFormView view = this.getView();
        // This step runs for every closed callback whatever the action id or return data, so even
        // a cancelled dialog updates the sign state and saves.
        String entityId = this.getView().getEntityId();
        AttachmentTypeUtils attachmentTypeUtils = new AttachmentTypeUtils();
        attachmentTypeUtils.SignStateUpdate(entityId, view);
        //保存
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
    }

    /**
     * attachInfor is expected to hold "attach", a list of file maps with url and name, and "list",
     * a list of maps with attname and atttype. The file list goes to the attachment panel; each
     * list entry becomes a row in yem_attachmentdetail. Both use the bill's primary key, so the
     * bill must already exist in storage.
     */
    public void putAttachmentData(Map<String,Object> attachInfor, IDataModel modal, IFormView view) {
        /**
         * 将回签窗口的附件传递到当前单据附件面板，并将附件信息存在单据的附件面板中
         */

        // 获取当前单据标识
        String entityId = view.getEntityId();
        // The refresh runs before the data entity is read below, so later changes apply to the
        // refreshed bill.
        view.invokeOperation("refresh");
        if (attachInfor != null) {
            List<Map<String, Object>> retData = (List) attachInfor.get("attach");
            // 获取当前单据数据包
            DynamicObject dataEntity = modal.getDataEntity();
            if ((retData != null) && !retData.isEmpty()) {
                // Each map is changed in place: its temp url is replaced by the stored file path,
                // and creator and a modify time in epoch milliseconds are added before the whole
                // list is uploaded.
                for (Map<String, Object> map : retData) {
                    String url = (String) map.get("url");
                    String name = (String) map.get("name");
                    url = uploadTempfile(url, name);
                    map.put("url", url);
                    map.put("creator", UserServiceHelper.getCurrentUserId());
                    map.put("modifytime", new Date().getTime());
                }
                AttachmentServiceHelper.upload(entityId, dataEntity.getPkValue(), "attachmentpanel", retData);
            }

            /**
             * 保存附件表需要重新创建单据体附件（即文档附件数据，也在附件面板里面）
             */
            List<Map<String, String>> list = (List) attachInfor.get("list");
            // Each entry adds one new detail row; createNewEntryRow returns that row's index,
            // which the setters and the type helper then target.
            for (Map<String, String> retDatum : list) {
                String yem_attachmentname = retDatum.get("attname");
                String yemAttachmenttype = retDatum.get("atttype");
                int newEntryRow = this.getView().getModel().createNewEntryRow("yem_attachmentdetail");
                this.getView().getModel().setValue("yem_attachmentname", yem_attachmentname, newEntryRow);
                this.getView().getModel().setValue("yem_attachmenttype", yemAttachmenttype, newEntryRow);
                //调用文档类型设置
                TwoOpenCommFuncUtil.setAttachmentType(this, "yem_attachmentcon",newEntryRow);
            }
            // Saving after the detail rows are added stores them with the attachments; the second
            // refresh then shows what was saved.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            view.invokeOperation("refresh");
        }
    }

    /**
     * Copies a file from the temp-file cache, keyed by url, into the attachment file service, and
     * returns the path that the service reports. The stored path is built from tenant id, account
     * id, a 32-character hex UUID (36 characters with its 4 hyphens removed) and the original
     * name, so repeat uploads of the same name get distinct paths. An IOException from reading or
     * closing the stream is rethrown as UncheckedIOException.
     */
    public static String uploadTempfile(String url, String name) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Try-with-resources closes the cache stream after the upload returns or fails.
        try (InputStream in = cache.getInputStream(url)) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            RequestContext requestContext = RequestContext.get();
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), uuid, name);
            FileItem fileItem = new FileItem(name, pathParam, in);
            return service.upload(fileItem);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
