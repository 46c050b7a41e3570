/*
 * Shows the change history of a source bill: a grid of every version of its change bill, plus an
 * embedded detail form. initData loads the source bill's number and every change bill whose
 * yem_masterid equals the source key, newest version first. It writes one grid row per version and
 * sets the header change count to the number of versions minus one, so three versions give 2. It
 * serializes the full versions to JSON, caches that on the page, and opens the yem_tpl_vresumebill
 * template in yem_billinfotab with keys billsJson, yem_changebill and pkid. A row click reopens
 * the template for that row's version from the cached JSON, and the refresh operation runs
 * initData again.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class VersionResumeEdit extends AbstractFormPlugin implements RowClickEventListener{
	//引用模板标识
	private static final String KEY_INFORM = "yem_tpl_vresumebill";
	
	public VersionResumeEdit() {
		super();
	}
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		initData();
	}
	
	private void initData() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		
		JSONObject customParams = new JSONObject();
		
		FormShowParameter showParameter = view.getFormShowParameter();
		JSONObject data = (JSONObject)showParameter.getCustomParam("data");
		if(data == null) {
			return;
		}
		
		String yem_requirebill = data.getString("yem_requirebill");
		String yem_changebill = data.getString("yem_changebill");
		// The incoming key is pkId; the key this class passes on is pkid.
		Long pkId = data.getLong("pkId");
		
		// The source bill is loaded only to show its billno.
		DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(pkId, yem_requirebill);
		
		model.setValue("yem_srcbillno", srcBill.getString("billno")); //来源单据号
		
		// Cleared so that a refresh rebuilds the grid instead of appending to it.
		model.deleteEntryData("yem_entryentity");
		
		//获取所有版本数据，版本号从大到小排序
		DynamicObject[] bills = BusinessDataServiceHelper.load(yem_changebill, "id,billno,yem_version,yem_changeman,yem_changedate,yem_effectdate",
				new QFilter[]{new QFilter("yem_masterid", "=", pkId)}, "yem_version desc");
		// Results come sorted by yem_version descending, so grid row 0 holds the newest version.
		for (DynamicObject bill : bills) {
			int index = model.createNewEntryRow("yem_entryentity"); //创建分录
			int yem_version = bill.getInt("yem_version");
			Object pkValue = bill.getPkValue();
			model.setValue("yem_version", yem_version, index);
			model.setValue("yem_billno", bill.get("billno"), index);
			model.setValue("yem_changeman", bill.get("yem_changeman"), index);
			model.setValue("yem_changedate", bill.get("yem_changedate"), index);
			model.setValue("yem_effectdate", bill.get("yem_effectdate"), index);
			model.setValue("yem_pkid", pkValue, index);
			// Because row 0 is the newest version, the embedded form opens on the latest version
			// by default. With no versions, pkid is never set.
			if(index == 0){
				customParams.put("pkid", pkValue);
			}
		}
		
		//把变更次数写入到单据头
		model.setValue("yem_changenumber", bills.length - 1);
		
		//获取所有单据的详情
		Object[] pkArray = new Object[bills.length];
		// Collects the ids in the same newest-first order, then loads the full bills with every
		// field rather than only the columns listed above.
		for(int i = 0; i < bills.length; ++i) {
			pkArray[i] = bills[i].get("id");
		}
		
		MainEntityType type = EntityMetadataCache.getDataEntityType(yem_changebill);
		DynamicObject[] billDetails = BusinessDataServiceHelper.load(pkArray, type);
		// One string carries every version object. The detail form reads id and yem_version from
		// each record.
		String billsJson = SerializationUtils.toJsonString(billDetails);
		
		// Cached so a row click can pass the same JSON without loading every version again.
		pageCache.put("billsJson", billsJson);
		customParams.put("billsJson", billsJson);
		customParams.put("yem_changebill", yem_changebill);
		showForm(view ,customParams);
	}
	
	private void showForm(IFormView view, JSONObject customParams) {
		FormShowParameter showForm = new FormShowParameter();
		showForm.setCustomParam("data", customParams);
		//设置页面的状态为编辑
		showForm.setStatus(OperationStatus.EDIT);
		//设置打开的方式为在父容器中打开
		showForm.getOpenStyle().setShowType(ShowType.InContainer);
		showForm.getOpenStyle().setTargetKey("yem_billinfotab");
		showForm.setFormId(KEY_INFORM);
		view.showForm(showForm);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		IFormView view = this.getView();
		// Registers this class for row clicks on the version grid.
		EntryGrid entryEditor = view.getControl("yem_entryentity");
		entryEditor.addRowClickListener(this);
	}
	
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		
		FormShowParameter showParameter = view.getFormShowParameter();
		JSONObject data = (JSONObject)showParameter.getCustomParam("data");
		if(data == null) {
			return;
		}
		
		JSONObject customParams = new JSONObject();
		// Reuses the JSON cached by the last initData. If that run returned early, nothing was
		// cached and null is passed.
		customParams.put("billsJson", pageCache.get("billsJson"));
		customParams.put("yem_changebill", data.getString("yem_changebill"));
		// The clicked row's own key, so the detail form shows that version and offers the others
		// for comparison.
		customParams.put("pkid", model.getValue("yem_pkid", evt.getRow()));
		
		showForm(view, customParams);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		
		String key = evt.getOperateKey();
		switch(key) {
		case "refresh": //刷新
			// A refresh reloads everything from the database, including the cached JSON and the
			// embedded form.
			initData();
			break;
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case "":
			break;
		}
	}
	

}
