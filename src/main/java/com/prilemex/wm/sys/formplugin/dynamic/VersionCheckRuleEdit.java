/*
 * Edits one check rule for an entity: a description, a prompt flag, a message and a filter
 * condition built in a filter grid. beforeBindData points the grid at the entity passed as
 * entityNumber. afterCreateNewData fills the plain fields from the saved rule, and afterBindData
 * restores the saved filter into the grid. After the ok operation, afterDoOK packs the fields and
 * the grid's condition into one JSON object, returns it to the parent and closes. The saved rule
 * arrives as the string yem_checkjson inside the data parameter, and it uses the same keys as the
 * object returned.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class VersionCheckRuleEdit extends AbstractFormPlugin {

	public VersionCheckRuleEdit() {
		super();
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String entityNumber = (String) showParameter.getCustomParam("entityNumber");
		
		FilterGrid filterGrid = (FilterGrid)getView().getControl("yem_filtergridap");//获取FilterGrid对象
		// The grid is given its entity here, before data binding, so it can offer that entity's
		// fields and is ready when afterBindData sets a condition.
		filterGrid.setEntityNumber(entityNumber);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		
		IFormView view = this.getView();
		FormShowParameter showParameter = view.getFormShowParameter();
		JSONObject data = (JSONObject)showParameter.getCustomParam("data");
		if(data != null) {
			// The rule is nested as a JSON string, so it is parsed a second time. An empty string
			// means there is no saved rule and nothing is restored.
			String yem_checkjson = data.getString("yem_checkjson");
			if(!yem_checkjson.isEmpty()) {
				JSONObject parseObject = JSON.parseObject(yem_checkjson);
				String yem_filtergridap = parseObject.getString("yem_filtergridap");
				if(!yem_filtergridap.isEmpty()) {
					// The filter was stored with the platform's own serialization of
					// FilterCondition in afterDoOK, so it is read back with the matching
					// SerializationUtils call, not with fastjson.
					FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(yem_filtergridap, FilterCondition.class);
					if (filterCondition != null) {
						//set the filterGrid
						FilterGrid filterGrid = (FilterGrid)view.getControl("yem_filtergridap");//获取FilterGrid对象
						filterGrid.SetValue(filterCondition);
					}
				}
			}
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		
		FormShowParameter showParameter = view.getFormShowParameter();
		JSONObject data = (JSONObject)showParameter.getCustomParam("data");
		if(data != null) {
			// Reads the same rule JSON as afterBindData, but only restores the three plain fields.
			// The filter is left to afterBindData.
			String yem_checkjson = data.getString("yem_checkjson");
			if(!yem_checkjson.isEmpty()) {
				JSONObject parseObject = JSON.parseObject(yem_checkjson);
				//设置描述
				model.setValue("yem_desc", parseObject.getString("yem_desc"));
				//设置是否提示
				model.setValue("yem_truethrow", parseObject.getBoolean("yem_truethrow"));
				//设置提示内容
				model.setValue("yem_message", parseObject.getString("yem_message"));
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String operateKey = e.getOperateKey();
		// Only the ok operation is handled; other operation keys do nothing here.
		switch (operateKey) {
		case "ok":
			afterDoOK();
			break;
		}
	}

	private void afterDoOK() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		
		FilterGrid filterGrid = (FilterGrid)view.getControl("yem_filtergridap");//获取FilterGrid对象
        
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition(); //获取过滤条件组装的json结构数据
        // Defaults to an empty string when the grid has no condition, so the key is always
        // present. afterBindData skips restoring when it finds this empty string.
        String yem_filtergridap = "";
        if(filterCondition != null) {
        	String tempFilter = SerializationUtils.toJsonString(filterCondition);
        	yem_filtergridap = tempFilter;
        }

		// These keys match those read back from yem_checkjson, so the parent can keep this object
		// as that JSON and reopen the form with it.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("yem_desc", model.getValue("yem_desc"));
		jsonObj.put("yem_truethrow", model.getValue("yem_truethrow"));
		jsonObj.put("yem_message", model.getValue("yem_message"));
		jsonObj.put("yem_filtergridap", yem_filtergridap);
		view.returnDataToParent(jsonObj); 				//返回数据给父页面
		view.close();
	}
	

}
