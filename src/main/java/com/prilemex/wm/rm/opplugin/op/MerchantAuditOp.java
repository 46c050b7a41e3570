/*
 * Runs after the operation transaction on merchant apply bills and turns each bill into customer
 * and supplier base data, warehouses and use-organization assignments. The client-type string
 * decides the targets: "A" means customer, any of "B" to "G" means supplier, and one bill can lead
 * to both. A version-one bill either pushes a new record through a conversion rule or, when a
 * record with the merchant's name already exists, pushes without saving and copies the result onto
 * that record. A later version pushes from the master bill, finds the existing record under the
 * previous version's name and then syncs the master's warehouse rows. Copying goes through
 * copyChange2SrcByVersionRelData, which rebuilds contact and bank entries with createEntry, and
 * orgs with a free control strategy get ctrlstrategy "2" and an org stamp on those entry rows.
 */
package com.prilemex.wm.rm.opplugin.op;

import com.prilemex.wm.utils.BdCtrlUtil;
import com.prilemex.wm.utils.DynamicObjectUtil;
import com.prilemex.wm.utils.NewVersionHelper;
import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审核商家信息表
 * 
 */
public class MerchantAuditOp extends AbstractOperationServicePlugIn {
	/**
	 * Entity numbers used as push targets, push sources and query keys; they are instance fields,
	 * not static constants.
	 */
	String BD_SUPPLIER = "bd_supplier";
	String BD_CUSTOMER = "bd_customer";
	String MERCHANTAPPLY = "yem_cm_merchantapply";

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject merchantApply : dataEntities) {
			// Reloads the bill by primary key and entity name; every step below reads this
			// reloaded copy, not the entity the operation passed in.
			merchantApply = BusinessDataServiceHelper.loadSingleFromCache(merchantApply.getPkValue(),
					merchantApply.getDataEntityType().getName());
			long id = merchantApply.getLong("id");

			ILocaleString yemMerchantstnamed = merchantApply.getLocaleString("yem_merchantstname");
			String yem_moreclienttype = merchantApply.getString("yem_moreclienttype");
			BusinessDataServiceHelper.loadSingle(100000L, "bos_org");

			BigDecimal yem_version = merchantApply.getBigDecimal("yem_version");

			// compareTo ignores scale, so a stored version of 1.00 also counts as version one and
			// goes down the create path; 2 or higher goes to updateCusOrSup.
			if (yem_version.compareTo(BigDecimal.ONE) == 0) { // 版本号为1时，需要新增客商信息
				addclientvendorgroup(yem_moreclienttype, id, yemMerchantstnamed, merchantApply);
			} else {
				// Later versions update the existing customer or supplier and the warehouses,
				// working from the master bill rather than this version.
				updateCusOrSup(merchantApply);
			}
			// 维护可使用组织
			setUseOrgs(merchantApply);

		}

	}

	/**
	 * 客商信息 账号信息 人员信息带上
	 */
	private void addclientvendorgroup(String yem_moreclienttype, Long id, ILocaleString name,
			DynamicObject dataEntity) {

		// 转客户信息
		if (yem_moreclienttype.contains("A")) // 判断是否需要转客户
		{

			// The customer push uses this bill's own entity name as its source, while the supplier
			// push below uses the MERCHANTAPPLY constant.
			PushArgs pushArgs = new PushArgs();
			pushArgs.setSourceEntityNumber(dataEntity.getDataEntityType().getName());
			pushArgs.setTargetEntityNumber("bd_customer");

			String localeValueZhCn = name.getLocaleValue();

			// Looks for an existing customer whose name matches the merchant name in the current
			// locale; only the id is selected here.
			DynamicObject bd_customer = BusinessDataServiceHelper.loadSingle(BD_CUSTOMER, "id",
					new QFilter[] { new QFilter("name", "in", localeValueZhCn) });

			// An existing customer is reloaded in full, then a push without an explicit auto-save
			// yields new objects whose fields changeSuppAndCust copies onto it and saves.
			if (null != bd_customer) {
				bd_customer = BusinessDataServiceHelper.loadSingleFromCache(bd_customer.getPkValue(), BD_CUSTOMER);
				List<DynamicObject> updateCustomer = updateSuppAndCust(pushArgs, BD_CUSTOMER, dataEntity);
				changeSuppAndCust(updateCustomer, bd_customer);
			} else {
				// No customer with this name exists, so the bill is pushed as one selected row
				// with auto-save on, which makes the conversion rule create and store the new
				// customer.
				List<ListSelectedRow> selectedRowsTwo = new ArrayList<ListSelectedRow>();
				ListSelectedRow listSelectedRowTwo = new ListSelectedRow(id);
				selectedRowsTwo.add(listSelectedRowTwo);
				pushArgs.setAutoSave(true);

				pushArgs.setRuleId("1863751609578692608");
				pushArgs.setBuildConvReport(true);
				pushArgs.setSelectedRows(selectedRowsTwo);

				ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
				// A failed push throws, so nothing after this point runs for this bill or for any
				// later bill in the loop.
				if (!pushResult.isSuccess()) {
					throw new KDBizException(pushArgs.getTargetEntityNumber() + "下推失败");
				}
				MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
				// The reference-data provider loads referenced base data into the pushed objects,
				// so fields such as the org and group are populated before they are edited below.
				List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
					@Override
					public void fillReferenceData(Object[] objs, IDataEntityType dType) {
						BusinessDataReader.loadRefence(objs, dType);
					}

				}, targetMainType);
				// 客户里同时加入分类
				DynamicObject yemClassifycustomer = dataEntity.getDynamicObject("yem_classifycustomer");
				// The classification row is added only when the bill names a customer
				// classification and the push produced at least one object; only the first object
				// is edited.
				if (null != yemClassifycustomer && targetBillObjs.size() > 0) {
					DynamicObject standard = yemClassifycustomer.getDynamicObject("standard");
					long classifycustomerid = yemClassifycustomer.getLong("id");
					// 下推生成的客户对象
					DynamicObject customer = targetBillObjs.get(0);
					// 在分类标准分录上加入选中的分类
					DynamicObjectCollection entryGroupstandard = customer.getDynamicObjectCollection("entry_groupstandard");
					// The new classification-standard row stores the standard as an object and the
					// group as a bare id.
					DynamicObject dynamicObject = entryGroupstandard.addNew();
					dynamicObject.set("standardid", standard);
					dynamicObject.set("groupid", classifycustomerid);
					
					//判断当前单据的使用组织是否有自由策略的组织
					boolean flag = BdCtrlUtil.isCtrlstrategyFree(dataEntity.getDynamicObject("org").getLong("id"), false);
					// Under a free strategy the control strategy becomes "2", and every bank and
					// contact row that the push already created gets the bill's org id.
					if(flag){
						//基本信息 控制策略
						customer.set("ctrlstrategy", "2");
						//银行信息
						DynamicObjectCollection entry_bank = customer.getDynamicObjectCollection("entry_bank");
						for (DynamicObject bank : entry_bank){
							bank.set("yem_bankorg", dataEntity.getDynamicObject("org").getLong("id"));
						} 
						
						//联络人信息
						DynamicObjectCollection entry_linkman = customer.getDynamicObjectCollection("entry_linkman");
						
						for (DynamicObject linkman : entry_linkman){
							linkman.set("yem_linkmanorg", dataEntity.getDynamicObject("org").getLong("id"));
						} 
					}
					
				
				
				}

				if (targetBillObjs.size() > 0) {
					// 保存下推生成的单据
					DynamicObject targetBillObj = targetBillObjs.get(0);
					// The push already saved the object, so this second save is what stores the
					// classification and control-strategy edits made after it was loaded.
					auditBill(targetBillObj);
				}

			}

		}

		// 转供应商信息
		if (yem_moreclienttype.contains("B") || yem_moreclienttype.contains("C") || yem_moreclienttype.contains("D")
				|| yem_moreclienttype.contains("E") || yem_moreclienttype.contains("F") || yem_moreclienttype.contains("G")) {
			// Any of the letters "B" to "G" triggers the supplier path, so a value such as "AC"
			// runs both this path and the customer path above.
			PushArgs pushArge = new PushArgs();
			pushArge.setSourceEntityNumber(MERCHANTAPPLY);
			pushArge.setTargetEntityNumber(BD_SUPPLIER);
			String localeValueZhCn = name.getLocaleValue();
			// The supplier lookup matches the name with "=", using the merchant name in the
			// current locale.
			DynamicObject supplier = BusinessDataServiceHelper.loadSingle(BD_SUPPLIER, "id",
					new QFilter[] { new QFilter("name", "=", localeValueZhCn) });
			if (null != supplier) {
				supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), BD_SUPPLIER);
				List<DynamicObject> updateCustomer = updateSuppAndCust(pushArge, BD_SUPPLIER, dataEntity);
				changeSuppAndCust(updateCustomer, supplier);

			} else {
				List<ListSelectedRow> selectedRowsTwo = new ArrayList<ListSelectedRow>();
				ListSelectedRow selectedRow = new ListSelectedRow(dataEntity.getPkValue());
				selectedRowsTwo.add(selectedRow);
				pushArge.setAutoSave(true);
				// This conversion rule is only for supplier creation; it sits with auto-save on,
				// like the customer branch.
				pushArge.setRuleId("1878183493540797440");
				pushArge.setBuildConvReport(true);
				pushArge.setSelectedRows(selectedRowsTwo);
				ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArge);
				if (!pushResult.isSuccess()) {
					throw new KDBizException(pushArge.getTargetEntityNumber() + "下推失败");
				}
				MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(pushArge.getTargetEntityNumber());
				List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
					@Override
					public void fillReferenceData(Object[] objs, IDataEntityType dType) {
						BusinessDataReader.loadRefence(objs, dType);
					}

				}, targetMainType);

				// 供应商里同时加入分类
				DynamicObject yemClassifysupplier = dataEntity.getDynamicObject("yem_classifysupplier");

				if (null != yemClassifysupplier && targetBillObjs.size() > 0) {

					DynamicObject standard = yemClassifysupplier.getDynamicObject("standard");
					long classifysupplierLong = yemClassifysupplier.getLong("id");
					// 下推生成的供应商对象
					DynamicObject customer = targetBillObjs.get(0);
					// 在分类标准分录上加入选中的分类
					DynamicObjectCollection entryGroupstandard = customer.getDynamicObjectCollection("entry_groupstandard");
					DynamicObject dynamicObject = entryGroupstandard.addNew();
					dynamicObject.set("standardid", standard);
					dynamicObject.set("groupid", classifysupplierLong);
					
					//判断当前单据的使用组织是否有自由策略的组织
					boolean flag = BdCtrlUtil.isCtrlstrategyFree(dataEntity.getDynamicObject("org").getLong("id"), true);
					if(flag){
						//基本信息 控制策略
						customer.set("ctrlstrategy", "2");
						//银行信息
						DynamicObjectCollection entry_bank = customer.getDynamicObjectCollection("entry_bank");
						for (DynamicObject bank : entry_bank){
							bank.set("yem_bankorg", dataEntity.getDynamicObject("org").getLong("id"));
						} 
						
						//联络人信息
						DynamicObjectCollection entry_linkman = customer.getDynamicObjectCollection("entry_linkman");
						
						for (DynamicObject linkman : entry_linkman){
							linkman.set("yem_linkmanorg", dataEntity.getDynamicObject("org").getLong("id"));
						} 
					}

				}

				if (targetBillObjs.size() > 0) {
					// 保存下推生成的单据
					DynamicObject targetBillObj = targetBillObjs.get(0);
					// Saves the first pushed supplier so that the classification and
					// control-strategy edits are stored.
					auditBill(targetBillObj);
				}

			}

		}

	}

	/**
	 * 按商家申请单的仓库信息更新或下推生成仓库
	 * 
	 * @param dataEntity
	 *            商家申请单
	 */
	private void createWarehouse(DynamicObject dataEntity) {

		NewVersionHelper newVersionHelper  = new NewVersionHelper(dataEntity.getDynamicObjectType().getName());
		boolean changed = newVersionHelper.isChanged();
		// All the work below, including the warehouse push at the end, runs only when the
		// NewVersionHelper reports no change; otherwise the method returns without touching any
		// warehouse.
		if (!changed){

		DynamicObjectCollection warehouseinfors = dataEntity.getDynamicObjectCollection("yem_warehouseinfor");
		for (DynamicObject warehouseinfor : warehouseinfors) {
			String yem_warehousename = warehouseinfor.getString("yem_warehousename");

			String selectfields = DynamicObjectUtil.getSelectfields("bd_warehouse", false);

			// Each warehouse row is matched to an existing warehouse by its name, selecting every
			// field given by DynamicObjectUtil.
			DynamicObject bd_warehouse = BusinessDataServiceHelper.loadSingle("bd_warehouse", selectfields,
					new QFilter[] { new QFilter("name", "=", yem_warehousename) });

			if (bd_warehouse != null) {
				DynamicObject yem_logisticssupplie = bd_warehouse.getDynamicObject("yem_logisticssupplie");
				// 拿商家供应商
				DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle(BD_SUPPLIER, "id",
						new QFilter[] { new QFilter("name", "=", dataEntity.getString("yem_merchantstname")) });
				
				// Only a warehouse that has no logistics supplier yet gets overwritten; a
				// warehouse that already has one is left as it is.
				if(yem_logisticssupplie == null) {
					bd_warehouse.set("yem_contract", dataEntity.getString("billno"));
					bd_warehouse.set("yem_merchants", dataEntity.getLocaleString("yem_merchantstname"));
					bd_warehouse.set("yem_sourceentryid", warehouseinfor.getLong("id"));
					bd_warehouse.set("yem_area", warehouseinfor.getDynamicObject("yem_region"));
					bd_warehouse.set("address", warehouseinfor.getString("yem_citycounty"));
					bd_warehouse.set("detailaddress", warehouseinfor.getString("yem_address"));
					bd_warehouse.set("principal", warehouseinfor.getDynamicObject("yem_warehouseman"));
					bd_warehouse.set("telephone", warehouseinfor.getString("yem_warehousetel"));
					bd_warehouse.set("yem_logisticssupplie", bd_supplier);
					SaveServiceHelper.save(new DynamicObject[] { bd_warehouse });
					
					// Links the row to the warehouse and saves the bill once for each linked row.
					warehouseinfor.set("yem_warehouseid", bd_warehouse.getLong("id"));
					SaveServiceHelper.save(new DynamicObject[] { dataEntity });
				}
			}
		}
		// After the name matching, the whole bill is still pushed to warehouses through
		// generateSuppAndCust.
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(dataEntity.getDataEntityType().getName());
		pushArgs.setTargetEntityNumber("bd_warehouse");
		generateSuppAndCust(pushArgs, "bd_warehouse", "仓库", dataEntity);
	}
	}

	/**
	 * 下推生成目标单据
	 * 
	 * @param pushArgs
	 * @param type
	 *            下推的类型
	 * @param name
	 *            名称
	 * @param dataEntity
	 *            数据实体
	 */
	private void generateSuppAndCust(PushArgs pushArgs, String type, String name, DynamicObject dataEntity) {
		/**
		 * 是否有权限操作
		 */
		pushArgs.setHasRight(true);
		/**
		 * 是否生成下推报告
		 */
		pushArgs.setBuildConvReport(true);
		// Auto-save stores the pushed targets; the bill goes in as one selected row, so every
		// entry row that the conversion rule maps can yield a target.
		pushArgs.setAutoSave(true);
		List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();
		ListSelectedRow srcBill1 = new ListSelectedRow(dataEntity.getPkValue());
		selectedRows.add(srcBill1);
		pushArgs.setSelectedRows(selectedRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(type);

		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] objs, IDataEntityType dType) {
				BusinessDataReader.loadRefence(objs, dType);
			}

		}, targetMainType);

		// Each pushed warehouse carries yem_sourceentryid, the id of the entry row it came from.
		// For example, a warehouse with source entry 55 gets its own id written into
		// yem_warehouseid of row 55.
		if ("bd_warehouse".equals(type)) {
			Map<Long, DynamicObject> map = new HashMap<>();
			for (DynamicObject targetBillObj : targetBillObjs) {
				map.put(targetBillObj.getLong("yem_sourceentryid"), targetBillObj);
			}
			DynamicObjectCollection warehouseInfors = dataEntity.getDynamicObjectCollection("yem_warehouseinfor");
			for (DynamicObject warehouseInfor : warehouseInfors) {
				DynamicObject dynamicObject = map.get(warehouseInfor.getPkValue());
				if (dynamicObject != null) {
					warehouseInfor.set("yem_warehouseid", dynamicObject.getPkValue());
				}
			}
			// 保存商家申请单
			OperateOption saveOption = OperateOption.create();
			// Runs the save operation on the bill so that the new yem_warehouseid links are
			// stored.
			OperationServiceHelper.executeOperate("save", dataEntity.getDynamicObjectType().getName(),
					new DynamicObject[] { dataEntity }, saveOption);
		}

	}

	/**
	 * Saves a pushed target with the options from YEM.getOption(). A failure does not throw; it
	 * marks this operation's result as failed with a message that includes the save errors.
	 */
	private boolean auditBill(DynamicObject targetBillObjOne) {
		boolean ret = false;
	
		DynamicObjectType dynamicObjectType1 = targetBillObjOne.getDynamicObjectType();
		dynamicObjectType1.getDisplayName().getLocaleValue();
		String entityNumber = dynamicObjectType1.getName();

		// 保存
		OperateOption optionOne = YEM.getOption();
		OperationResult saveOne = OperationServiceHelper.executeOperate("save", entityNumber,
				new DynamicObject[] { targetBillObjOne }, optionOne);
		if (!saveOne.isSuccess()) {
			this.getOperationResult().setSuccess(false);
			this.getOperationResult().setMessage(entityNumber + "保存失败。" + YEM.getOpMsg(saveOne));
			return ret;
		}

		return ret;
	}

	/**
	 * For each pushed object, copies its fields onto the existing record and saves that record; an
	 * empty list saves nothing, and a failed save throws.
	 */
	private void changeSuppAndCust(List<DynamicObject> updateCustomer, DynamicObject targetBillObjOne) {

		for (DynamicObject newVersionBillObj : updateCustomer) {

			copyChange2SrcByVersionRelData(newVersionBillObj, targetBillObjOne);
			OperationResult result2 = SaveServiceHelper.saveOperate(targetBillObjOne.getDataEntityType().getName(),
					new DynamicObject[] { targetBillObjOne }, OperateOption.create());
			// The save result is checked after each copy, so a failure stops the remaining objects
			// in the list.
			if (!result2.isSuccess()) {

				throw new KDBizException(targetBillObjOne.getDataEntityType().getName() + "更新失败");

			}

		}
	}

	/***
	 * @param sourceBillObj
	 *            : 新版本数据
	 * @param targetBillObj
	 *            : 历史版本数据
	 */

	private void copyChange2SrcByVersionRelData(DynamicObject sourceBillObj, DynamicObject targetBillObj) {

		// Walks the target's properties, not the source's, so a source field with no match on the
		// target is never copied.
		DynamicObjectType dynamicObjectType = targetBillObj.getDynamicObjectType();
		DataEntityPropertyCollection properties = dynamicObjectType.getProperties();

		DynamicObjectType sourceDynamicObjectType = sourceBillObj.getDynamicObjectType();
		DataEntityPropertyCollection soudrceProperties = sourceDynamicObjectType.getProperties();

		for (IDataEntityProperty property : properties) {
			String name = property.getName();

			// A property that exists only on the target keeps its current value.
			if (!soudrceProperties.containsKey(name)) {
				continue;
			}

			// Entry rows are not copied from the source object. createEntry rebuilds the contact and
			// bank entries from the stored merchant apply bills; other entries stay as they are.
			if (property instanceof EntryProp) {
				if ("entry_linkman".equals(name) || "entry_bank".equals(name)) createEntry(sourceBillObj, targetBillObj, name);
			} else if (property instanceof MulBasedataProp) {
				// The multi-base-data collection is replaced: the target is emptied, then the
				// source's item objects are added to it directly.
				DynamicObjectCollection targetcollection = (DynamicObjectCollection) targetBillObj.get(name);
				targetcollection.clear();
				DynamicObjectCollection sourcecollection = (DynamicObjectCollection) sourceBillObj.get(name);
				for (DynamicObject dynamicObject : sourcecollection) {
					targetcollection.add(dynamicObject);
				}
			} else if (property instanceof DynamicLocaleProperty) {

				// Localized rows are rebuilt. Each source row is copied into a new row of the
				// target collection's type through a recursive call, which also skips id, number
				// and null values.
				DynamicLocaleProperty localeProperty = (DynamicLocaleProperty) property;
				IDataEntityType itemType = localeProperty.getItemType();
				ISimpleProperty primaryKey = itemType.getPrimaryKey();

				DynamicObjectCollection targetcollection = (DynamicObjectCollection) targetBillObj.get(name);
				targetcollection.clear();
				DynamicObjectType dynamicObjectType2 = targetcollection.getDynamicObjectType();

				DynamicObjectCollection sourcecollection = (DynamicObjectCollection) sourceBillObj.get(name);

				for (DynamicObject dynamicObject : sourcecollection) {
					DynamicObject mulBaseData = new DynamicObject(dynamicObjectType2);
					copyChange2SrcByVersionRelData(dynamicObject, mulBaseData);
					// Resetting the primary key marks the copied locale row as a new row instead
					// of one that carries the source row's id.
					primaryKey.resetValue(mulBaseData);
					targetcollection.add(mulBaseData);

				}

			} else {

				// A null source value never clears the target, so a field left empty on the new
				// version keeps its old value.
				if (sourceBillObj.get(name) == null) {
					continue;
				}
				// The target record keeps its own id and number; only its business fields take the
				// source's values.
				if ("id".equals(name)) {
					continue;
				}
				if ("number".equals(name)) {
					continue;
				}

				// ctrlstrategy and bizpartner_id also keep the target's values.
				if ("ctrlstrategy".equals(name)||"bizpartner_id".equals(name)) {
					continue;
				}
				targetBillObj.set(name, sourceBillObj.get(name));
			}

		}

	}

	private void createEntry(DynamicObject sourceBillObj, DynamicObject targetBillObj, String name) {
		
		String strname = targetBillObj.getDataEntityType().getName();
		// The target type decides both the strategy check (supplier or customer) and which
		// material field the contact rows fill.
		Boolean isSup = strname.equals("bd_supplier");
		
		
		DynamicObjectCollection entryRows = targetBillObj.getDynamicObjectCollection(name);

		// The entry is cleared before rebuilding.
		entryRows.clear();

		// 加载商家申请单
		String selectfields = DynamicObjectUtil.getSelectfields("yem_cm_merchantapply", false);
		// The selected fields cover the bill header plus its person and bank entries, which the
		// loop below reads.
		selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_cm_merchantapply", "yem_personinfor",
				false);
		selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_cm_merchantapply", "yem_bankinfor",
				false);

		// Loads every merchant apply whose name equals the target's name, ordered by createtime.
		// Rows from all matching bills (their master records only, not older versions) are
		// appended in creation order.
		DynamicObject[] load = BusinessDataServiceHelper.load("yem_cm_merchantapply", selectfields,
				new QFilter[] { new QFilter("yem_merchantstname", "=", targetBillObj.getString("name")) }, "createtime");
		for (DynamicObject merchantapply : load) {
			long masterId = merchantapply.getLong("yem_masterid");
			// Keeps only master bills: a bill with masterid 0, or whose masterid equals its own
			// id, stays in. For example, id 10 with masterid 10 is kept, while id 12 with masterid
			// 10 is a later version and is skipped.
			if (masterId != 0L && masterId != merchantapply.getLong("id")) {
				continue;
			}
			
			
			//判断当前单据的使用组织是否有自由策略的组织
			boolean flag = BdCtrlUtil.isCtrlstrategyFree(merchantapply.getDynamicObject("org").getLong("id"), isSup);
			
			// 联系人
			if (name.equals("entry_linkman")) {
				DynamicObjectCollection yem_personinfor = merchantapply
						.getDynamicObjectCollection("yem_personinfor");
				for (DynamicObject personinfor : yem_personinfor) {

					DynamicObject addNew = entryRows.addNew();
					addNew.set("yem_dept", personinfor.getDynamicObject("yem_dept"));
					// 材质选择 多选基础
					DynamicObjectCollection yem_material = personinfor.getDynamicObjectCollection("yem_material");

					// The material selection is rebuilt as new rows of the source collection's
					// type. Each row holds the base-data object and its id, and items with no base
					// data are left out.
					DynamicObjectCollection usersForDisplay = new DynamicObjectCollection();
					for (DynamicObject material : yem_material) {
						DynamicObject newCol = new DynamicObject(yem_material.getDynamicObjectType());
						DynamicObject dynamicObject = material.getDynamicObject("fbasedataId");
						if(dynamicObject != null) {
							newCol.set("fbasedataId", dynamicObject);
							newCol.set("fbasedataid_id", dynamicObject.getPkValue());
							usersForDisplay.add(newCol);
						}
					}
					
					// Customer contact rows use yem_morematerial; any other target, which here
					// means a supplier, uses yem_morematerialsupp.
					if(strname.equals("bd_customer")) {
						addNew.set("yem_morematerial", usersForDisplay);
					} else {
						addNew.set("yem_morematerialsupp", usersForDisplay);
					}
					
					addNew.set("contactperson", personinfor.getString("yem_name"));
					addNew.set("phone", personinfor.getString("yem_phone"));
					addNew.set("fax", personinfor.getString("yem_fax"));
					addNew.set("email", personinfor.getString("yem_email"));
					addNew.set("yem_qq", personinfor.getString("yem_qq"));
					addNew.set("yem_wechat", personinfor.getString("yem_wechat"));
					
					//附上新的控制策略组织
					if(flag){
						// Here the org is set as the org object, whereas the other methods set
						// yem_linkmanorg and yem_bankorg to the org's long id.
						addNew.set("yem_linkmanorg",merchantapply.getDynamicObject("org"));
					}
			

				}
			} else if (name.equals("entry_bank")) {
				DynamicObjectCollection yem_bankinfor = merchantapply.getDynamicObjectCollection("yem_bankinfor");
				for (DynamicObject bankinfor : yem_bankinfor) {
					DynamicObject addNew = entryRows.addNew();
					addNew.set("bankaccount", bankinfor.getString("yem_bankaccount"));
					// The account name is stored in the current locale only, not as a localized
					// value.
					addNew.set("accountname", bankinfor.getLocaleString("yem_accountname").getLocaleValue());
					addNew.set("iban", bankinfor.getString("yem_iban"));
					addNew.set("bank", bankinfor.getDynamicObject("yem_bank"));
					addNew.set("currency", bankinfor.getDynamicObject("yem_currency"));
					
					//附上新的控制策略组织
					if(flag){
						addNew.set("yem_bankorg",merchantapply.getDynamicObject("org"));
					}
				}
			}
		}

		// 第一行设为默认联系人或默认银行
		if (entryRows.size() > 0) {
			// Rows are appended in createtime order, so the default contact or default bank row
			// comes from the earliest kept bill.
			if (name.equals("entry_linkman")) {
				DynamicObject linkman = entryRows.get(0);
				linkman.set("isdefault_linkman", true);
			} else if (name.equals("entry_bank")) {
				DynamicObject bank = entryRows.get(0);
				bank.set("isdefault_bank", true);
			}

		}

	}

	/**
	 * Pushes the given bill as one selected row and returns the loaded targets. This method does
	 * not set auto-save; the callers store the objects themselves, either through
	 * changeSuppAndCust or through the save operation in updateCusOrSup.
	 */
	private List<DynamicObject> updateSuppAndCust(PushArgs pushArgs, String type, DynamicObject dataEntity) {
		/**
		 * 是否有权限操作
		 */
		pushArgs.setHasRight(true);
		/**
		 * 默认组织id
		 */
		pushArgs.setDefOrgId(Long.valueOf(dataEntity.getDynamicObject("org").getPkValue().toString()));

		/**
		 * 是否生成下推报告
		 */
		pushArgs.setBuildConvReport(true);
		List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();
		ListSelectedRow srcBill1 = new ListSelectedRow(dataEntity.getPkValue());
		selectedRows.add(srcBill1);
		pushArgs.setSelectedRows(selectedRows);
		// The push result is not checked for success here; an empty target list simply leads to no
		// copy and no save in the callers.
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(type);

		List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] objs, IDataEntityType dType) {
				BusinessDataReader.loadRefence(objs, dType);
			}

		}, targetMainType);

		return targetBillObjs;

	}

	public void updateCusOrSup(DynamicObject dataEntity) {
		// 获取第一版单据
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("yem_cm_merchantapply");

		// Loads the master bill named by yem_masterid; the pushes and the warehouse sync below
		// read this bill, not the current version.
		DynamicObject merchant = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("yem_masterid"),
				"yem_cm_merchantapply");

		String yem_moreclienttype = dataEntity.getString("yem_moreclienttype");

		if (yem_moreclienttype.contains("A")) // 判断是否需要转客户
		{
			pushArgs.setTargetEntityNumber("bd_customer");
			// The customer data is pushed from the master bill, not from the version being
			// processed.
			List<DynamicObject> updateCustomer = updateSuppAndCust(pushArgs, "bd_customer", merchant);
			// Finds the previous version so that the customer is looked up under its earlier name.
			// For example, version 3 with master 10 loads the bill with version 2 and master 10,
			// so a name changed in version 3 still finds the record.
			BigDecimal yem_version = dataEntity.getBigDecimal("yem_version").subtract(BigDecimal.ONE);
			String name = dataEntity.getDataEntityType().getName();
			DynamicObject source = BusinessDataServiceHelper.loadSingle(name, "id,yem_merchantstname",
					new QFilter[] { new QFilter("yem_version", "=", yem_version)
							.and(new QFilter("yem_masterid", "=", dataEntity.getLong("yem_masterid"))) });

			// When no previous version is found, the current bill's own name is used for the
			// lookup.
			source = source == null ? dataEntity : source;
			DynamicObject customer = BusinessDataServiceHelper.loadSingle(BD_CUSTOMER, "id",
					new QFilter[] { new QFilter("name", "=", source.getLocaleString("yem_merchantstname").getLocaleValue()) });

			// 覆盖客商信息且 有账号信息
			if (customer != null) {
				customer = BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(),
						customer.getDataEntityType().getName());
				// An existing customer is reloaded in full and overwritten with the pushed data,
				// then saved.
				changeSuppAndCust(updateCustomer, customer);
			} else {
				// 客商信息不存在 创建新的客商信息
				setEntryDefault(BD_CUSTOMER, updateCustomer, dataEntity);
				OperateOption saveOption = OperateOption.create();
				OperationResult saveOperate = OperationServiceHelper.executeOperate("save", BD_CUSTOMER,
						updateCustomer.toArray(new DynamicObject[0]), saveOption);
				// A failed save only marks this operation as failed and does not throw, so the
				// supplier and warehouse steps still run.
				if (!saveOperate.isSuccess()) {
					this.getOperationResult().setSuccess(false);
					this.getOperationResult().setMessage(name + "保存失败。" + YEM.getOpMsg(saveOperate));
				}

			}

		}

		// The supplier sync follows the same steps as the customer sync, with the supplier push,
		// lookup and defaults.
		if (yem_moreclienttype.contains("B") || yem_moreclienttype.contains("C") || yem_moreclienttype.contains("D")
				|| yem_moreclienttype.contains("E") || yem_moreclienttype.contains("F") || yem_moreclienttype.contains("G")) {

			pushArgs.setTargetEntityNumber("bd_supplier");
			List<DynamicObject> updateSupplier = updateSuppAndCust(pushArgs, "bd_supplier", merchant);
			BigDecimal yem_version = dataEntity.getBigDecimal("yem_version").subtract(BigDecimal.ONE);
			String name = dataEntity.getDataEntityType().getName();
			DynamicObject source = BusinessDataServiceHelper.loadSingle(name, "id,yem_merchantstname",
					new QFilter[] { new QFilter("yem_version", "=", yem_version)
							.and(new QFilter("yem_masterid", "=", dataEntity.getLong("yem_masterid"))) });
			source = source == null ? dataEntity : source;
			DynamicObject supplier = BusinessDataServiceHelper.loadSingle(BD_SUPPLIER, "id",
					new QFilter[] { new QFilter("name", "=", source.getLocaleString("yem_merchantstname").getLocaleValue()) });
			// 覆盖客商信息且 有账号信息
			if (supplier != null) {
				supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(),
						supplier.getDataEntityType().getName());
				changeSuppAndCust(updateSupplier, supplier);
			} else {
				// 客商信息不存在 创建新的客商信息
				setEntryDefault(BD_SUPPLIER, updateSupplier, dataEntity);
				OperateOption saveOption = OperateOption.create();
				OperationResult saveOperate = OperationServiceHelper.executeOperate("save", BD_SUPPLIER,
						updateSupplier.toArray(new DynamicObject[0]), saveOption);
				if (!saveOperate.isSuccess()) {
					this.getOperationResult().setSuccess(false);
					this.getOperationResult().setMessage(name + "保存失败。" + YEM.getOpMsg(saveOperate));
				}

			}

		}

		// Maps the warehouses that already carry the master's billno as their contract, keyed by
		// warehouse id, so each warehouse row can find its linked warehouse.
		Map<Long, DynamicObject> map = new HashMap<>();
		String selectfields = DynamicObjectUtil.getSelectfields("bd_warehouse", false);

		DynamicObject[] loads = BusinessDataServiceHelper.load("bd_warehouse", selectfields,
				new QFilter[] { new QFilter("yem_contract", "=", merchant.get("billno")) });
		for (DynamicObject load : loads) {
			map.put(load.getLong("id"), load);
		}
		DynamicObjectCollection warehouseInfors = merchant.getDynamicObjectCollection("yem_warehouseinfor");
		for (DynamicObject warehouseInfor : warehouseInfors) {
			// A row whose yem_warehouseid is 0, or points to a warehouse outside this contract,
			// finds nothing and goes down the unlinked path.
			DynamicObject warehouseId = map.get(warehouseInfor.getLong("yem_warehouseid"));
			if (warehouseId == null) {

				String yem_warehousename = warehouseInfor.getString("yem_warehousename");

				DynamicObject bd_warehouse = BusinessDataServiceHelper.loadSingle("bd_warehouse", selectfields,
						new QFilter[] { new QFilter("name", "=", yem_warehousename) });

				// An unlinked row that matches a warehouse by name takes that warehouse over. Its
				// fields are overwritten, it is linked to the row, and the master bill is saved.
				if (bd_warehouse != null) {
					DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle(BD_SUPPLIER, "id",
							new QFilter[] { new QFilter("name", "=",
									dataEntity.getLocaleString("yem_merchantstname").getLocaleValue_zh_CN()) });
					bd_warehouse.set("name", warehouseInfor.getString("yem_warehousename"));
					bd_warehouse.set("yem_contract", merchant.getString("billno"));
					bd_warehouse.set("yem_merchants", dataEntity.getLocaleString("yem_merchantstname"));
					bd_warehouse.set("yem_sourceentryid", warehouseInfor.getLong("id"));
					bd_warehouse.set("yem_area", warehouseInfor.getDynamicObject("yem_region"));
					bd_warehouse.set("address", warehouseInfor.getString("yem_citycounty"));
					bd_warehouse.set("detailaddress", warehouseInfor.getString("yem_address"));
					bd_warehouse.set("principal", warehouseInfor.getDynamicObject("yem_warehouseman"));
					bd_warehouse.set("telephone", warehouseInfor.getString("yem_warehousetel"));
					bd_warehouse.set("yem_logisticssupplie", bd_supplier);
					SaveServiceHelper.save(new DynamicObject[] { bd_warehouse });
					
					warehouseInfor.set("yem_warehouseid", bd_warehouse.getLong("id"));
					SaveServiceHelper.save(new DynamicObject[] { merchant });
				} else {
					// When no warehouse matches by name, the whole master bill is pushed to
					// warehouses, and generateSuppAndCust links the new warehouses back to their
					// rows.
					PushArgs pushArgs1 = new PushArgs();
					pushArgs1.setSourceEntityNumber(merchant.getDataEntityType().getName());
					pushArgs1.setTargetEntityNumber("bd_warehouse");
					generateSuppAndCust(pushArgs1, "bd_warehouse", "仓库", merchant);
				}

			} else {
				// The supplier is looked up by the master's merchant name in its string form.
				DynamicObject yem_logisticssupplie = warehouseId.getDynamicObject("yem_logisticssupplie");
				// 拿商家供应商
				DynamicObject newsupplier = BusinessDataServiceHelper.loadSingle(BD_SUPPLIER, "id",
						new QFilter[] { new QFilter("name", "=", merchant.getString("yem_merchantstname")) });
				// A linked warehouse is updated only while it has no logistics supplier; it is
				// reloaded in full before being edited and saved.
				if (warehouseId != null && yem_logisticssupplie == null) {
					warehouseId = BusinessDataServiceHelper.loadSingle(warehouseId.getPkValue(),
							warehouseId.getDynamicObjectType().getName());
					warehouseId.set("name", warehouseInfor.getString("yem_warehousename"));

					warehouseId.set("yem_area", warehouseInfor.getDynamicObject("yem_region"));
					warehouseId.set("address", warehouseInfor.getString("yem_citycounty"));
					warehouseId.set("detailaddress", warehouseInfor.getString("yem_address"));
					warehouseId.set("principal", warehouseInfor.getDynamicObject("yem_warehouseman"));
					warehouseId.set("telephone", warehouseInfor.getString("yem_warehousetel"));

					// Only this update path copies the warehouse group from the row.
					warehouseId.set("group", warehouseInfor.getDynamicObject("yem_warehousegroup"));

					ILocaleString yem_merchantstname = merchant.getLocaleString("yem_merchantstname");
					warehouseId.set("yem_merchants", yem_merchantstname);
					warehouseId.set("yem_logisticssupplie", newsupplier);

					OperationServiceHelper.executeOperate("save", "bd_warehouse", new DynamicObject[] { warehouseId },
							OperateOption.create());
				}

			}
		}

	}
	
	
	
	/**
	 * 默认创建单据字段设置
	 */
	private void setEntryDefault(String entity, List<DynamicObject> changeList, DynamicObject dataEntity) {
		 
		// Warehouses get no defaults here; customers and suppliers get a group and the strategy
		// settings.
		if (!"bd_warehouse".equals(entity)) {
			
			Boolean isSup = "bd_supplier".equals(entity);
			
			String merchantsType = dataEntity.getString("yem_merchantstype");
			Map<String, String> comboProp = YEM.getComboProp(dataEntity.getDataEntityType(), "yem_merchantstype", false, false);
			// Every pushed object gets the supplier or customer group whose name is the combo display
			// text for the bill's yem_merchantstype. If no group matches, the group is set to null.
			DynamicObject supplierGroup = BusinessDataServiceHelper.loadSingle(isSup ? "bd_suppliergroup" : "bd_customergroup", "id,number,name",
					new QFilter[] { new QFilter("name", "=", comboProp.get(merchantsType)) });
			
			// Every pushed object gets the same group, even when the lookup found none and the
			// group is null.
			for (DynamicObject targetBillObj : changeList) {
				targetBillObj.set("group", supplierGroup);
				
				//判断当前单据的使用组织是否有自由策略的组织
				boolean flag = BdCtrlUtil.isCtrlstrategyFree(dataEntity.getDynamicObject("org").getLong("id"), isSup);
				if(flag){
					//基本信息 控制策略
					targetBillObj.set("ctrlstrategy", "2");
					//银行信息
					DynamicObjectCollection entry_bank = targetBillObj.getDynamicObjectCollection("entry_bank");
					for (DynamicObject bank : entry_bank){
						bank.set("yem_bankorg", dataEntity.getDynamicObject("org").getLong("id"));
					} 
					
					//联络人信息
					DynamicObjectCollection entry_linkman = targetBillObj.getDynamicObjectCollection("entry_linkman");
					
					for (DynamicObject linkman : entry_linkman){
						linkman.set("yem_linkmanorg", dataEntity.getDynamicObject("org").getLong("id"));
					} 
				}
				

			}

		}

	}
	
	/**
	 * 维护客商、供应商可使用组织
	 */
	private void setUseOrgs(DynamicObject bill){
	
		//判断转客商还是转供应商
		String yem_moreclienttype = bill.getString("yem_moreclienttype");
		
		// Assigns use orgs to the customer, the supplier, or both, following the same letter rules
		// as the create and update paths.
		if (yem_moreclienttype.contains("A")) // 客户
		{
			this.setUseOrgs(bill, "bd_customer");
		}

		if (yem_moreclienttype.contains("B") || yem_moreclienttype.contains("C") || yem_moreclienttype.contains("D")
				|| yem_moreclienttype.contains("E") || yem_moreclienttype.contains("F") || yem_moreclienttype.contains("G")) {
			
			this.setUseOrgs(bill,"bd_supplier");
		}
	}
	
	private void setUseOrgs(DynamicObject bill,String baseDataKey){

		
		DynamicObject orgs = bill.getDynamicObject("org");
		// When the bill has no org, orgid stays 0, and that 0 is what gets added to the assignment
		// list below.
		Long orgid = 0L;
		if (null != orgs) {
			orgid = orgs.getLong("id");
		}
			
			//客商或供应商名称
			String yem_merchantstname = bill.getString("yem_merchantstname");
			DynamicObject org = bill.getDynamicObject("org");
			
			//找到刚才新增的客商或供应商
			DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(baseDataKey,
					"id, ctrlstrategy",
					new QFilter[] { new QFilter("name", "=", yem_merchantstname) });
			
			if(baseData != null){
				
				// This check takes the base-data entity number as its second argument, not the
				// supplier flag that the other methods pass.
				if(BdCtrlUtil.isCtrlstrategyFree(org.getLong("id"), baseDataKey)){
					//获取给哪些组织添加可用组织
					List<Long> orgIDs= new ArrayList<Long>();
					
					//指派到新的组织
					DynamicObjectCollection  yem_useorgs = bill.getDynamicObjectCollection("yem_useorgsd");
					//需要添加使用组织的客商ID
					List<Long> dataIDs= new ArrayList<Long>();
					dataIDs.add(baseData.getLong("id"));
					
					// The bill's org id is added once for each selected org. For example, selected
					// orgs 201 and 202 with bill org 100 give the list [201, 100, 202, 100]; an
					// empty selection gives an empty list.
					for (DynamicObject yem_useorg : yem_useorgs){
						DynamicObject fbasedataId = yem_useorg.getDynamicObject("fbasedataId");
						if(fbasedataId != null){
							orgIDs.add(fbasedataId.getLong("id"));
							orgIDs.add(orgid);
						}
					}
					// Assigns the single record to the listed orgs, with the bill's org as the
					// assigning org.
					Map<Long, Map<Long, String>> infos = BaseDataServiceHelper.batchAssignWithDetail(baseDataKey, org.getLong("id"), dataIDs, orgIDs);
					
					// Any entry in the returned map is treated as a failure, and the map itself is
					// appended to the message.
					if(infos.size() > 0){
						this.getOperationResult().setSuccess(false);
						this.getOperationResult().setMessage(baseDataKey + "分配使用组织失败。" + infos);
					}
				}else{
					//不是自由策略，请联系管理员，将控制策略改为自由策略
					
					String ctrlstrategy = baseData.getString("ctrlstrategy");
					// A record whose stored strategy is "2" is saved again as loaded, with only
					// its id and control strategy selected.
					if("2".equals(ctrlstrategy)){
						SaveServiceHelper.save(new DynamicObject[] { baseData });
					}
				}
			}
		
	}

}
