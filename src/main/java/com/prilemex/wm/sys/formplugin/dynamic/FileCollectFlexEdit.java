/*
 * On new data, this form loads the enabled child templates of the template given in custom param
 * "fid", sorted by yem_seq, and mounts one yem_tpl_filecollectpanel page for each into its own
 * runtime flex panel inside yem_dataflex. Its yem_entryentity rows hold an entity key and a record
 * id per source record. The download button groups those rows by entity key and gathers the
 * attachment-panel files of those records. It zips them, records the attempt in
 * yem_tpl_fcdownloadlog and opens the zip. The history button opens the list of those log records.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.prilemex.wm.utils.YEM;
import com.prilemex.wm.utils.ZipUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

public class FileCollectFlexEdit extends AbstractFormPlugin {

    private static final String KEY_ENTRYENTITY = "yem_entryentity";
    private static final String KEY_DATAFLEX = "yem_dataflex";
    private static final String KEY_DATACHILD = "yem_tpl_filecollectpanel";
    /**
     * Entity that both the zip attachment and the download-log records belong to, and that the
     * history list shows.
     */
    private static final String KEY_DOWNLOADLOG = "yem_tpl_fcdownloadlog";

    ///////////////////////////////////////////////////////////////////////////
    // 主平台框架
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases in click; a button that is not registered here never
        // reaches it.
        addClickListeners("yem_downloadbt", "yem_historybt");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        switch (ctrl.getKey()) {
            case "yem_downloadbt": {
                clickDownload();
                break;
            }
            case "yem_historybt": {
                clickHistory();
                break;
            }
            default:
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 自定义动作
    ///////////////////////////////////////////////////////////////////////////

    private void clickHistory() {
        IFormView view = this.getView();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(KEY_DOWNLOADLOG);  // 数据对象
        // Shows the log entity through the generic list template, read-only, in a new main tab.
        showParameter.setFormId("bos_listf7");  // 动态列表基础模板
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 新标签打开
        view.showForm(showParameter);
    }

    private void clickDownload() {
        IFormView view = this.getView();
        FormShowParameter showForm = view.getFormShowParameter();
        Map<String, Object> customParam = showForm.getCustomParams();
        // 1.收集全部表格中的附件ID
        List<Map<String, Object>> attachmentDatas = new ArrayList<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(KEY_ENTRYENTITY);
        // Grouping lets each entity type be queried once with all of its record ids, e.g. three
        // rows with key X and one with key Y give two getAttachments calls. Rows with an empty key
        // are skipped below.
        Map<String, List<DynamicObject>> collect = entryEntity.stream().collect(Collectors.groupingBy(x -> x.getString("yem_entitykey")));
        for (String yem_entitykey : collect.keySet()) {
            if (YEM.isEmpty(yem_entitykey)) {
                continue;
            }
            List<DynamicObject> rows = collect.get(yem_entitykey);
            Object[] pkids = new Object[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                pkids[i] = rows.get(i).get("yem_pkid");
            }
            // The result is keyed per record; only the lists are kept, flattened into one list, so
            // the zip holds every file whatever record owns it.
            Map<String, List<Map<String, Object>>> attachments = AttachmentServiceHelper.getAttachments(yem_entitykey, pkids, "attachmentpanel", true);
            for (List<Map<String, Object>> list : attachments.values()) {
                attachmentDatas.addAll(list);
            }
        }
        // With no attachments nothing is zipped or logged; only a tip is shown.
        if (attachmentDatas.size() > 0) {
            String success = "success";
            String tag = "";
            DynamicObject dlog = BusinessDataServiceHelper.newDynamicObject(KEY_DOWNLOADLOG);
            // The id is generated before zipping so the zip file can be bound to this log record
            // through String.valueOf(pkId) before the record is saved.
            long pkId = ORM.create().genLongId(KEY_DOWNLOADLOG);
            String url = "";
            try {
                ZipUtil zipUtil = new ZipUtil(KEY_DOWNLOADLOG);
                // The zip is named after custom param nodeId, e.g. "N1" gives "N1.zip"; a missing
                // nodeId gives "null.zip".
                String fileName = String.format("%s.zip", customParam.get("nodeId"));
                DynamicObject attInfo = zipUtil.zipFilesByAttachmentInfo("tpl", KEY_DOWNLOADLOG, String.valueOf(pkId), "attachmentpanel", fileName, attachmentDatas);
                url = attInfo.getString("FFileId");
            } catch (IOException e) {
                e.printStackTrace();
                success = "fail";
                tag = YEM.exceptionToStr(e);
            }
            // The log is saved on both success and failure, so failed packing attempts also appear
            // in the history list.
            dlog.set("id", pkId);
            dlog.set("org", YEM.getCurrentOrgId());
            dlog.set("creator", YEM.getCurrentUserId());
            dlog.set("createtime", new Date());
            dlog.set("yem_url", url);
            dlog.set("billno", customParam.get("nodeId"));
            dlog.set("yem_temp", customParam.get("fid"));
            // 记录日志
            dlog.set("yem_largetextfield", success);
            dlog.set("yem_largetextfield_tag", tag);
            SaveServiceHelper.save(new DynamicObject[]{dlog});
            // 3.保存日志后打开压缩包
            if ("success".equals(success)) {
                view.openUrl(UrlService.getAttachmentFullUrl(url));
            } else {
                view.showErrorNotification("附件打包失败。");
            }
        } else {
            view.showTipNotification("无可下载附件。");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 事件帧
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        FormShowParameter showForm = view.getFormShowParameter();
        Map<String, Object> customParam = showForm.getCustomParams();
        Object fid = customParam.get("fid");
        // Without fid no child pages are mounted and the container stays empty.
        if (fid != null) {
            QFilter qFilter = new QFilter("parent", "=", fid);
            qFilter.and(new QFilter("enable", "=", "1"));
            DynamicObject[] lv2s = BusinessDataServiceHelper.load("yem_cm_bizfiletemplate",
                    "id,name,parent", qFilter.toArray(), "yem_seq");
            // 在灵活容器中为每个下级模板挂载子页面
            Container dataflex = (Container) view.getControl(KEY_DATAFLEX);
            // A 1-based position passed to each child page, in yem_seq order.
            int index = 1;
            for (DynamicObject lv2 : lv2s) {
                // The key is unique per child template, e.g. id 1001 gives "flex1001". It is also
                // the target key below, so the child page renders inside this panel.
                String flexKey = "flex" + lv2.getPkValue().toString();
                // 创建Flex灵活容器
                FlexPanelAp flex = new FlexPanelAp();
                flex.setKey(flexKey);
                // Grow and shrink of 0 keep each panel at its own size rather than stretching or
                // squeezing to fill the container.
                flex.setGrow(0);
                flex.setShrink(0);
                // The panel must be added before showForm targets its key.
                dataflex.addControls(Arrays.asList(flex.createControl()));
                // 创建容器的子项
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(flexKey);
                showParameter.setFormId(KEY_DATACHILD);
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("index", index);
                customParams.put("fid", lv2.getPkValue());
                customParams.put("title", lv2.getString("name"));
                // nodeId and uuid are passed down unchanged, so child pages share this page's node
                // and session identity.
                customParams.put("nodeId", customParam.get("nodeId"));
                customParams.put("uuid", customParam.get("uuid"));
                showParameter.setCustomParams(customParams);
                view.showForm(showParameter);
                index++;
            }
        }


    }


}
