/*
 * Shows one version of a changed bill inside this form and lets the user pick another version to
 * compare it with. afterCreateNewData reads three things from the data parameter: a JSON array of
 * all version records (billsJson), the bill form id, and the key of the version to show. It fills
 * the yem_vnum combo with every other version number and opens the shown version read-only in the
 * yem_billinfo container. Clicking yem_highlight finds the id of the chosen version in the same
 * array and reopens the same bill, passing that id under the HighLight parameter. Both paths open
 * the bill through showBill.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;

public class VersionResumeBillInfoEdit extends AbstractFormPlugin {
	/**
	 * Custom parameter key under which the id of the version to compare against is passed to the
	 * opened bill.
	 */
	public static final String HighLight = "VersionResume_HighLight";
	public static final String HighLightColor = "#e5e5e5";

	public VersionResumeBillInfoEdit() {
		super();
	}
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);

		IFormView view = this.getView();
		FormShowParameter showParameter = view.getFormShowParameter();
		JSONObject data = (JSONObject)showParameter.getCustomParam("data");
		
		if(data == null) {
			return;
		}
		
		String billsJson = data.getString("billsJson");
		String yem_changebill = data.getString("yem_changebill");
		Long pkid = data.getLong("pkid");
		
		List<Integer> versions = new ArrayList<>();
		JSONArray billsArray = JSONArray.parseArray(billsJson);
		for(int i = 0; i < billsArray.size(); ++i) {
			JSONObject bill = billsArray.getJSONObject(i);
			// Leaves out the version being shown, so only other versions can be picked. The check
			// compares long values rather than Long objects, so equal large ids still match.
			if(pkid.longValue() != bill.getLong("id").longValue()) {
				versions.add(bill.getInteger("yem_version"));
			}
		}
		// The list is sorted ascending and then read backwards below, so the newest version is
		// listed first. For example, records for versions 1, 2 and 3 with version 3 shown give
		// items 2, 1.
		Collections.sort(versions);
		
		//给版本号选择控件插入item
        List<ComboItem> entryItems = new ArrayList<>();
        // Tags each caption with the current UI language so the plain number shows in that locale.
        String currLCId = Lang.get().toString();
        for (int i = versions.size() - 1; i >= 0; i--) {
            ComboItem comboItem = new ComboItem();
            // Value and caption are both the version number as text, which the click handler
            // compares against each record's yem_version string.
            comboItem.setValue("" + versions.get(i));
            comboItem.setCaption(new LocaleString(currLCId, "" + versions.get(i)));
            entryItems.add(comboItem);
        }
        
        ComboEdit entryEditor = this.getView().getControl("yem_vnum");
        entryEditor.setComboItems(entryItems);
        
        // An empty parameter map means no comparison, so the bill opens plain.
        showBill(view, yem_changebill, pkid, new HashMap<String, Object>());
	}
	
	/**
	 * Opens the given bill read-only inside the yem_billinfo container of this form. The first
	 * display and the compare click differ only in the custom parameters they pass.
	 */
	private void showBill(IFormView view, String yem_changebill, Object pkId, Map<String, Object> customParams) {
		// 这里直接打开单据，使用billShowParamter
		BillShowParameter showBill = new BillShowParameter();
		//设置单据的状态为查看
		showBill.setCustomParams(customParams);
		showBill.setStatus(OperationStatus.VIEW);
		//设置打开的方式为在父容器中打开
		showBill.getOpenStyle().setShowType(ShowType.InContainer);
		showBill.getOpenStyle().setTargetKey("yem_billinfo");
		showBill.setFormId(yem_changebill);// 单据标识
		showBill.setPkId(pkId);// 主键
		view.showForm(showBill);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//注册事件
		this.addClickListeners(new String[] { "yem_highlight" });
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case "yem_highlight":
			IFormView view = this.getView();
			IDataModel model = this.getModel();
			FormShowParameter showParameter = view.getFormShowParameter();
			
			String yem_vnum = (String) model.getValue("yem_vnum");
			// Without a chosen version there is nothing to compare, so only a tip is shown.
			if(yem_vnum == null || yem_vnum.isEmpty()) {
				view.showTipNotification("请选择要比较的版本。");
				return;
			}
			
			JSONObject data = (JSONObject)showParameter.getCustomParam("data");
			if(data == null) {
				return;
			}
			
			String billsJson = data.getString("billsJson");
			String yem_changebill = data.getString("yem_changebill");
			Long pkid = data.getLong("pkid");
			
			//找到版本号对应的版本
			Map<String, Object> customParams = new HashMap<>();
			JSONArray billsArray = JSONArray.parseArray(billsJson);
			// Matches on the version number as a string. If several records share it, the last one
			// wins because put overwrites. If none matches, the bill reopens with no highlight.
			for(int i = 0; i < billsArray.size(); ++i) {
				JSONObject bill = billsArray.getJSONObject(i);
				String yem_version = bill.getString("yem_version");
				if(yem_version.equals(yem_vnum)) {
					customParams.put(HighLight, bill.get("id"));
				}
			}
			
			// Reopens the same version pkid, not the chosen one; the chosen version travels only
			// as the HighLight id.
			showBill(view, yem_changebill, pkid, customParams);
			
			break;
		}
	}
	

}
