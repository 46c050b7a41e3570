/*
 * After binding, clears the changed flag for forms not opened as new; for a new form with an empty
 * yem_billkey, it fills in the entity name and clears the flag, so that default alone doesn't
 * count as an edit.
 */
package com.prilemex.wm.sys.formplugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.mvc.bill.BillView;

public class Tpl1BillPlugIn extends AbstractBillPlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String status = ((BillView) e.getSource()).getFormShowParameter().getStatus().name();
		if (!"ADDNEW".equals(status)) {
			this.getModel().setDataChanged(false);
		} else {
			String yem_billkey = (String) this.getModel().getValue("yem_billkey");
			if (yem_billkey.isEmpty()) {
				this.getModel().setValue("yem_billkey", this.getModel().getDataEntityType().getName());
				this.getModel().setDataChanged(false);

			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

}
