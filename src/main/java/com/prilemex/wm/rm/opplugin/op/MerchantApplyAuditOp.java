/*
 * Handles the audit operation of merchant application bills. At the end of the transaction, each
 * bill is reloaded and its write time is stamped when its access type becomes "B". After the
 * transaction, each bill's customer and/or supplier master data is created (version 1) or updated
 * (later versions) through a BOTP push; the letters in yem_moreclienttype choose the targets. The
 * same pass then assigns use orgs, creates or reuses the delivery and billing addresses, links the
 * address to the customer or supplier, and adds membership group rows. Most lookups match records
 * by merchant name, so the steps depend on one another's saves in this order.
 */
package com.prilemex.wm.rm.opplugin.op;

import com.prilemex.wm.utils.BdCtrlUtil;
import com.prilemex.wm.utils.DynamicObjectUtil;
import com.prilemex.wm.utils.NewVersionHelper;
import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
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
 * @description 商家入驻审核
 */
public class MerchantApplyAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * Registers the two address text fields and the bill address reference so the framework loads
	 * them into the bill objects this operation receives.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("yem_invoiceaddresstext");
		fieldKeys.add("yem_billaddresstext");
		fieldKeys.add("yem_billaddress");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject merchantApply : dataEntities) {
			// The loop variable is replaced by a fresh copy loaded from cache by primary key and
			// entity name, so setWriteTime works on the stored bill and not on the partial object
			// passed to the event.
			merchantApply = BusinessDataServiceHelper.loadSingleFromCache(merchantApply.getPkValue(),
					merchantApply.getDataEntityType().getName());
			// 存全已有版本的写入时间
			setWriteTime(merchantApply);
		}
	}

	/**
	 * The order of steps matters. setUseOrgs, setBillAddressCusOrSup and createMembershipGroup
	 * look up bd_customer and bd_supplier by merchant name, so those records must be pushed or
	 * updated first. setBillAddressCusOrSup finds the bd_address by the billing address text, so
	 * it must run after createBillAddress. createAddress and createBillAddress each save the bill
	 * again.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject merchantApply : dataEntities) {
			merchantApply = BusinessDataServiceHelper.loadSingleFromCache(merchantApply.getPkValue(),
					merchantApply.getDataEntityType().getName());
			// The org with id 100000 is loaded once per bill and is passed as the create org to
			// both new address records.
			DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf("100000"), "bos_org");
			BigDecimal yem_version = merchantApply.getBigDecimal("yem_version");
			// compareTo ignores scale, so a stored 1.00 also counts as the first version. Any
			// other value, such as 2, takes the update path, which works from the master record
			// and the previous version.
			if (yem_version.compareTo(BigDecimal.ONE) == 0) {
				pushCusOrSup(merchantApply);
			} else {
				updateCusOrSup(merchantApply);
			}

			// 设置可用组织
			setUseOrgs(merchantApply);
			// 生成发货地址
			createAddress(merchantApply, org);
			// 生成开票地址
			createBillAddress(merchantApply, org);
			// 添加关联单位
			setBillAddressCusOrSup(merchantApply);

			// Runs last, so the customer and supplier created above can be found by name and
			// linked into the membership group.
			createMembershipGroup(merchantApply);
		}
	}

	/**
	 * The checks use contains on the raw string, so a value such as "A,C" satisfies both tests and
	 * both the customer and the supplier get use orgs assigned.
	 */
	private void setUseOrgs(DynamicObject bill) {
		String yem_moreclienttype = bill.getString("yem_moreclienttype");
		if (yem_moreclienttype.contains("A")) {
			setUseOrgs(bill, "bd_customer");
		}
		if (yem_moreclienttype.contains("B") || yem_moreclienttype.contains("C") || yem_moreclienttype.contains("D")
				|| yem_moreclienttype.contains("E") || yem_moreclienttype.contains("F")
				|| yem_moreclienttype.contains("G")) {
			setUseOrgs(bill, "bd_supplier");
		}
	}

	/**
	 * The base data record is found by name equal to the bill's merchant name, and nothing happens
	 * when no record matches. Under a free control strategy for the bill's org, the record is
	 * assigned to the orgs in yem_useorgs. Otherwise only a control strategy of "2" is rewritten
	 * to "5" and saved.
	 */
	private void setUseOrgs(DynamicObject bill, String baseDataKey) {
		String yem_merchantstname = bill.getString("yem_merchantstname");
		DynamicObject org = bill.getDynamicObject("org");
		DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(baseDataKey, "id, ctrlstrategy",
				new QFilter[] { new QFilter("name", "=", yem_merchantstname) });

		if (baseData != null) {
			// 归属组织 不娶是不还使用控制
			if (BdCtrlUtil.isCtrlstrategyFree(org.getLong("id"), baseDataKey)) {
				DynamicObjectCollection yem_useorgs = bill.getDynamicObjectCollection("yem_useorgs");
				// 基础资料集合
				List<Long> dataIDs = new ArrayList<Long>();
				dataIDs.add(Long.valueOf(baseData.getLong("id")));

				List<Long> orgIDs = new ArrayList<Long>();
				// Rows whose fbasedataId is empty are skipped, so orgIDs can end up empty when no
				// use org is filled in.
				for (DynamicObject yem_useorg : yem_useorgs) {
					DynamicObject fbasedataId = yem_useorg.getDynamicObject("fbasedataId");
					if (fbasedataId != null)
						orgIDs.add(Long.valueOf(fbasedataId.getLong("id")));
				}
				Map<Long, Map<Long, String>> infos = BaseDataServiceHelper
						.batchAssignWithDetail(baseDataKey, org.getLong("id"), dataIDs, orgIDs);
				// Any entry in the returned map counts as a failure. It marks the whole operation
				// unsuccessful and puts the map's text into the message. A later failure for the
				// other type replaces this message.
				if (infos.size() > 0) {
					getOperationResult().setSuccess(false);
					getOperationResult().setMessage(baseDataKey + "分配使用组织失败。" + infos);
				}
			} else {
				// 控制策略为无，那么改为前缀管理
				String ctrlstrategy = baseData.getString("ctrlstrategy");

				if ("2".equals(ctrlstrategy)) {
					baseData.set("ctrlstrategy", "5");
					SaveServiceHelper.save(new DynamicObject[] { baseData });
				}
			}
		}
	}

	/**
	 * 存全已有版本的写入时间
	 * 
	 * @param merchantApply
	 */
	public void setWriteTime(DynamicObject merchantApply) {
		// 判断是不是第一个版本，如果不是（第一个版本就是本身）
		NewVersionHelper newVersionHelper = new NewVersionHelper(merchantApply.getDynamicObjectType().getName());
		// When isChanged returns true, the previous version (version minus one under the same
		// yem_masterid) and the master record are loaded. The master record gets the write time
		// only on a move into access type "B". For example, previous "A" and current "B" stamps
		// the time; previous "B" and current "B" leaves it unchanged. A missing previous version
		// counts as not "B".
		if (newVersionHelper.isChanged()) {
			// 找到上一个版本
			int version = merchantApply.getInt("yem_version") - 1;
			String selectfields = DynamicObjectUtil.getSelectfields("yem_cm_merchantapply", false);
			DynamicObject load = BusinessDataServiceHelper.loadSingle(merchantApply.getDynamicObjectType().getName(),
					selectfields,
					new QFilter[] { new QFilter("yem_version", "=", version),
							new QFilter("yem_masterid", "=", Long.valueOf(merchantApply.getLong("yem_masterid"))) });
			// 重新找到最新版本
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(
					Long.valueOf(merchantApply.getLong("yem_masterid")), "yem_cm_merchantapply");

			if (loadSingle != null) {
				if (load == null || !"B".equals(load.getString("yem_accesstype"))) {
					if ("B".equals(merchantApply.getString("yem_accesstype"))) {
						// 写入时间
						loadSingle.set("yem_writetime", new Date());
					}
				}
				// The master record is updated even when no time was set, so any other field
				// changes already on that loaded object are written too.
				SaveServiceHelper.update(loadSingle);
			}
		} else {
			// 如果是第一个版本
			String accessType = merchantApply.getString("yem_accesstype");
			// First version: the bill itself is stamped and updated, and the write time is set
			// only when its access type is "B".
			if ("B".equals(accessType)) {
				// 写入时间
				merchantApply.set("yem_writetime", new Date());
			}
			SaveServiceHelper.update(merchantApply);

		}
	}

	/**
	 * 添加发货地址到助记码中
	 * @param merchantApply
	 * @param org
	 */
	private void createAddress(DynamicObject merchantApply, DynamicObject org) {
		// Creates an assistant data detail in the group whose number is "address", named by the
		// bill's delivery address text. If saving it fails, an existing detail with the same name
		// is linked instead. If that lookup also finds nothing, the bill keeps its old value and
		// is not saved here.
		DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
		String invoiceaddresstext = merchantApply.getLocaleString("yem_invoiceaddresstext").getLocaleValue();
		DynamicObject assistantdatagroup = BusinessDataServiceHelper
				.loadSingle("bos_assistantdatagroup", "id,number,name",
						new QFilter[] { new QFilter("number", "=", "address") });
		// The current user is recorded as both creator and modifier, with the same moment used for
		// both timestamps.
		long currUserId = RequestContext.get().getCurrUserId();
		newDynamicObject.set("name", invoiceaddresstext);
		newDynamicObject.set("group", assistantdatagroup);
		newDynamicObject.set("createorg", org);
		newDynamicObject.set("ctrlstrategy", 6);
		newDynamicObject.set("enable", 1);
		newDynamicObject.set("status", "C");
		newDynamicObject.set("level", 1);
		newDynamicObject.set("creator", currUserId);
		newDynamicObject.set("createtime", new Date());
		newDynamicObject.set("modifier", currUserId);
		newDynamicObject.set("modifytime", new Date());
		// Saved through the save operation, so its success flag can decide whether the new record
		// or an existing one with the same name is linked.
		OperationResult saveOperate = OperationServiceHelper.executeOperate("save", "bos_assistantdata_detail",
				new DynamicObject[] { newDynamicObject }, OperateOption.create());
		if (!saveOperate.isSuccess()) {
			DynamicObject address = BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail", "id,name",
					new QFilter[] { new QFilter("name", "=", invoiceaddresstext) });
			if (address != null) {
				merchantApply.set("yem_invoiceaddress", address);
				OperationServiceHelper.executeOperate("save", merchantApply.getDynamicObjectType().getName(),
						new DynamicObject[] { merchantApply }, OperateOption.create());
			}
		} else {
			// The saved object itself is linked here, while createBillAddress links by the id
			// taken from getSuccessPkIds.
			merchantApply.set("yem_invoiceaddress", newDynamicObject);
			OperationServiceHelper.executeOperate("save", merchantApply.getDynamicObjectType().getName(),
					new DynamicObject[] { merchantApply }, OperateOption.create());
		}
	}

	/**
	 * 添加开票地址到单据中
	 * @param merchantApply
	 * @param org
	 */
	private void createBillAddress(DynamicObject merchantApply, DynamicObject org) {
		// Follows the same create-or-reuse pattern as createAddress, but for bd_address. The
		// billing address text fills both name and detailaddress, and the result is linked to
		// yem_billaddress.
		DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_address");
		String invoiceaddresstext = merchantApply.getLocaleString("yem_billaddresstext").getLocaleValue();

		long currUserId = RequestContext.get().getCurrUserId();
		newDynamicObject.set("name", invoiceaddresstext);
		newDynamicObject.set("detailaddress", invoiceaddresstext);
		newDynamicObject.set("createorg", org);
		newDynamicObject.set("enable", 1);
		newDynamicObject.set("status", "C");
		newDynamicObject.set("creator", currUserId);
		newDynamicObject.set("createtime", new Date());
		newDynamicObject.set("modifier", currUserId);
		newDynamicObject.set("modifytime", new Date());
		OperationResult saveOperate = OperationServiceHelper.executeOperate("save", "bd_address",
				new DynamicObject[] { newDynamicObject }, OperateOption.create());
		// When the save fails, an existing bd_address with the same name is reused. If none is
		// found, yem_billaddress is left unchanged.
		if (!saveOperate.isSuccess()) {
			DynamicObject address = BusinessDataServiceHelper.loadSingle("bd_address", "id,name",
					new QFilter[] { new QFilter("name", "=", invoiceaddresstext) });
			if (address != null) {
				merchantApply.set("yem_billaddress", address);
				OperationServiceHelper.executeOperate("save", merchantApply.getDynamicObjectType().getName(),
						new DynamicObject[] { merchantApply }, OperateOption.create());
			}
		} else {
			List<Object> successPkIds = saveOperate.getSuccessPkIds();
			// Only one object was saved, so the first success id is the new address's id. It is
			// cast to Long and set as the reference value.
			merchantApply.set("yem_billaddress", ((Long) successPkIds.get(0)).longValue());
			OperationServiceHelper.executeOperate("save", merchantApply.getDynamicObjectType().getName(),
					new DynamicObject[] { merchantApply }, OperateOption.create());
		}
	}

	/**
	 * 关联单位
	 * @param merchantApply
	 */
	private void setBillAddressCusOrSup(DynamicObject merchantApply) {
		// 取出开票地址名称
		String invoiceaddresstext = merchantApply.getLocaleString("yem_billaddresstext").getLocaleValue();
		// 根据名称查询地址
		String addressFields = DynamicObjectUtil.getSelectfields("bd_address", false);
		// Finds the address by the same text that createBillAddress used, which normally returns
		// the record created or reused there. When none exists, nothing is linked or saved.
		DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("bd_address", addressFields,
				new QFilter[] { new QFilter("name", "=", invoiceaddresstext) });
		if (loadSingle != null) {
			String moreClientType = merchantApply.getString("yem_moreclienttype");
			// An empty client type skips both links, but the address is still saved below.
			if (!StringUtil.isEmpty(moreClientType)) {
				// 包含 A-普通采购
				if (moreClientType.contains("A")) {
					String customerFields = DynamicObjectUtil.getSelectfields("bd_customer", false);
					// 根据客户名称查询
					DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", customerFields,
							new QFilter[] { new QFilter("name", "=", merchantApply.getString("yem_merchantstname")) });
					// The customer is looked up by merchant name, so a customer created earlier in
					// this operation is found. When none matches, the flag and link are left
					// untouched.
					if (customer != null) {
						loadSingle.set("iscustomeradd", true);
						loadSingle.set("customer", customer);
					}
				}
				if (moreClientType.contains("B") || moreClientType.contains("C") || moreClientType.contains("D")
						|| moreClientType.contains("E") || moreClientType.contains("F") || moreClientType.contains("G")) {
					String supplierFields = DynamicObjectUtil.getSelectfields("bd_supplier", false);
					// 根据供应商名称查询
					DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", supplierFields,
							new QFilter[] { new QFilter("name", "=", merchantApply.getString("yem_merchantstname")) });
					if (supplier != null) {
						loadSingle.set("issupplieradd", true);
						loadSingle.set("supplier", supplier);
					}
				}
			}
			// The address is saved through the save operation whether or not a customer or
			// supplier link was set, and the result is not checked.
			OperationServiceHelper.executeOperate("save", "bd_address", new DynamicObject[] { loadSingle },
					OperateOption.create());
		}
	}

	/**
	 * Runs only when isChanged returns false, and only fills warehouses that already exist under
	 * the same name. A warehouse row with no name match is skipped here, and no warehouse is
	 * created.
	 */
	private void createWarehouse(DynamicObject merchantApply) {
		NewVersionHelper newVersionHelper = new NewVersionHelper(merchantApply.getDynamicObjectType().getName());
		if (!newVersionHelper.isChanged()) {
			DynamicObjectCollection yem_warehouseinfor = merchantApply.getDynamicObjectCollection("yem_warehouseinfor");
			for (DynamicObject warehouseinfor : yem_warehouseinfor) {
				String yem_warehousename = warehouseinfor.getString("yem_warehousename");
				String selectfields = DynamicObjectUtil.getSelectfields("bd_warehouse", false);
				// The warehouse is matched by name equal to the row's warehouse name.
				DynamicObject bd_warehouse = BusinessDataServiceHelper.loadSingle("bd_warehouse", selectfields,
						new QFilter[] { new QFilter("name", "=", yem_warehousename) });
				if (bd_warehouse != null) {
					// 检查绑定物流供应商是不是空的
					DynamicObject yem_logisticssupplie = bd_warehouse.getDynamicObject("yem_logisticssupplie");
					// 找到当前单据中的物流供应商
					DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "id",
							new QFilter[] { new QFilter("name", "=", merchantApply.getString("yem_merchantstname")) });
					// A warehouse that already has a logistics supplier is left as it is, so an
					// existing binding is never replaced here.
					if (yem_logisticssupplie == null) {
						// 先存入合同编号
						bd_warehouse.set("yem_contract", merchantApply.getString("billno"));
						// 存入商家名称
						bd_warehouse.set("yem_merchants", merchantApply.getLocaleString("yem_merchantstname"));
						// 字段: 源分录id
						bd_warehouse.set("yem_sourceentryid", warehouseinfor.getLong("id"));
						// 字段: 地区
						bd_warehouse.set("yem_area", warehouseinfor.getDynamicObject("yem_region"));
						// 字段: 所在城市县
						bd_warehouse.set("address", warehouseinfor.getString("yem_citycounty"));
						// 字段: 详细地址
						bd_warehouse.set("detailaddress", warehouseinfor.getString("yem_address"));
						// 字段: 仓库负责人
						bd_warehouse.set("principal", warehouseinfor.getDynamicObject("yem_warehouseman"));
						// 字段: 仓库电话
						bd_warehouse.set("telephone", warehouseinfor.getString("yem_warehousetel"));
						// 字段: 绑定物流供应商
						bd_warehouse.set("yem_logisticssupplie", bd_supplier);
						// The warehouse is saved first, so its id can be written back to the
						// application row. The whole bill is then saved once for each bound row.
						SaveServiceHelper.save(new DynamicObject[] { bd_warehouse });
						warehouseinfor.set("yem_warehouseid", bd_warehouse.getLong("id"));
						SaveServiceHelper.save(new DynamicObject[] { merchantApply });
					}
				}
			}
		}
	}

	/**
	 * 更新供应商客户
	 * 
	 * @param merchantApply
	 */
	public void updateCusOrSup(DynamicObject merchantApply) {
		// One PushArgs serves both targets, and the target entity number is set again before each
		// push.
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("yem_cm_merchantapply");
		// 找到入驻信息
		DynamicObject merchant = BusinessDataServiceHelper.loadSingleFromCache(
				Long.valueOf(merchantApply.getLong("yem_masterid")), "yem_cm_merchantapply");
		String yem_moreclienttype = merchantApply.getString("yem_moreclienttype");
		// 包含 A-普通采购
		if (yem_moreclienttype.contains("A")) {
			pushArgs.setTargetEntityNumber("bd_customer");

			List<DynamicObject> updateCustomer = updateSuppAndCust(pushArgs, "bd_customer", merchant);
			// For the customer, the previous version is found the same way as for the supplier
			// below. For example, current version 4 looks for version 3 under the same master id,
			// and that bill's zh_CN merchant name is matched against customer names.
			BigDecimal yem_version = merchantApply.getBigDecimal("yem_version").subtract(BigDecimal.ONE);
			String name = merchantApply.getDataEntityType().getName();
			DynamicObject source = BusinessDataServiceHelper.loadSingle(name, "id,yem_merchantstname",
					new QFilter[] {
							new QFilter("yem_version", "=", yem_version)
									.and(new QFilter("yem_masterid", "=",
											Long.valueOf(merchantApply.getLong("yem_masterid")))) });
			if (source == null)
				source = merchantApply;
			DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", "id", new QFilter[] {
					new QFilter("name", "=", source.getLocaleString("yem_merchantstname").getLocaleValue_zh_CN()) });

			// An existing customer is reloaded in full and overwritten field by field with the
			// pushed values. A failure there throws, while a failure when saving a new customer
			// only marks the operation as failed.
			if (customer != null) {
				customer = BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(),
						customer.getDataEntityType().getName());
				changeSuppAndCust(updateCustomer, customer);
			} else {
				// No customer matched, so the pushed objects are saved as new customers after
				// their group and org-related defaults are filled.
				setEntryDefault("bd_customer", updateCustomer, merchantApply);
				OperateOption saveOption = OperateOption.create();
				OperationResult saveOperate = OperationServiceHelper.executeOperate("save", "bd_customer",
						(DynamicObject[]) updateCustomer.toArray(new DynamicObject[0]), saveOption);
				if (!saveOperate.isSuccess()) {
					getOperationResult().setSuccess(false);
					getOperationResult().setMessage(name + "保存失败。" + YEM.getOpMsg(saveOperate));
				}
			}
		}

		// 包含 B-网品套采,C-A品采, D-B品采,E-C品采, F-D品采 ,G-O品采
		if (yem_moreclienttype.contains("B") || yem_moreclienttype.contains("C") || yem_moreclienttype.contains("D")
				|| yem_moreclienttype.contains("E") || yem_moreclienttype.contains("F")
				|| yem_moreclienttype.contains("G")) {
			pushArgs.setTargetEntityNumber("bd_supplier");
			List<DynamicObject> updateSupplier = updateSuppAndCust(pushArgs, "bd_supplier", merchant);
			BigDecimal yem_version = merchantApply.getBigDecimal("yem_version").subtract(BigDecimal.ONE);
			String name = merchantApply.getDataEntityType().getName();
			// The existing supplier is found through the previous version's merchant name, so a
			// renamed merchant still matches; without a previous version the current bill is used.
			DynamicObject source = BusinessDataServiceHelper.loadSingle(name, "id,yem_merchantstname",
					new QFilter[] {
							new QFilter("yem_version", "=", yem_version)
									.and(new QFilter("yem_masterid", "=",
											Long.valueOf(merchantApply.getLong("yem_masterid")))) });
			if (source == null)
				source = merchantApply;
			DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "id", new QFilter[] {
					new QFilter("name", "=", source.getLocaleString("yem_merchantstname").getLocaleValue_zh_CN()) });
			if (supplier != null) {
				supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(),
						supplier.getDataEntityType().getName());
				changeSuppAndCust(updateSupplier, supplier);
			} else {
				setEntryDefault("bd_supplier", updateSupplier, merchantApply);
				OperateOption saveOption = OperateOption.create();
				OperationResult saveOperate = OperationServiceHelper.executeOperate("save", "bd_supplier",
						(DynamicObject[]) updateSupplier.toArray(new DynamicObject[0]), saveOption);
				if (!saveOperate.isSuccess()) {
					getOperationResult().setSuccess(false);
					getOperationResult().setMessage(name + "保存失败。" + YEM.getOpMsg(saveOperate));
				}
			}

		}

		// Indexes the warehouses whose contract number equals the master bill's number by id, so
		// each application row can find its bound warehouse through yem_warehouseid.
		Map<Long, DynamicObject> map = new HashMap<Long, DynamicObject>();
		String selectfields = DynamicObjectUtil.getSelectfields("bd_warehouse", false);
		// 根据合同号找到仓库
		DynamicObject[] loads = BusinessDataServiceHelper.load("bd_warehouse", selectfields,
				new QFilter[] { new QFilter("yem_contract", "=", merchant.get("billno")) });
		for (DynamicObject load : loads) {
			map.put(load.getLong("id"), load);
		}

		DynamicObjectCollection warehouseInfors = merchant.getDynamicObjectCollection("yem_warehouseinfor");
		for (DynamicObject warehouseInfor : warehouseInfors) {
			// A row whose yem_warehouseid is 0 or points to a warehouse outside this contract gets
			// null here and is treated as unbound.
			DynamicObject warehouseId = map.get(warehouseInfor.getLong("yem_warehouseid"));
			// 仓库是不是空的
			if (warehouseId == null) {
				// 判断仓库中有没有相同名称的 有的话不传递
				String yem_warehousename = warehouseInfor.getString("yem_warehousename");
				DynamicObject bd_warehouse = BusinessDataServiceHelper.loadSingle("bd_warehouse", selectfields,
						new QFilter[] { new QFilter("name", "=", yem_warehousename) });
				// An unbound row whose name matches an existing warehouse binds that warehouse:
				// its fields are filled, it is saved, and the id is written back to the master
				// row.
				if (bd_warehouse != null) {
					// 找到当前单据中的物流供应商
					DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "id",
							new QFilter[] { new QFilter("name", "=", merchantApply.getString("yem_merchantstname")) });
					// 修改名称
					bd_warehouse.set("name", warehouseInfor.getString("yem_warehousename"));
					// 先存入合同编号
					bd_warehouse.set("yem_contract", merchant.getString("billno"));
					// 存入商家名称
					bd_warehouse.set("yem_merchants", merchantApply.getLocaleString("yem_merchantstname"));
					// 字段: 源分录id
					bd_warehouse.set("yem_sourceentryid", warehouseInfor.getLong("id"));
					// 字段: 地区
					bd_warehouse.set("yem_area", warehouseInfor.getDynamicObject("yem_region"));
					// 字段: 所在城市县
					bd_warehouse.set("address", warehouseInfor.getString("yem_citycounty"));
					// 字段: 详细地址
					bd_warehouse.set("detailaddress", warehouseInfor.getString("yem_address"));
					// 字段: 仓库负责人
					bd_warehouse.set("principal", warehouseInfor.getDynamicObject("yem_warehouseman"));
					// 字段: 仓库电话
					bd_warehouse.set("telephone", warehouseInfor.getString("yem_warehousetel"));
					// 字段: 绑定物流供应商
					bd_warehouse.set("yem_logisticssupplie", bd_supplier);
					SaveServiceHelper.save(new DynamicObject[] { bd_warehouse });
					warehouseInfor.set("yem_warehouseid", bd_warehouse.getLong("id"));
					SaveServiceHelper.save(new DynamicObject[] { merchant });
				} else {
					// No warehouse has the row's name, so a new warehouse is pushed from the
					// master bill. The push selects the whole bill, not only this row.
					PushArgs pushArgs1 = new PushArgs();
					pushArgs1.setSourceEntityNumber(merchant.getDataEntityType().getName());
					pushArgs1.setTargetEntityNumber("bd_warehouse");
					generateSuppAndCust(pushArgs1, "bd_warehouse", "仓库", merchant);
				}
			} else {

				// Here the supplier is looked up by the master record's merchant name, while the
				// unbound branch above uses the current bill's name.
				DynamicObject yem_logisticssupplie = warehouseId.getDynamicObject("yem_logisticssupplie");
				DynamicObject newsupplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "id",
						new QFilter[] { new QFilter("name", "=", merchant.getString("yem_merchantstname")) });

				// A bound warehouse is refreshed only while it still has no logistics supplier. It
				// is reloaded in full before its name, address, contact, group and merchant fields
				// are overwritten from the row.
				if (warehouseId != null && yem_logisticssupplie == null) {
					warehouseId = BusinessDataServiceHelper.loadSingle(warehouseId.getPkValue(),
							warehouseId.getDynamicObjectType().getName());
					warehouseId.set("name", warehouseInfor.getString("yem_warehousename"));
					warehouseId.set("yem_area", warehouseInfor.getDynamicObject("yem_region"));
					warehouseId.set("address", warehouseInfor.getString("yem_citycounty"));
					warehouseId.set("detailaddress", warehouseInfor.getString("yem_address"));
					warehouseId.set("principal", warehouseInfor.getDynamicObject("yem_warehouseman"));
					warehouseId.set("telephone", warehouseInfor.getString("yem_warehousetel"));
					warehouseId.set("group", warehouseInfor.getDynamicObject("yem_warehousegroup"));

					ILocaleString yem_merchantstname = merchant.getLocaleString("yem_merchantstname");
					warehouseId.set("yem_merchants", yem_merchantstname);
					warehouseId.set("yem_logisticssupplie", newsupplier);
					OperationServiceHelper.executeOperate("save", "bd_warehouse",
							new DynamicObject[] { warehouseId }, OperateOption.create());
				}
			}
		}

	}

	/**
	 * Fills defaults on newly pushed customers or suppliers before they are saved, and does
	 * nothing for bd_warehouse. The group is found by name equal to the display text of the bill's
	 * yem_merchantstype option, for example option value "1" with label "X" gives the group named
	 * "X".
	 */
	private void setEntryDefault(String type, List<DynamicObject> updateCustomer, DynamicObject merchantApply) {
		if (!"bd_warehouse".equals(type)) {
			Boolean isSup = "bd_supplier".equals(type);
			String merchantsType = merchantApply.getString("yem_merchantstype");
			// The supplier or customer group is found by the display text of the yem_merchantstype
			// option.
			Map<String, String> comboProp = YEM.getComboProp(merchantApply.getDataEntityType(), "yem_merchantstype",
					false, false);
			DynamicObject supplierGroup = BusinessDataServiceHelper.loadSingle(
					isSup ? "bd_suppliergroup" : "bd_customergroup", "id,number,name",
					new QFilter[] { new QFilter("name", "=", comboProp.get(merchantsType)) });
			for (DynamicObject targetBillObj : updateCustomer) {
				targetBillObj.set("group", supplierGroup);
				// 归属组织 不娶是不还使用控制
				boolean flag = BdCtrlUtil
						.isCtrlstrategyFree(merchantApply.getDynamicObject("org").getLong("id"), isSup);
				// When the bill's org uses a free control strategy, each record gets control
				// strategy "2", and every bank and contact row is tagged with the org id.
				if (flag) {
					targetBillObj.set("ctrlstrategy", "2");
					DynamicObjectCollection entry_bank = targetBillObj.getDynamicObjectCollection("entry_bank");
					for (DynamicObject bank : entry_bank) {
						bank.set("yem_bankorg", merchantApply.getDynamicObject("org").getLong("id"));
					}
					DynamicObjectCollection entry_linkman = targetBillObj.getDynamicObjectCollection("entry_linkman");
					for (DynamicObject linkman : entry_linkman) {
						linkman.set("yem_linkmanorg", merchantApply.getDynamicObject("org").getLong("id"));
					}
				}
			}
		}
	}

	/**
	 * Each pushed object is copied onto the same existing record, which is then saved. With
	 * several pushed objects, later ones overwrite earlier values. A failed save throws
	 * KDBizException, which leaves afterExecuteOperationTransaction and skips the remaining steps
	 * and bills.
	 */
	private void changeSuppAndCust(List<DynamicObject> updateCustomer, DynamicObject customer) {
		for (DynamicObject supplier : updateCustomer) {
			copyChange2SrcByVersionRelData(supplier, customer);
			OperationResult result2 = SaveServiceHelper.saveOperate(customer.getDataEntityType().getName(),
					new DynamicObject[] { customer }, OperateOption.create());
			if (!result2.isSuccess()) {
				throw new KDBizException(customer.getDataEntityType().getName() + "更新失败");
			}
		}
	}

	/**
	 * 将下级数据，同步更新到本级，由于本级与下级单据类型不同，所以根据单据的字段属性类型来决议字段的更新
	 * 
	 * @param from 源数据
	 * @param to   目标数据
	 */
	private void copyChange2SrcByVersionRelData(DynamicObject from, DynamicObject to) {

		// Walks the target's properties and copies only those that the source also has. Each kind
		// of property is handled in its own way: entries, multi-select base data, locale text, and
		// plain values.
		DynamicObjectType toType = to.getDynamicObjectType();
		DataEntityPropertyCollection toProperties = toType.getProperties();
		DynamicObjectType fromType = from.getDynamicObjectType();
		DataEntityPropertyCollection fromProperties = fromType.getProperties();

		for (IDataEntityProperty toProperty : toProperties) {

			String name = toProperty.getName();
			if (!fromProperties.containsKey(name)) {
				continue;
			}
			// 子单据体
			if (toProperty instanceof EntryProp) {
				// Only the contact and bank entries are rebuilt, and createEntry takes their rows
				// from the merchant applications, not from the pushed object. Any other entry on
				// the target keeps its rows.
				if ("entry_linkman".equals(name) || "entry_bank".equals(name)) createEntry(from, to, name);
			} else if (toProperty instanceof MulBasedataProp) {
				// 多选基础资料
				DynamicObjectCollection toColls = (DynamicObjectCollection) to.get(name);
				// The target's multi-select list is cleared and refilled with the source's row
				// objects as they are.
				toColls.clear();
				DynamicObjectCollection fromColls = (DynamicObjectCollection) from.get(name);
				for (DynamicObject coll : fromColls) {
					toColls.add(coll);
				}
			} else if (toProperty instanceof DynamicLocaleProperty) {
				// 多语言
				DynamicLocaleProperty localeProperty = (DynamicLocaleProperty) toProperty;
				IDataEntityType itemType = localeProperty.getItemType();
				ISimpleProperty primaryKey = itemType.getPrimaryKey();

				DynamicObjectCollection toColls = (DynamicObjectCollection) to.get(name);
				toColls.clear();
				DynamicObjectType toDynamicObjectType = toColls.getDynamicObjectType();
				DynamicObjectCollection fromColls = (DynamicObjectCollection) from.get(name);
				// Each locale row is copied into a new object of the target's row type, and its
				// primary key is reset, so the target gets its own rows instead of sharing the
				// source's.
				for (DynamicObject coll : fromColls) {
					// 注意多种语言字段，避免两个是同一个引用
					DynamicObject mulBaseData = new DynamicObject(toDynamicObjectType);
					copyChange2SrcByVersionRelData(coll, mulBaseData);
					primaryKey.resetValue(mulBaseData);
					toColls.add(mulBaseData);
				}
			} else {
				// Null source values never clear a target value. The id, number, control strategy
				// and business partner keep the existing record's values, so its identity and code
				// survive the update.
				if (from.get(name) != null && !"id".equals(name) && !"number".equals(name) && !"ctrlstrategy".equals(name)
						&& !"bizpartner_id".equals(name)) {
					to.set(name, from.get(name));
				}
			}
		}
	}

	/**
	 * Rebuilds the named entry of the target from every merchant application whose merchant name
	 * equals the target's name (its master record only, not older versions), oldest first by
	 * createtime, so rows build up across applications.
	 * For example, two applications with 2 and 1 contacts give 3 linkman rows, and the first row
	 * of the oldest one becomes the default.
	 */
	private void createEntry(DynamicObject from, DynamicObject to, String name) {
		// The target's entity name decides between supplier and customer. That choice affects the
		// control strategy check and the choice of the linkman material field.
		String strname = to.getDataEntityType().getName();
		Boolean isSup = strname.equals("bd_supplier");
		DynamicObjectCollection toDynamicObjectCollection = to.getDynamicObjectCollection(name);
		toDynamicObjectCollection.clear();
		// 查询入驻信息
		String selectFields = DynamicObjectUtil.getSelectfields("yem_cm_merchantapply", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "yem_cm_merchantapply", "yem_personinfor",
				false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "yem_cm_merchantapply", "yem_bankinfor",
				false);
		// Loads every application, including all versions, whose merchant name equals the target's
		// name, together with their person and bank entries, ordered by createtime.
		DynamicObject[] cm_merchantapply = BusinessDataServiceHelper.load("yem_cm_merchantapply", selectFields,
				new QFilter[] { new QFilter("yem_merchantstname", "=", to.getString("name")) }, "createtime");
		// 找到信息的商家名称和供应商/客户的名称一样的入驻信息
		for (DynamicObject merchantapply : cm_merchantapply) {
			long masterId = merchantapply.getLong("yem_masterid");
			// Keeps a record only when it has no master id or is its own master. For example, id
			// 10 with master 10 is kept, and id 20 with master 10 is skipped.
			if (masterId != 0L && masterId != merchantapply.getLong("id")) {
				continue;
			}
			// 归属组织 不娶是不还使用控制
			boolean flag = BdCtrlUtil
					.isCtrlstrategyFree(merchantapply.getDynamicObject("org").getLong("id"), isSup);

			if (name.equals("entry_linkman")) {
				DynamicObjectCollection yem_personinfor = merchantapply.getDynamicObjectCollection("yem_personinfor");
				for (DynamicObject personinfor : yem_personinfor) {
					DynamicObject addNew = toDynamicObjectCollection.addNew();
					addNew.set("yem_dept", personinfor.getDynamicObject("yem_dept"));
					DynamicObjectCollection yem_material = personinfor.getDynamicObjectCollection("yem_material");
					// A new collection is built so that material rows without fbasedataId are
					// dropped, and each kept row carries both the object and its primary key.
					DynamicObjectCollection usersForDisplay = new DynamicObjectCollection();
					for (DynamicObject material : yem_material) {
						DynamicObject newCol = new DynamicObject(yem_material.getDynamicObjectType());
						DynamicObject dynamicObject = material.getDynamicObject("fbasedataId");
						if (dynamicObject != null) {
							newCol.set("fbasedataId", dynamicObject);
							newCol.set("fbasedataid_id", dynamicObject.getPkValue());
							usersForDisplay.add(newCol);
						}
					}
					// Customers store the contact's materials in yem_morematerial, and any other
					// target uses yem_morematerialsupp.
					if (strname.equals("bd_customer")) {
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
					if(flag) {
						addNew.set("yem_linkmanorg", merchantapply.getDynamicObject("org"));
					}
				}
			}
			if (name.equals("entry_bank")) {
				DynamicObjectCollection yem_bankinfor = merchantapply.getDynamicObjectCollection("yem_bankinfor");
				for (DynamicObject bankinfor : yem_bankinfor) {
					DynamicObject addNew = toDynamicObjectCollection.addNew();
					addNew.set("bankaccount", bankinfor.getString("yem_bankaccount"));
					addNew.set("accountname", bankinfor.getLocaleString("yem_accountname").getLocaleValue());
					addNew.set("iban", bankinfor.getString("yem_iban"));
					addNew.set("bank", bankinfor.getDynamicObject("yem_bank"));
					addNew.set("currency", bankinfor.getDynamicObject("yem_currency"));
					if (flag) {
						addNew.set("yem_bankorg", merchantapply.getDynamicObject("org"));
					}
				}
			}
		}
		// Only the first row, which comes from the oldest kept application, becomes the default.
		// An empty entry gets no default.
		if (toDynamicObjectCollection.size() > 0) {
			if (name.equals("entry_linkman")) {
				((DynamicObject) toDynamicObjectCollection.get(0)).set("isdefault_linkman", true);
			} else if (name.equals("entry_bank")) {
				((DynamicObject) toDynamicObjectCollection.get(0)).set("isdefault_bank", true);
			}
		}
	}

	/**
	 * Pushes the given bill to the target type, with the bill's org as default org and permission
	 * treated as granted. It returns the converted objects unsaved, with referenced data loaded
	 * through BusinessDataReader. The push result's success is not checked, so the list may be
	 * empty, and the callers then copy or save nothing.
	 */
	private List<DynamicObject> updateSuppAndCust(PushArgs pushArgs, String type, DynamicObject merchantApply) {
		pushArgs.setHasRight(true);
		// The org's primary key is read through its string form and parsed as a Long.
		pushArgs.setDefOrgId(Long.valueOf(merchantApply.getDynamicObject("org").getPkValue().toString()));
		pushArgs.setBuildConvReport(true);
		List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();
		ListSelectedRow srcBill1 = new ListSelectedRow(merchantApply.getPkValue());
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
		return targetBillObjs;
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	/**
	 * First version: for each target type, an existing record with the same merchant name is
	 * updated through push-and-copy, and otherwise a new record is pushed and saved. Because
	 * pushArgs is shared, a default org set by updateSuppAndCust in the customer branch stays set
	 * for the supplier push.
	 */
	private void pushCusOrSup(DynamicObject merchantApply) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(merchantApply.getDataEntityType().getName());
		String yem_moreclienttype = merchantApply.getString("yem_moreclienttype");
		String yem_merchantstname = merchantApply.getString("yem_merchantstname");
		// 包含 A-普通采购
		if (yem_moreclienttype.contains("A")) {
			pushArgs.setTargetEntityNumber("bd_customer");
			DynamicObject bd_customer = BusinessDataServiceHelper.loadSingle("bd_customer", "id",
					new QFilter[] { new QFilter("name", "=", yem_merchantstname) });
			if (bd_customer == null) {
				generateSuppAndCust(pushArgs, "bd_customer", "客户", merchantApply);
			} else {
				bd_customer = BusinessDataServiceHelper.loadSingleFromCache(bd_customer.getPkValue(), "bd_customer");
				List<DynamicObject> updateCustomer = updateSuppAndCust(pushArgs, "bd_customer", merchantApply);
				changeSuppAndCust(updateCustomer, bd_customer);
			}
		}
		// 包含 B-网品套采,C-A品采, D-B品采,E-C品采, F-D品采 ,G-O品采
		if (yem_moreclienttype.contains("B") || yem_moreclienttype.contains("C") || yem_moreclienttype.contains("D")
				|| yem_moreclienttype.contains("E") || yem_moreclienttype.contains("F")
				|| yem_moreclienttype.contains("G")) {
			pushArgs.setTargetEntityNumber("bd_supplier");
			DynamicObject bd_supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "id",
					new QFilter[] { new QFilter("name", "=", yem_merchantstname) });
			if (bd_supplier == null) {
				generateSuppAndCust(pushArgs, "bd_supplier", "供应商", merchantApply);
			} else {
				bd_supplier = BusinessDataServiceHelper.loadSingleFromCache(bd_supplier.getPkValue(), "bd_supplier");
				List<DynamicObject> updateCustomer = updateSuppAndCust(pushArgs, "bd_supplier", merchantApply);
				changeSuppAndCust(updateCustomer, bd_supplier);
			}
		}
		// 包含 C-A品采 生成仓库信息
		if (yem_moreclienttype.contains("C")) {
			createWarehouse(merchantApply);
		}
	}

	/**
	 * Pushes the bill to the target type, adds classification and control strategy data to the
	 * first converted customer or supplier, and saves all converted objects. The name argument
	 * only labels the failure message.
	 */
	private void generateSuppAndCust(PushArgs pushArgs, String type, String name, DynamicObject merchantApply) {
		pushArgs.setHasRight(true);
		pushArgs.setBuildConvReport(true);
		List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();
		ListSelectedRow srcBill1 = new ListSelectedRow(merchantApply.getPkValue());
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
		// Warehouses skip this block and are saved exactly as converted.
		if (!"bd_warehouse".equals(type)) {
			Boolean isSup = type.equals("bd_supplier");
			DynamicObject yemClassifycustomer = merchantApply.getDynamicObject("yem_classifycustomer");
			DynamicObject yemClassifysupplier = merchantApply.getDynamicObject("yem_classifysupplier");
			// 客户商品标准
			if (null != yemClassifycustomer && !isSup && !targetBillObjs.isEmpty()) {
				DynamicObject standard = yemClassifycustomer.getDynamicObject("standard");
				long classifycustomerid = yemClassifycustomer.getLong("id");
				DynamicObject customer = targetBillObjs.get(0);
				DynamicObjectCollection entryGroupstandard = customer.getDynamicObjectCollection("entry_groupstandard");
				DynamicObject dynamicObject = entryGroupstandard.addNew();
				dynamicObject.set("standardid", standard);
				dynamicObject.set("groupid", classifycustomerid);
				// 归属组织 不娶是不还使用控制
				boolean flag = BdCtrlUtil
						.isCtrlstrategyFree(merchantApply.getDynamicObject("org").getLong("id"), isSup);
				if (flag) {
					customer.set("ctrlstrategy", "2");
					DynamicObjectCollection entry_bank = customer.getDynamicObjectCollection("entry_bank");
					for (DynamicObject bank : entry_bank) {
						bank.set("yem_bankorg", merchantApply.getDynamicObject("org").getLong("id"));
					}
					DynamicObjectCollection entry_linkman = customer.getDynamicObjectCollection("entry_linkman");
					for (DynamicObject linkman : entry_linkman) {
						linkman.set("yem_linkmanorg", merchantApply.getDynamicObject("org").getLong("id"));
					}
				}
			}
			// 供应商商品标准
			if (null != yemClassifysupplier && isSup && !targetBillObjs.isEmpty()) {
				DynamicObject standard = yemClassifysupplier.getDynamicObject("standard");
				long classifysupplierLong = yemClassifysupplier.getLong("id");
				DynamicObject supplier = targetBillObjs.get(0);
				DynamicObjectCollection entryGroupstandard = supplier.getDynamicObjectCollection("entry_groupstandard");
				DynamicObject dynamicObject = entryGroupstandard.addNew();
				dynamicObject.set("standardid", standard);
				dynamicObject.set("groupid", classifysupplierLong);
				// 归属组织 不娶是不还使用控制
				boolean flag = BdCtrlUtil
						.isCtrlstrategyFree(merchantApply.getDynamicObject("org").getLong("id"), isSup);
				if (flag) {
					supplier.set("ctrlstrategy", "2");
					DynamicObjectCollection entry_bank = supplier.getDynamicObjectCollection("entry_bank");
					for (DynamicObject bank : entry_bank) {
						bank.set("yem_bankorg", merchantApply.getDynamicObject("org").getLong("id"));
					}
					DynamicObjectCollection entry_linkman = supplier.getDynamicObjectCollection("entry_linkman");
					for (DynamicObject linkman : entry_linkman) {
						linkman.set("yem_linkmanorg", merchantApply.getDynamicObject("org").getLong("id"));
					}
				}
			}
		}
		OperateOption saveOption = OperateOption.create();
		OperationResult saveOperate = OperationServiceHelper.executeOperate("save", type,
				(DynamicObject[]) targetBillObjs.toArray(new DynamicObject[0]), saveOption);
		// A failed save does not throw here. It marks the operation unsuccessful and sets a
		// message with the label and the save errors from YEM.getOpMsg.
		if (!saveOperate.isSuccess()) {
			getOperationResult().setSuccess(false);
			getOperationResult().setMessage(name + "保存失败。" + YEM.getOpMsg(saveOperate));
		}
	}

	/**
	 * 根据入驻信息中同方/关联公司的信息，在会员集团中生成对应的信息
	 * 
	 * @param merchantApply
	 */
	private void createMembershipGroup(DynamicObject merchantApply) {
		// Works only when the bill references a membership group, which is reloaded in full. At
		// most one customer row and one supplier row are added, each only when the group has no
		// row of that type with the same name.
		String typeNumber1 = "";
		String typeNumber2 = "";
		Boolean flag1 = true;
		Boolean flag2 = true;
		DynamicObject membershipf7 = merchantApply.getDynamicObject("yem_membershipf7");
		if (null != membershipf7) {
			membershipf7 = BusinessDataServiceHelper.loadSingle(membershipf7.getPkValue(),
					membershipf7.getDynamicObjectType().getName());
			// Matching uses yem_merchantstnames, which may hold a different value from the
			// yem_merchantstname used by the other methods.
			String merchantstName = merchantApply.getString("yem_merchantstnames");
			String moreclientType = merchantApply.getString("yem_moreclienttype");
			// The client type is split on commas here, while other methods test the raw string; in
			// this method any of "B" to "G" counts as supplier.
			String[] split = StringUtil.split(moreclientType, ",");
			List<String> asList = Arrays.asList(split);
			//如果是客户选型
			if(asList.contains("A")) {
				typeNumber1 = "bd_customer";
			}
			//如果是供应商选型
			if (asList.contains("B") || asList.contains("C") || asList.contains("D")
					|| asList.contains("E") || asList.contains("F") || asList.contains("G")) {
				typeNumber2 = "bd_supplier";
			}
			//查询会员集团中是否有相同的信息
			DynamicObjectCollection relatedCompanys = membershipf7.getDynamicObjectCollection("yem_relatedcompany");
			// A row blocks adding only when both its type and its linked record's name match. For
			// example, an existing (bd_customer, "N") with type "A,B" and name "N" adds only a
			// bd_supplier row.
			for (DynamicObject relatedCompany : relatedCompanys) {
				//如果有相同的信息，将flag置为false
				String merchnameType = relatedCompany.getString("yem_merchnametype");
				DynamicObject merchName = relatedCompany.getDynamicObject("yem_merchname");
				if (null != merchName) {
					if (merchnameType.equals("bd_customer") && merchantstName.equals(merchName.getString("name")))
						flag1 = false;
					if (merchnameType.equals("bd_supplier") && merchantstName.equals(merchName.getString("name")))
						flag2 = false;
				}
			}
			//如果没有相同的同方，添加同方
			if (flag1 && StringUtil.isNotEmpty(typeNumber1)) {
				DynamicObject addNew = relatedCompanys.addNew();

				// The new row's record is looked up by name and may be null. The row is still
				// added with its type set.
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(typeNumber1, "id",
						new QFilter[] { new QFilter("name", "=", merchantstName) });
				addNew.set("yem_merchnametype", typeNumber1);
				addNew.set("yem_merchname", loadSingle);
			}
			//如果没有相同的关联公司，添加关联公司
			if (flag2 && StringUtil.isNotEmpty(typeNumber2)) {
				DynamicObject addNew = relatedCompanys.addNew();
				DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(typeNumber2, "id",
						new QFilter[] { new QFilter("name", "=", merchantstName) });
				addNew.set("yem_merchnametype", typeNumber2);
				addNew.set("yem_merchname", loadSingle);
			}
			// The membership group is saved even when no row was added.
			SaveServiceHelper.save(new DynamicObject[] { membershipf7 });
		}
	}
}
