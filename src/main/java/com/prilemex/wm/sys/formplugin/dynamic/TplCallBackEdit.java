/*
 * Popup plugin that mirrors the fields it shares by name with its parent form: on creation it
 * copies the parent's values in, and on the btnok click it writes its own values back to the
 * parent and closes.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Title: TplCallBackEdit
 * @Description: 引入单据分录 弹窗插件 ：读取源页面参数
 */
public class TplCallBackEdit extends AbstractFormPlugin {

	/**
	 * Copies each parent value whose property name also exists in this form; base-data values are
	 * copied as their primary key.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		IFormView view = this.getView();
		
		IFormView parentView = view.getParentView();
		IDataModel parentModel = parentView.getModel();
		IDataModel model = this.getModel();
		
		DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
		for (IDataEntityProperty property : properties) {
			String propName = property.getName();
			if(parentModel.getProperty(propName)!=null) {
				Object propValue = parentModel.getValue(propName);
				if(propValue instanceof DynamicObject) {
					DynamicObject obj = (DynamicObject)propValue;
					model.setValue(propName, obj.getPkValue());
				}else {
					model.setValue(propName, propValue);
				}
			}
		}
		
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnok":
			btnOk();
			break;

		default:
			break;
		}
	}

	/**
	 * Reverse of afterCreateNewData: writes this form's values into the parent for every shared
	 * property name, then calls sendFormAction with the parent view so the changes reach its page
	 * before the popup closes.
	 */
	private void btnOk() {
		IFormView view = this.getView();
		
		IDataModel model = this.getModel();
		IFormView parentView = view.getParentView();
		IDataModel parentModel = parentView.getModel();
		
		DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
		for (IDataEntityProperty property : properties) {
			String propName = property.getName();
			if(parentModel.getProperty(propName)!=null) {
				Object propValue = model.getValue(propName);
				if(propValue instanceof DynamicObject) {
					DynamicObject obj = (DynamicObject)propValue;
					parentModel.setValue(propName, obj.getPkValue());
				}else {
					parentModel.setValue(propName, propValue);
				}
			}
		}
		view.sendFormAction(parentView);
		view.close();
	}

}
