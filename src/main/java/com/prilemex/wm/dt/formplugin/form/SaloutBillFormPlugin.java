/*
 * Keeps the warehouse on each sales outbound entry in step with the header warehouse, and writes
 * to related bills after some operations. When the header yem_warehouse changes, every billentry
 * row gets its id. New billentry rows get that id, or 0 when the header is empty. After a
 * successful audit of a bill whose core source is a sales order, the outbound entries are pushed
 * into yem_is_salesrecovery bills, which are then repriced and saved. After a successful allpurin
 * or allpurinback, the yem_warehousing flag is set or cleared on this bill, its source delivery
 * notice and that notice's source sales order, saving each in turn.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.alibaba.druid.util.StringUtils;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SaloutBillFormPlugin extends AbstractBillPlugIn {
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		//用于数据变更的类
		ChangeData changeData =e.getChangeSet()[0];
		changeData.getRowIndex();
		IFormView iFormView=this.getView();
		//数据模型
		IDataModel iDataModel= iFormView.getModel();
		String name=e.getProperty().getName();
		// Only yem_warehouse is handled here, so the setValue calls on the entry field "warehouse"
		// below fall through the switch with no action.
		switch (name) {
			case "yem_warehouse":
				DynamicObject yem_warehouse = (DynamicObject) iDataModel.getValue("yem_warehouse");
				// A cleared header warehouse leaves the entry rows as they are, whereas
				// afterAddRow writes 0 in that case.
				if(null!=yem_warehouse){
					long  idWarehouse= yem_warehouse.getLong("id");
					DynamicObjectCollection billentry = iDataModel.getEntryEntity("billentry");
					for ( int i=0;i<billentry.size();i++  ){
						//将表头仓库带到每一行分录
						iDataModel.setValue("warehouse",idWarehouse,i);
					}
				}
				break;
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String name=e.getEntryProp().getName();
		IDataModel iDataModel=getModel();
		
		// Stays 0 when the header has no warehouse, so new rows get 0 rather than keeping their
		// own value.
		Long idWarehouse=0L;
		switch (name) {
			case "billentry":
				 DynamicObject yem_warehouse = (DynamicObject) iDataModel.getValue("yem_warehouse");
				 if(null!=yem_warehouse){
					 idWarehouse= yem_warehouse.getLong("id");
				 }
				 //添加行可能是一起
				 RowDataEntity[] rowDataEntities= e.getRowDataEntities();
				 // Each added row carries its own index, so a batch insert such as 3 rows at
				 // indexes 4, 5 and 6 gets all three set.
				 for(RowDataEntity rowDataEntitie:rowDataEntities){
					 int rowIndex =rowDataEntitie.getRowIndex();
					 iDataModel.setValue("warehouse",idWarehouse,rowIndex);
				 }
				break;
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String key= afterDoOperationEventArgs.getOperateKey();
		// Loads the full entity with its entries. The audit branch reads this object, and the
		// allpurin branches save it after the model has been changed.
		DynamicObject  dynamicObject= this.getModel().getDataEntity(true);

		if ( key.equals("audit") && afterDoOperationEventArgs.getOperationResult().isSuccess()){
			//获取源单信息
			String  sourceBillName = dynamicObject.getString("yem_corebillkey");
			// Receivables are generated only when the core source is a sales order. Other source
			// types skip straight to the operation-key checks below.
			if (StringUtils.equals(sourceBillName  , "sm_salorder")){
				Long coreBillId = dynamicObject.getLong("yem_corebillid");   // 销售订单id
				// Reads only the catch-policy entry fields. A null result, when no sales order has
				// that id, skips generation.
				DynamicObject  yemSmSalorderExt =BusinessDataServiceHelper.loadSingle("sm_salorder",
						"id,yem_catchpolicentry,yem_catchpolicentry.yem_catchpolic,yem_catchpolicentry.yem_prices,yem_catchpolicentry.yem_chaseamt,yem_catchpolicentry.yem_recourse",
						new QFilter[]{new QFilter("id", "=", coreBillId)});
				if (null != yemSmSalorderExt){
					//应收账款
					List<DynamicObject> notGeneratedList = new ArrayList<>();
					//获取当前销售订单下面的追货保分录
					DynamicObjectCollection yemCatchpolicentry = yemSmSalorderExt.getDynamicObjectCollection("yem_catchpolicentry");

					// Rows whose yem_recourse is true are left out. An empty entry, or one in
					// which all rows are flagged, produces no push.
					if (!yemCatchpolicentry.isEmpty()){
						for (DynamicObject catchpolicRow : yemCatchpolicentry){
							//遍历追货保分录
							if (!catchpolicRow.getBoolean("yem_recourse")){
								notGeneratedList.add(catchpolicRow);
							}
						}

						//生成应收款
						if (!notGeneratedList.isEmpty()){
							// Each catch-policy row without the recourse flag runs its own push of
							// all outbound entries. So N such rows give N pushes, and each is
							// repriced with that row's price.
							for (DynamicObject notGenerated : notGeneratedList){
								//获取所有出库分录id
								List<Object> objectList= new ArrayList<>();
								DynamicObjectCollection billentry = dynamicObject.getDynamicObjectCollection("billentry");
								if(!billentry.isEmpty()){
									for(DynamicObject dynamicObjectO:billentry){
										objectList.add(  dynamicObjectO.getPkValue());
									}
								}
								// 生成入参
								List<ListSelectedRow> selectedRowsTwo=new ArrayList<>();
								if (!objectList.isEmpty()){
									for (Object objectCycle : objectList){
										// Each selected row names this bill's id plus one
										// billentry key, so the push converts exactly the listed
										// entries. For example, 3 entries give 3 rows that share
										// the same bill id.
										ListSelectedRow listSelectedRowTwo=new ListSelectedRow(dynamicObject.getLong("id"));
										listSelectedRowTwo.setSubEntryEntityKey("billentry");
										listSelectedRowTwo.setSubEntryPrimaryKeyValue(objectCycle);
										selectedRowsTwo.add(listSelectedRowTwo);
									}
								}
								PushArgs pushArgsTwo=new PushArgs();
								pushArgsTwo.setSourceEntityNumber("im_saloutbill");
								pushArgsTwo.setTargetEntityNumber("yem_is_salesrecovery");
								// The push saves the targets itself. The first target is then
								// reloaded, repriced and saved a second time through the save
								// operation below.
								pushArgsTwo.setAutoSave(true);
								pushArgsTwo.setRuleId("1891420402702367744");
								pushArgsTwo.setBuildConvReport(true);
								pushArgsTwo.setSelectedRows(selectedRowsTwo);
								ConvertOperationResult pushResultTwo=ConvertServiceHelper.push(pushArgsTwo);
								// A failed push only shows a notification, and the loop goes on
								// with the next catch-policy row.
								if(!pushResultTwo.isSuccess()){
									this.getView().showErrorNotification("Receivable push failed: " + pushResultTwo.getMessage());
								}
								if(pushResultTwo.isSuccess()){
									MainEntityType targetMainTypeOne=EntityMetadataCache.getDataEntityType(pushArgsTwo.getTargetEntityNumber());

									// The provider fills referenced base data on the loaded target
									// bills through BusinessDataReader.
									List<DynamicObject> targetBillObjsOne=pushResultTwo.loadTargetDataObjects(new IRefrencedataProvider() {
										@Override
										public void fillReferenceData(Object[] objs, IDataEntityType dType) {
											BusinessDataReader.loadRefence(objs,dType); }},targetMainTypeOne);
									// Only the first target bill is repriced and saved again. Any
									// further targets from the same push keep the values the push
									// gave them.
									if(targetBillObjsOne.size()>0){
										DynamicObject targetBillObjOne=targetBillObjsOne.get(0);

										//销售补价单数据保存
										DynamicObjectCollection yemIsSalemakupSk = targetBillObjOne.getDynamicObjectCollection("yem_is_salemakup_sk");
										if (!yemIsSalemakupSk.isEmpty()){

											// Each row gets this catch-policy row's price and an
											// amount of price × row quantity, so a price of 12.50
											// and a quantity of 4 give 50.00.
											for (DynamicObject dynamicObjectT : yemIsSalemakupSk){
												//追货保单价（传值应收款下拉框数据）
												dynamicObjectT.set("yem_priceandtax", notGenerated.getBigDecimal("yem_prices"));

												//追货保单价（传值应收款下拉框数据）* 数量     =补货金额（传值应收款下拉框数据）
												dynamicObjectT.set("yem_amountandtax", notGenerated.getBigDecimal("yem_prices").multiply(dynamicObjectT.getBigDecimal("yem_qty")));
											}
											// The entity number comes from the target object's own
											// type, so the save runs against the bill type that
											// was actually loaded.
											DynamicObjectType dynamicObjectType=targetBillObjOne.getDynamicObjectType();
											String entityNumber=dynamicObjectType.getName();
											OperateOption optionOne=YEM.getOption();
											OperationResult saveResultOne=OperationServiceHelper.executeOperate("save",entityNumber,new DynamicObject[]{targetBillObjOne},optionOne);
											if(!saveResultOne.isSuccess()){
												this.getView().showErrorNotification("Receivable save failed: " + saveResultOne.getMessage());
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		
		/**************************************发货给供应商操作修改单据**********************************************/
		IDataModel iDataModel=getModel();
		// These branches run after the audit branch for every operation, but act only on allpurin
		// and allpurinback.
		if (key.equals("allpurin")){
			//判断是否提交成功
			boolean isSuccess= afterDoOperationEventArgs.getOperationResult().isSuccess();
			// A failed operation changes nothing here.
			if (!isSuccess){
				return;
			}
			//操作人
			iDataModel.setValue("yem_useroperators",YEM.getCurrentUserId());
			//操作时间
			iDataModel.setValue("yem_dateoperate",new Date());
			//修改是否发货给供应商
			iDataModel.setValue("yem_warehousing",true);
			//保存
			SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			//获取源单id
			long idPurinbillSourcebillid =   (long)iDataModel.getValue("yem_sourcebillid");
			// An id of 0 means there is no source notice. The chain stops here, after this bill
			// has already been saved.
			if ( idPurinbillSourcebillid ==0){
				return;
			}
			//加载发货通知单
			QFilter qFilterdelivernotice= new QFilter("id","=",idPurinbillSourcebillid);
			 // Looks up the delivery notice by this bill's yem_sourcebillid. If none is found, the
			 // chain ends without touching the sales order.
			 DynamicObject yemImPurreceivebillExt= BusinessDataServiceHelper.loadSingle("sm_delivernotice",
					new QFilter[]{qFilterdelivernotice});
			if (yemImPurreceivebillExt==null){
				return;
			}
			yemImPurreceivebillExt.set("yem_warehousing", true);
			SaveServiceHelper.save(new DynamicObject[]{yemImPurreceivebillExt});
			//获取通知源单id
			long idPurreceivebillSourcebillid =  yemImPurreceivebillExt.getLong("yem_sourcebillid");
			if ( idPurreceivebillSourcebillid ==0){
				return;
			}
			QFilter qFiltersalorder= new QFilter("id","=",idPurreceivebillSourcebillid);
			DynamicObject purorderbillPurreceivebillExt= BusinessDataServiceHelper.loadSingle("sm_salorder",
					new QFilter[]{qFiltersalorder});
			if (purorderbillPurreceivebillExt==null){
				return ;
			}
			purorderbillPurreceivebillExt.set("yem_warehousing", true);
			SaveServiceHelper.save(new DynamicObject[]{purorderbillPurreceivebillExt});
		}else if(key.equals("allpurinback")){
			//判断是否提交成功
			boolean isSuccess= afterDoOperationEventArgs.getOperationResult().isSuccess();
			if (!isSuccess){
				return;
			}
			//操作人
			iDataModel.setValue("yem_useroperators",null);
			//操作时间
			iDataModel.setValue("yem_dateoperate",null);
			//取消修改是否发货给供应商
			boolean fhgysStatus = (boolean)iDataModel.getValue("yem_warehousing");
			// If this bill is not flagged, nothing is saved and the chain is left alone. The
			// operator and date cleared above stay changed only in the form model.
			if(!fhgysStatus){
				return;
			}
			iDataModel.setValue("yem_warehousing",false);
			//保存
			SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			//获取源单id
			long idPurinbillSourcebillid =   (long)iDataModel.getValue("yem_sourcebillid");
			if ( idPurinbillSourcebillid ==0){
				return;
			}
			//加载发货通知单
			QFilter qfilterdelivernotice= new QFilter("id","=",idPurinbillSourcebillid);
			DynamicObject yemImPurreceivebillExt= BusinessDataServiceHelper.loadSingle("sm_delivernotice",
					new QFilter[]{qfilterdelivernotice});
			if (yemImPurreceivebillExt==null){
				return;
			}
			// Mirrors the allpurin chain with false: notice first, then the sales order, each
			// saved as soon as it is changed.
			yemImPurreceivebillExt.set("yem_warehousing", false);
			SaveServiceHelper.save(new DynamicObject[]{yemImPurreceivebillExt});
			//获取通知源单id
			long idPurreceivebillSourcebillid =  yemImPurreceivebillExt.getLong("yem_sourcebillid");
			if ( idPurreceivebillSourcebillid ==0){
				return;
			}
			QFilter qfiltersalorder= new QFilter("id","=",idPurreceivebillSourcebillid);
			DynamicObject purorderbillPurreceivebillExt= BusinessDataServiceHelper.loadSingle("sm_salorder",
					new QFilter[]{qfiltersalorder});
			if (purorderbillPurreceivebillExt==null){
				return ;
			}
			purorderbillPurreceivebillExt.set("yem_warehousing", false);
			SaveServiceHelper.save(new DynamicObject[]{purorderbillPurreceivebillExt});
		}
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The cost-of-return combo becomes required only for the business type whose number is
		// "1102". Other types keep the configured setting.
		DynamicObject biztype = (DynamicObject) this.getModel().getValue("biztype");
		if(null!=biztype){
			String number = biztype.getString("number");
			if ("1102".equals(number)) {
				ComboEdit yem_costofthereturn = (ComboEdit) this.getView().getControl("yem_costofthereturn");
				// The required flag is set on both the control and its ComboProp.
				yem_costofthereturn.setMustInput(true);
				ComboProp yemCostofthereturn = (ComboProp) yem_costofthereturn.getProperty();
				// 分录字段设置必录(可否编辑中生效)
				yemCostofthereturn.setMustInput(true);
			}
		}
		
	}
}
