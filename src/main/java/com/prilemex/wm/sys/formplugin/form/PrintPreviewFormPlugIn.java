/*
 * Adds a print preview to a bill form. A click on "yem_printpreview" saves a status "A" bill, then
 * reads the current user's print template and language for this entity. It renders the bill to PDF
 * through the print service and shows the first generated file in an embedded preview form inside
 * the right panel of a split container. That panel is hidden whenever a bill is created, loaded or
 * copied, and splitSet reveals it only after a preview has been produced.
 */
package com.prilemex.wm.sys.formplugin.form;

import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.url.UrlService;

/**
 * 打印预览
 */
public class PrintPreviewFormPlugIn extends AbstractBillPlugIn {
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Only "yem_printpreview" is handled here; every other toolbar item gets just the base
		// handling.
		switch (itemKey) {
		case "yem_printpreview":
			clickPrintPreview();
			break;
		}
	}
	
	private void clickPrintPreview() {
		IFormView view = getView();// 单据表单View
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		String billstatus = dataEntity.getString("billstatus");
		// Bills in status "A" are saved first because printing reads the bill by its primary key.
		// A failed save shows a tip and the preview is not opened.
		if ("A".equals(billstatus)) {
			OperationResult opResult = view.invokeOperation("save", YEM.getOptionNoMsg());
			if (!opResult.isSuccess()) {
				view.showTipNotification("保存失败。" + YEM.getOpMsg(opResult));
				return;
			}
		}
		String entityId = view.getEntityId(); // 单据的实体标识
		Object pkValue = dataEntity.getPkValue();// 单据的id
		String tplId = "";
		String printLang = "";
		// The setting key is the entity id plus "_printsetting", so an entity "abc" reads
		// "abc_printsetting". A null setting or unparsable JSON leaves tplId empty.
		String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
				entityId + "_" + "printsetting");
		if (setting != null) {
			JSONObject settingJson = SerializationUtils.fromJsonString(setting, JSONObject.class);
			if (settingJson != null) {
				tplId = settingJson.getString("templateid");
				printLang = settingJson.getString("printlang");
			}
		}
		// With no template, no print task is built and the right panel keeps its current state.
		if (YEM.isEmpty(tplId)) {
			view.showTipNotification("没有设置打印模板，请在“打印”->“设置”中进行设置。");
		} else {
			// The task covers exactly one primary key, the current bill's, rendered with its saved
			// template.
			List<Object> pkIds = new ArrayList<Object>();
			pkIds.add(pkValue);
			List<PrintTask> taskList = new ArrayList<PrintTask>();
			PrintTask printTask = new PrintTask();
			printTask.setTplId(tplId);
			printTask.setPkIds(pkIds);
			printTask.setPrintType("billForm");
			printTask.setFormId(entityId);
			taskList.add(printTask);
			PrintWork printWork = new PrintWork();
			// When the saved setting has no print language, the language falls back to "zh_CN".
			printWork.setPrintLang(YEM.isEmpty(printLang) ? "zh_CN" : printLang);
			printWork.setExpType("pdf");
			printWork.setTaskList(taskList);
			PrtAttach prtAttach = BosPrintServiceHelper.doPrint(printWork);
			List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
			// The loop body ends in break, so at most the first attachment opens. With no
			// attachments no form opens, but the panel is still revealed below.
			for (PrtAttach.AttachDetail attachDetail : attachDetails) {
				String filePath = attachDetail.getFilePath();
				String previewUrl = UrlService.getAttachmentPreviewUrl(filePath);
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setStatus(OperationStatus.EDIT);
				// The preview form is placed inside the container keyed "yem_printpreview_right",
				// which is the panel that splitSet shows or hides.
				showParameter.getOpenStyle().setShowType(ShowType.InContainer);
				showParameter.getOpenStyle().setTargetKey("yem_printpreview_right");
				showParameter.setSendToClient(true);
				showParameter.setFormId("bos_printpreview");
				showParameter.setCustomParam("src", previewUrl);
				view.showForm(showParameter);
				break; //只预览第一个附件
			}
			splitSet(false);
		}
	}

	/**
	 * hide=true hides the right panel of "yem_splitprintpreview". hide=false shows that panel and
	 * un-collapses "yem_printpreview_right". If the form has no such container, nothing happens.
	 */
	private void splitSet(boolean hide) {
		SplitContainer splitc = this.getControl("yem_splitprintpreview");
		if (splitc != null) {
			if (hide) {
				splitc.hidePanel(SplitDirection.right, hide);
			} else {
				splitc.hidePanel(SplitDirection.right, hide);
				splitc.setCollapse("yem_printpreview_right", hide);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The panel starts hidden for new, loaded and copied bills, so it appears only after a
		// preview is generated.
		splitSet(true);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		splitSet(true);
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		splitSet(true);
	}

}
