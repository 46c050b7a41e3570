/*
 * Fills the product manager and futures manager on entry rows from the admin org chosen as the
 * row's product group. It limits the F7 lists of both fields to that org's first product manager.
 * It also writes the header contract number onto a lot record of "bos_assistantdata_detail",
 * creating and linking one for an audited bill that has none. billsName stores the entry
 * collection key in mater, and propertyChanged refreshes it before every use. afterBindData makes
 * the return cost field mandatory for business type "1102".
 */
package com.prilemex.wm.sys.formplugin.form;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * 产品组带出产品经理及期货经理，维护批次的合同编号
 */
public class ProductgroupBillFromPlugIn extends AbstractBillPlugIn implements BeforeF7SelectListener {
	/**
	 * Entry collection key used by propertyChanged; it is null until billsName runs.
	 */
	String mater;
	public void billsName() {
		String name = this.getModel().getDataEntity().getDataEntityType().getName();
		// The entry collection depends on the entity, for example "sm_salorder" uses "billentry",
		// "yem_dt_orderdemand" uses "yem_entryentity" and any other entity uses
		// "yem_materialentry".
		if("yem_dt_orderdemand".equals(name)) {
			mater = "yem_entryentity";
		}else if ("sm_salorder".equals(name) || "sm_delivernotice".equals(name)
				|| "im_saloutbill".equals(name) || "pm_purorderbill".equals(name)
				|| "im_purreceivebill".equals(name) || "im_purinbill".equals(name)) {
			mater = "billentry";
		}else {
			mater = "yem_materialentry";
		}
		System.out.println();
	}
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // IDataModel  模型数据源
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject dataEntity = model.getDataEntity(true);  // 单据实体数据包
        billsName();
        switch (key) {
        case "yem_groupcp":
            {
            	DynamicObjectCollection materialEntries = dataEntity.getDynamicObjectCollection(mater);
                // Only the first changed row is processed, so a change set covering several rows
                // updates just its first row.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                // 材料明细变更的行
                DynamicObject materialEntry = materialEntries.get(rowIndex);
                DynamicObject yem_groupcp = materialEntry.getDynamicObject("yem_groupcp");
                // Both managers are set from the first entry of the org's "yem_productmanager"
                // collection. If that collection is empty, the row keeps its current managers.
                if (yem_groupcp != null) {
            		DynamicObject abd = BusinessDataServiceHelper.loadSingle(yem_groupcp.getPkValue(),"bos_adminorg");
            		if (abd != null) {
            			DynamicObjectCollection yem_productmanager = abd.getDynamicObjectCollection("yem_productmanager");
            			if (yem_productmanager.size() > 0) {
            				materialEntry.set("yem_productmanager", yem_productmanager.get(0).get("fbasedataid"));
            				materialEntry.set("yem_futuresmanager", yem_productmanager.get(0).get("fbasedataid"));
            				
            				view.updateView("yem_productmanager", rowIndex);
            				view.updateView("yem_futuresmanager", rowIndex);
            			}
            		}
				}else {
					// Clearing the group also clears both managers on the same row.
					materialEntry.set("yem_productmanager", null);
					materialEntry.set("yem_futuresmanager", null);
					
					view.updateView("yem_productmanager", rowIndex);
                    view.updateView("yem_futuresmanager", rowIndex);
				}
            	
            	
          	  break;
            }
        case "yem_contractno":
			contractno();
			break;
        case "yem_productmanager":
        	{
            	DynamicObjectCollection materialEntries = dataEntity.getDynamicObjectCollection(mater);
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                // 材料明细变更的行
                DynamicObject materialEntry = materialEntries.get(rowIndex);
        		if (materialEntry != null) {
        			// Changing the product manager copies it into the futures manager, replacing
        			// whatever was chosen there.
        			materialEntry.set("yem_futuresmanager", materialEntry.getDynamicObject("yem_productmanager"));
        			view.updateView("yem_futuresmanager", rowIndex);
				}
        	}
			break;
        }
	}

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener is registered only for controls present on the form, so forms without
        // these fields get no filtering.
        Control yem_productmanager = (Control)this.getControl("yem_productmanager");
        if(yem_productmanager != null) {
            ((BasedataEdit)yem_productmanager).addBeforeF7SelectListener(this);
        }
        Control yem_futuresmanager = (Control)this.getControl("yem_futuresmanager");
        if(yem_futuresmanager != null) {
        	((BasedataEdit)yem_futuresmanager).addBeforeF7SelectListener(this);
        }
    }
    
    public void  contractno() {
    	//单据实体数据包
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String name = dataEntity.getDataEntityType().getName();
        DynamicObject assistantData = null;
        DynamicObject assistantdata = null;
        // The linked lot may arrive as a raw Long id, which is then loaded as
        // "bos_assistantdata_detail", or as an already loaded object.
        Object assistantDataValue = this.getModel().getValue("yem_assistantdata");
        if (assistantDataValue instanceof Long) {
        	DynamicObject loadedAssistantData = BusinessDataServiceHelper.loadSingle(assistantDataValue, "bos_assistantdata_detail");
            assistantData = loadedAssistantData;
        } else {
            DynamicObject assistantDataObj = (DynamicObject)assistantDataValue;
            assistantData = assistantDataObj;
        }
        //合同编号
        String contractno = dataEntity.getString("yem_contractno");
        // The lot group with number "Lotnumber" is assigned only to newly created lot records.
        QFilter[] assqfilter = new QFilter[] {new QFilter("number", "=", "Lotnumber")};
        //批次属性组
        DynamicObject assistantdataGroup = BusinessDataServiceHelper.loadSingle("bos_assistantdatagroup", "id", assqfilter);
        if(assistantData != null) {
        	String number = assistantData.getString("number");//批次编号
            List<QFilter> qfter = new ArrayList<QFilter>();
            // The existing lot is reloaded by its number, so the saved record is the one matching
            // that number.
            qfter.add(new QFilter("number", "=", number));
            //修改批次信息
        	assistantdata = BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail", qfter.toArray(new QFilter[qfter.size()]));
        	// An empty contract number leaves the lot's contract field unchanged, though the
        	// record is still passed to save.
        	if(assistantdata != null && !"".equals(contractno)) {
        		assistantdata.set("yem_contractno", contractno);
        	}
        	SaveServiceHelper.save(new DynamicObject[] {assistantdata});
        }else {
        	//当前单据是否已经审核
			if("C".equals(dataEntity.getString("billstatus"))) {
				assistantdata = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
				// When the bill has no contract number, nothing is saved and only the lot field on
				// the view is refreshed.
				if(StringUtils.isNotEmpty(dataEntity.getString("yem_contractno"))) {
					assistantdata.set("yem_contract",dataEntity.getString("billno"));//合同号
					assistantdata.set("yem_batchtype",YEM.getBatchType(name));//批次类型
					assistantdata.set("yem_billid",dataEntity.getLong("id"));//单据id
					assistantdata.set("yem_contractno",dataEntity.getString("yem_contractno"));//合同编号
					assistantdata.set("group", assistantdataGroup);//批次属性组Lotnumber
					assistantdata.set("name",dataEntity.getString("billno"));//单据
					assistantdata.set("createorg",(DynamicObject) dataEntity.getDynamicObject("org"));//创建组织
					assistantdata.set("enable", "1");
					assistantdata.set("status", "C");//数据状态：已审核
					assistantdata.set("ctrlstrategy", "5");
					// Saving through the "save" operation returns a result, so a failure shows its
					// message and the bill is not linked.
					OperationResult saveResult = OperateServiceHelper.execOperate("save", "bos_assistantdata_detail", new DynamicObject[] {assistantdata}, OperateOption.create());
					if (saveResult == null || !saveResult.isSuccess()) {
						this.getView().showErrorNotification(saveResult == null ? "" : saveResult.getMessage());
						return;
					}
					// The new lot id is written back to the bill, and the bill is saved directly
					// so the link persists.
					dataEntity.set("yem_assistantdata", assistantdata.getPkValue());
					SaveServiceHelper.save(new DynamicObject[] {dataEntity});
				}
				this.getView().updateView("yem_assistantdata");
			}
        }
    }
    @Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();  // 字段标识
        this.getView();
        int row = evt.getRow();  // 选中的行号

        switch (fieldKey) {
        case "yem_productmanager":
        case "yem_futuresmanager":
        	//营销组名称
        	DynamicObject yem_groupcp = (DynamicObject) this.getModel().getValue("yem_groupcp", row);
        	List<Long> adminorgid = new ArrayList<Long>();
        	// With no group on the row no filter is added. With a group whose org lists no product
        	// manager, the id list stays empty.
        	if( yem_groupcp != null) {
        		DynamicObject abd = BusinessDataServiceHelper.loadSingle(yem_groupcp.getPkValue(),"bos_adminorg");
        		if (abd != null) {
        			DynamicObjectCollection yem_productmanager = abd.getDynamicObjectCollection("yem_productmanager");
        			if (yem_productmanager.size() > 0) {
        				// The filter allows only the id of the org's first product manager.
        				adminorgid.add((Long)yem_productmanager.get(0).getDynamicObject("fbasedataid").getPkValue());
        			}
        		}
        		evt.addCustomQFilter(new QFilter("id", "in", adminorgid));
        	}
            break;
        }
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject singleData = this.getModel().getDataEntity(true);// 获取实体数据包
		// Entities without a biztype property skip this check entirely.
		if (!singleData.containsProperty("biztype")) {
			return;
		}
		Object value = this.getModel().getValue("biztype");
		if (value == null) {
			return;
		}
		if (value instanceof DynamicObject) {
			DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");//业务类型
			if (null != biztype) {
				String bizTypeNo = biztype.getString("number");// 业务类型编码
				// Only business type number "1102" makes "yem_costofthereturn" required on both
				// the control and its property; other types leave it as configured.
				if ("1102".equals(bizTypeNo)) {
					ComboEdit yem_costofthereturn = (ComboEdit) this.getView().getControl("yem_costofthereturn");//表单上必填
					yem_costofthereturn.setMustInput(true);
					ComboProp yem_costofthereturn1 = (ComboProp) yem_costofthereturn.getProperty();//在表单上必填的同时，单据头必填
					yem_costofthereturn1.setMustInput(true);
				}
			}
		}
	}
}
