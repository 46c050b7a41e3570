/*
 * Shows or hides a bill list's version-control buttons according to the version template that
 * NewVersionHelper finds for the list's bill form. The "newversion" and "versionhistory"
 * operations are passed on to the static handlers in AbstractVersionBillPlugIn together with the
 * current view.
 */
package com.prilemex.wm.sys.formplugin.list;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.sys.formplugin.form.AbstractVersionBillPlugIn;
import com.prilemex.wm.sys.utils.NewVersionHelper;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 版本控制插件BasePlugin
 */
public class AbstractVersionListPlugin extends AbstractListPlugin {

	/**
	 * Version history and version controls, hidden only when the form has no template.
	 */
	private final static String[] VCTRLS ={"yem_versionhistory","yem_version"};
	/**
	 * The control that generates a new version.
	 */
	private final static String[] S = {"yem_newversion"};
	/**
	 * The effective control, hidden on the order (requirement bill) list.
	 */
	private final static String[] V = {"yem_effective"};
	/**
	 * Standard new, print, push and track items, hidden on the change-bill list.
	 */
	private final static String[] UNV = {"tblnew","tblprint","tblpush","tbltrack","yem_push","yem_bizaction","yem_track"};

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		initNewVersionSetting();
	}

	private void initNewVersionSetting() {
		IFormView view = this.getView();
		FormShowParameter fsp = view.getFormShowParameter();
		// The show parameter is serialized and parsed as JSON to read its BillFormId, which is the
		// bill form number the template is looked up by.
		JSONObject formId = JSON.parseObject(fsp.toString());
		String entityNumber = formId.getString("BillFormId");
		// 主数据源
		DynamicObject tplObj = NewVersionHelper.queryTemplate(entityNumber);
		// yem_effectchange starts hidden. It becomes visible again only on the change-bill list
		// when the template's effect option is not "audit".
		view.setVisible(false, new String[]{"yem_effectchange"});
		if(tplObj !=null){
			String yem_requirebill = tplObj.getString("yem_requirebill.number");
			String yem_changebill = tplObj.getString("yem_changebill.number");
			// The form number is compared with the template's requirement bill and change bill
			// numbers. A form that matches neither keeps all controls except yem_effectchange.
			if (entityNumber.equals(yem_requirebill)) {
				/*订单版本列表需要隐藏不需要控件，走下面一段设置 if else*/
				view.setVisible(false, V);
			} else if (entityNumber.equals(yem_changebill)) {
				/*变更单隐藏不需要的控件*/
				view.setVisible(false, S);
				view.setVisible(false, UNV);
				String effectOption = tplObj.getString("yem_effectoption");
				if(!"audit".equals(effectOption)) {
					view.setVisible(true, new String[]{"yem_effectchange"});
				}
			}
		}else {
			/*没有版本控制 隐藏所有生成版本控件*/
			view.setVisible(false, S);
			view.setVisible(false, V);
			view.setVisible(false, VCTRLS);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		IFormView view = this.getView();
		String operateKey = args.getOperateKey();

		switch (operateKey) {
			case "newversion":  // 生成新版本按钮事件
				AbstractVersionBillPlugIn.viewNewVersion(args,view);
				break;
			case "versionhistory": // 版本记录按钮行为
				AbstractVersionBillPlugIn.viewVersionHistory(args,view);
				break;
			default:
				break;
		}
	}

}
