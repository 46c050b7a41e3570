/*
 * Static helpers shared by form plugins: exchange-rate and unit-conversion lookups, org
 * initialisation and app parameter reads, current user and department defaults, copying
 * attachments and approval rows between bills, F7 list filtering, and summing claimed amounts for
 * invoices and orders. The methods hold no state of their own; the only shared data are the two
 * public character arrays used when building attachment storage paths. The claimed-amount methods
 * share one pattern: query matching bills by id only, reload each bill in full, re-check its
 * entries, then convert each amount into the currency the caller passes. getInvoiceCalClaimed
 * combines getInvoiceClaimed and getInvoiceYSkClaimed and saves the invoice.
 */
package com.prilemex.wm.utils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.FileNameUtils;

public class CommonUtils {

	/**
	 * Returns ONE unless both currency ids are nonzero and differ. A table id of 0 means the rate
	 * table is taken from the org's cas_cashmgtinit record; if the org has no such record the
	 * result stays ONE. A null date becomes the current time. The currency ids and the table id
	 * must be non-null because longValue is called on them, and orgId too when the table id is 0.
	 */
	public static BigDecimal getExchangeRate(Long exchangeRateTableId, Long sourceCurrencyId, Long targetCurrencyId,
			Long orgId, Date date) {
		BigDecimal exchangeRate = BigDecimal.ONE;
		if (date == null)
			date = new Date();
		if (((sourceCurrencyId.longValue() != 0L) && (targetCurrencyId.longValue() != 0L)
				&& (sourceCurrencyId != targetCurrencyId))) {
			if (sourceCurrencyId.equals(targetCurrencyId))
				return exchangeRate;
			// Example: table 0 for an org whose init record references a rate table, so that
			// table's id is used for the lookup.
			if (exchangeRateTableId.longValue() == 0L) {
				if (getExrateTable(orgId.longValue()) != null) {
					exchangeRateTableId = Long.valueOf(getExrateTable(orgId.longValue()).getLong("id"));
					exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId,
							targetCurrencyId, date);
				}
			} else {
				exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId,
						targetCurrencyId, date);
			}
			return exchangeRate;
		}
		return exchangeRate;
	}

	/**
	 * Reads the standardcurrency reference from the org's cash-management init record; null when
	 * the org has none.
	 */
	public static DynamicObject getStandardCurrency(long orgId) {
		DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
		if (systemStatusCtrol == null)
			return null;
		return systemStatusCtrol.getDynamicObject("standardcurrency");
	}

	/**
	 * Reads the exratetable reference from the same init record; getExchangeRate relies on the
	 * null result to keep its default rate of ONE.
	 */
	public static DynamicObject getExrateTable(long orgId) {
		DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
		if (systemStatusCtrol == null) {
			return null;
		}
		return systemStatusCtrol.getDynamicObject("exratetable");
	}

	/**
	 * Queries only ids first, then loads the first match in full so references such as
	 * standardcurrency and exratetable are populated. If the org has several init records, only
	 * the first returned row is used; none gives null.
	 */
	private static DynamicObject getSystemStatusCtrol(long orgId) {
		QFilter[] filters = new QFilter[] { new QFilter("org", "=", Long.valueOf(orgId)) };

		DynamicObjectCollection CasInitColl = QueryServiceHelper.query("cas_cashmgtinit", "id", filters);

		if (CasInitColl.size() == 0)
			return null;
		DynamicObject ArInit = BusinessDataServiceHelper.loadSingle(
				Long.valueOf(((DynamicObject) CasInitColl.get(0)).getLong("id")), "cas_cashmgtinit");

		return ArInit;
	}

	/**
	 * Same two-step lookup as getSystemStatusCtrol, but on the entity named by SystemType and only
	 * for records whose isfinishinit flag is true, so an org that has not finished initialisation
	 * gets null.
	 */
	public static DynamicObject getInitialization(long orgId, String SystemType) {
		QFilter qFilter = new QFilter("org", "=", Long.valueOf(orgId));
		QFilter qFilter1 = new QFilter("isfinishinit", "=", Boolean.valueOf(true));
		DynamicObjectCollection CasInitColl = QueryServiceHelper.query(SystemType, "id",
				new QFilter[] { qFilter, qFilter1 });

		if (CasInitColl.size() > 0) {
			DynamicObject ArInit = BusinessDataServiceHelper.loadSingle(
					Long.valueOf(((DynamicObject) CasInitColl.get(0)).getLong("id")), SystemType);
			return ArInit;
		}
		return null;
	}

	public static boolean getParameterBoolean(long orgId, String key) {
		Object value = SystemParamServiceHelper.getAppParameter("075YJT9UL49+", "075YOP7VS1VC", Long.valueOf(orgId), key);

		// An unset parameter reads as false; a set value must be a Boolean or the cast throws
		// ClassCastException.
		return (value != null) && (((Boolean) value).booleanValue());
	}

	public static int getParameterInteger(long orgId, String key) {
		Object value = SystemParamServiceHelper.getAppParameter("075YJT9UL49+", "075YOP7VS1VC", Long.valueOf(orgId), key);
		if (value == null) {
			return 0;
		}
		// An unset parameter gives 0; any other value is parsed from its text, so non-integer text
		// throws NumberFormatException.
		return Integer.parseInt(value.toString());
	}

	/**
	 * Stores the object's primary key, or null to clear the field. The write sits between
	 * beginInit and endInit, the model's initialisation mode, and updateView is called afterwards
	 * so the control shows the new value.
	 */
	public static void setValue(IDataModel model, IFormView view, String field, DynamicObject value) {
		model.beginInit();
		model.setValue(field, value == null ? null : value.getPkValue());
		model.endInit();

		view.updateView(field);
	}

	public static Long getCurrentUserId() {
		Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
		return currentUserId;
	}

	public static DynamicObject getCurrentUser() {
		Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
		// Loads the bos_user record for the request's user id from the cache rather than the
		// database.
		return BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
	}

	public static AppInfo getBizAppByFormId(String formId) {
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);

		// Null when the form has no config or its config names no app.
		if ((formConfig == null) || (formConfig.getAppId() == null)) {
			return null;
		}

		AppInfo appInfo = AppMetadataCache.getAppInfo(formConfig.getAppId());

		return appInfo;
	}

	public static String getBizAppOrgFuncByAppId(String appId) {
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);

		// The appId must be known to the metadata cache, since getOrgFunc is called on the result
		// without a null check.
		return appInfo.getOrgFunc();
	}

	public static String getBizAppOrgFuncByFormId(String formId) {
		AppInfo appInfo = getBizAppByFormId(formId);

		if (appInfo == null) {
			return null;
		}

		return appInfo.getOrgFunc();
	}

	public static Long getLinkman(DynamicObject customer) {
		DynamicObjectCollection linkmans = customer.getDynamicObjectCollection("entry_linkman");
		Long customerLinkmanId = null;
		// Returns the first linkman row flagged as default; null when none is flagged. The primary
		// key is cast to Long.
		for (DynamicObject linkman : linkmans) {
			boolean isDefault = linkman.getBoolean("isdefault_linkman");
			if (isDefault) {
				customerLinkmanId = (Long) linkman.getPkValue();
				break;
			}
		}
		return customerLinkmanId;
	}

	public static String getAddress(DynamicObject customer) {
		DynamicObjectCollection addresses = customer.getDynamicObjectCollection("entry_address");
		// Returns the address text of the first default address row, or an empty string when no
		// row is flagged.
		for (DynamicObject addressInfo : addresses) {
			boolean isDefault = addressInfo.getBoolean("isdefault_addr");
			if (isDefault) {
				return addressInfo.getString("addr_address");
			}
		}
		return "";
	}

	/* 存放循环更新控件 */
	public static void updateView(IFormView view, String... parm) {
		// Each key is refreshed separately; keys for which the view has no control are skipped
		// instead of being passed to updateView.
		for (String s : parm) {
			updateView(view, s);
		}
	}

	/* 存放控件是否不为空判断 */
	private static void updateView(IFormView view, String key) {
		if (!isNull(view.getControl(key))) {
			view.updateView(key);
		}
	}

	// 判断是否为空
	public static boolean isNull(Object o) {
		// True for null or an empty String, StringBuffer, List, Collection, Object array or Map;
		// false for anything else. Examples: "" is true, " " is false, and an empty int[] is false
		// because it is not an Object[].
		return (o == null) || ((((o instanceof String)) && (((String) o).length() == 0))
				|| (((o instanceof StringBuffer)) && (((StringBuffer) o).length() == 0))
				|| (((o instanceof List)) && (((List) o).size() == 0))
				|| (((o instanceof Collection)) && (((Collection) o).size() == 0))
				|| (((o instanceof Object[])) && (((Object[]) (Object[]) o).length == 0))
				|| (((o instanceof Map)) && (((Map) o).size() == 0)));

	}

	// 获取公司基本信息表ID
	public static long GetCompanyInfoId(long Orgid) {
		new ArrayList();
		StringBuffer sql = new StringBuffer();
		sql.append(" select FID,fisdefault from tp_bd_companyinfo  ");
		sql.append(" where fstatus='C'  ");
		sql.append(" and fuseorg='" + Orgid + "'");
		DataSet data = DB.queryDataSet("", ConstantUtils.KZKF, sql.toString());
		long fid = 0L;
		// The first row is always taken; later rows replace it only when fisdefault is "1".
		// Example: rows A(0), B(1), C(0) give B; rows A(0), C(0) give A; two default rows give the
		// later one; no rows give 0.
		while (data.hasNext()) {
			Row row = (Row) data.next();
			if ((fid != 0L) && (!row.get("fisdefault").toString().equals("1"))) {
				continue;
			}
			fid = row.getLong("FID");
		}
		return fid;
	}

	// 获取公司基本信息表ID
	public static long GetCompanyInfoIdnew(long Orgid) {

		long Companyfid = 0L;

		// Picks the first audited (status C) company record for the org that is flagged as
		// default; returns 0 when there is none.
		QFilter qFilter1 = new QFilter("org", "=", Orgid);
		QFilter qFilter2 = new QFilter("yem_isdefault", "=", true);
		QFilter qFilter3 = new QFilter("status", "=", "C");

		DynamicObject[] Companyobj = BusinessDataServiceHelper.load("yem_bd_companyinfo", "id",
				new QFilter[] { qFilter1, qFilter2, qFilter3 });

		if (Companyobj != null && Companyobj.length > 0) {

			Companyfid = Companyobj[0].getLong("id");

		}

		return Companyfid;
	}

	// 获取币别ID
	public static DynamicObject GetCurrencyInfoId(String CurrencyCode) {

		QFilter qFilter1 = new QFilter("number", "=", CurrencyCode);

		// Only the id field is loaded, so the returned object carries just the id. With several
		// matches the last one loaded is returned; with none, null.
		DynamicObject[] bills = BusinessDataServiceHelper.load("bd_currency", "id", new QFilter[] { qFilter1 });

		DynamicObject bill = null;
		for (int j = 0; j < bills.length; j++) {

			bill = bills[j];

		}

		return bill;
	}

	public static void SetAmountInWordsCN(IDataModel model, String amountKey, String currencyKey, String wordKey) {
		DynamicObject currency = (DynamicObject) model.getValue(currencyKey);
		// Writes the words only when a currency is set and the amount is above zero; a zero or
		// negative amount leaves the word field unchanged. The amount goes to
		// BigDecimalUtils.digitCapital as a double.
		if (currency != null) {
			BigDecimal amount = BigDecimalUtils.toBigDecimal(model.getValue(amountKey));
			if (amount.compareTo(BigDecimal.ZERO) > 0)
				model.setValue(wordKey, BigDecimalUtils.digitCapital(amount.doubleValue()));
		}
	}

	// 当前用户部门赋值
	public static String getPurdep() {

		new UserServiceHelper();
		// Finds the bd_operator records bound to the current user and uses the first; the cached
		// reload brings the operatorid reference that the id-only load does not carry.
		long userId = UserServiceHelper.getCurrentUserId();

		QFilter qFilter1 = new QFilter("operatorid", "=", userId);

		DynamicObject[] puroperators = BusinessDataServiceHelper.load("bd_operator",
				"id,operatornumber,operatorname", new QFilter[] { qFilter1 });

		if (puroperators != null && puroperators.length > 0) {

			DynamicObject puroperator = puroperators[0];

			puroperator = BusinessDataServiceHelper.loadSingleFromCache(puroperator.getPkValue(), "bd_operator");// 获取采购员绑定的用户对象的id

			DynamicObject operatorid = (DynamicObject) puroperator.get("operatorid");

			if (null != operatorid) {

				operatorid = BusinessDataServiceHelper.loadSingleFromCache(operatorid.getPkValue(), "bos_user");

				DynamicObjectCollection entryentitys = operatorid.getDynamicObjectCollection("entryentity");

				// The department is returned only when the user has exactly one department row;
				// users with none or several get null, as do users with no operator record.
				if (entryentitys != null && entryentitys.size() == 1) {

					DynamicObject entryentity = (DynamicObject) entryentitys.get(0);

					DynamicObject purdep = entryentity.getDynamicObject("dpt");

					String purdepNme = purdep.getString("name");

					return purdepNme;

				}
			}

		}

		return null;

	}

	// 初始化审批信息共分录
	@SuppressWarnings("unchecked")
	public static void setApprovalinfo(@SuppressWarnings("rawtypes") Map map, DynamicObject descBill) {

		// The map names the source bill entity, its id, its entry collection and three source
		// field keys, plus the target entry collection and three target field keys; all ten keys
		// must be present. srcBillId must be stored as a Long, since the cast unboxes it. descBill
		// is changed in memory only; saving it is left to the caller.
		if (!map.containsKey("srcBill")) {
			throw new KDBizException("初始化审批信息分录时，参数srcBill为空，请检查！");
		}

		if (!map.containsKey("srcBillId")) {
			throw new KDBizException("初始化审批信息分录时，参数srcBillId为空，请检查！");
		}

		if (!map.containsKey("srcEntry")) {
			throw new KDBizException("初始化审批信息分录时，参数srcEntry为空，请检查！");
		}

		if (!map.containsKey("srcApprovalnode")) {
			throw new KDBizException("初始化审批信息分录时，参数srcApprovalnode为空，请检查！");
		}

		if (!map.containsKey("srcApprovedby")) {
			throw new KDBizException("初始化审批信息分录时，参数srcApprovedby为空，请检查！");
		}

		if (!map.containsKey("srcApprovetime")) {
			throw new KDBizException("初始化审批信息分录时，参数srcApprovetime为空，请检查！");
		}

		if (!map.containsKey("descEntry")) {
			throw new KDBizException("初始化审批信息分录时，参数descEntry为空，请检查！");
		}

		if (!map.containsKey("descApprovalnode")) {
			throw new KDBizException("初始化审批信息分录时，参数descApprovalnode为空，请检查！");
		}

		if (!map.containsKey("descApprovedby")) {
			throw new KDBizException("初始化审批信息分录时，参数descApprovedby为空，请检查！");
		}

		if (!map.containsKey("descApprovetime")) {
			throw new KDBizException("初始化审批信息分录时，参数descApprovetime为空，请检查！");
		}
		// 来源单
		String srcBill = map.get("srcBill").toString();

		// 来源单ID
		long srcBillId = (long) map.get("srcBillId");

		// 来源分录
		String srcEntry = map.get("srcEntry").toString();

		// 来源审批节点
		String srcApprovalnode = map.get("srcApprovalnode").toString();

		// 来源审批人
		String srcApprovedby = map.get("srcApprovedby").toString();

		// 来源审批时间
		String srcApprovetime = map.get("srcApprovetime").toString();

		// 目标分录
		String descEntry = map.get("descEntry").toString();

		// 目标审批节点
		String descApprovalnode = map.get("descApprovalnode").toString();

		// 目标审批人
		String descApprovedby = map.get("descApprovedby").toString();

		// 目标审批时间
		String descApprovetime = map.get("descApprovetime").toString();

		// 目标分录集合
		DynamicObjectCollection descEntryObjs = descBill.getDynamicObjectCollection(descEntry);

		// 清空原有的分录信息
		descEntryObjs.clear();

		// 来源单
		DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(srcBillId, srcBill);

		// If the source bill cannot be loaded, the target entry is left empty by the clear above.
		if (null != srcObj) {
			// 来源分录
			DynamicObjectCollection srcEntryObjs = srcObj.getDynamicObjectCollection(srcEntry);
			// Adds one target row per source row, in the same order, copying only the node,
			// approver and approval-time values.
			for (int i = 0; i < srcEntryObjs.size(); i++) {
				DynamicObject srcEntryObj = (DynamicObject) srcEntryObjs.get(i);
				DynamicObject descEntryObj = descEntryObjs.addNew();
				descEntryObj.set(descApprovalnode, srcEntryObj.get(srcApprovalnode));
				descEntryObj.set(descApprovedby, srcEntryObj.get(srcApprovedby));
				descEntryObj.set(descApprovetime, srcEntryObj.get(srcApprovetime));
			}
		}
	}

	// 附件带过去
	public static void AttachmentService(String sourceBillId, String sourceBillformId, String ExtendedbillId,
			String ExtendedbillformId, String attachmentpanelId) {
		// 1.获取需要复制的附件信息
		List<Map<String, Object>> listold = AttachmentServiceHelper.getAttachmentsByExport(sourceBillformId,
				sourceBillId);
		// 2.上传附件列表
		List<Map<String, Object>> listnew = new ArrayList<Map<String, Object>>();
		// 3.开始复制
		for (Map<String, Object> obj : listold) {
			// The exported attachment maps are reused as they are, apart from lastModified, which
			// is set to null; these same map objects are then passed to upload.
			obj.put("lastModified", null);
			listnew.add(obj);
		}
		// 4.上传到目标单据
		AttachmentServiceHelper.upload(ExtendedbillformId, ExtendedbillId, attachmentpanelId, listnew);
	}

	// 附件带过去（最新）
	public static void botpAttachmentpanel(DynamicObject bill, String attachKey, Long fsourcebillid,
			String sourcebillform, String appId) {
		// Does nothing for a bill whose primary key is 0; the key must be a Long. For each source
		// attachment the file is read from file storage, uploaded again under a path built from
		// tenant, account, appId, form id and the bill key, and a bos_attachment row is inserted
		// directly through the ORM, linked to the bill by FBillType and FInterID and to the panel
		// by attachKey.
		Object pkId = bill.getPkValue();
		if (((Long) pkId).longValue() == 0L) {
			return;
		}
		// 获取表单ID
		String formId = bill.getDataEntityType().getName();
		List<Map<String, Object>> listMapAttachments = AttachmentServiceHelper.getAttachmentsByExport(sourcebillform,
				fsourcebillid);
		for (Map<String, Object> attach : listMapAttachments) {
			String Dodurl = (String) attach.get("url");
			String fileName = (String) attach.get("name");
			FileService service = FileServiceFactory.getAttachmentFileService();
			InputStream in = service.getInputStream(Dodurl);
			String tenantId = RequestContext.get().getTenantId();
			String accountId = RequestContext.get().getAccountId();
			// The dashless random UUID gives each file its own folder, so two attachments with the
			// same name get different paths.
			String uuid = UUID.randomUUID().toString().replace("-", "");
			String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId,
					replaceSpeChar(String.valueOf(pkId)), uuid + "/" + replaceSpeSymbol(fileName));
			FileItem fileItem = new FileItem(fileName, path, in);
			// With this flag set, an upload to a path that already exists creates a new file
			// instead of failing.
			fileItem.setCreateNewFileWhenExists(true);
			String turl = service.upload(fileItem);
			ORM orm = ORM.create();
			DynamicObject dynamicObject = orm.newDynamicObject("bos_attachment");
			Long id = orm.genLongId("bos_attachment");
			dynamicObject.set("id", id);
			dynamicObject.set("FNUMBER", attach.get("uid"));
			dynamicObject.set("FBillType", formId);
			dynamicObject.set("FInterID", pkId);
			dynamicObject.set("FModifyTime", new Date());
			dynamicObject.set("fcreatetime", new Date());
			dynamicObject.set("FaliasFileName", fileName);
			dynamicObject.set("FAttachmentName", fileName);
			// The extension is the text after the last dot; a name without a dot yields the whole
			// name, because lastIndexOf returns -1 and substring starts at 0. Example:
			// "report.pdf" gives "pdf", "readme" gives "readme".
			dynamicObject.set("FExtName",
					fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
			dynamicObject.set("FATTACHMENTSIZE", attach.get("size"));
			dynamicObject.set("FFileId", turl);
			dynamicObject.set("FCREATEMEN", RequestContext.get().getUserId());
			dynamicObject.set("FMODIFYMEN", RequestContext.get().getUserId());
			dynamicObject.set("fattachmentpanel", attachKey);
			dynamicObject.set("fbillstatus", "1");
			orm.insert(dynamicObject);
		}
	}

	/**
	 * Copies every source attachment under a "botpUpload" path built from tenant, account and file
	 * name, then registers the copies on the target bill's "attachmentpanel" panel, with each
	 * map's url rewritten to the new path.
	 */
	private static void botpAttachmentpanel1(DynamicObject bill, String attachKey, Long fsourcebillid,
			String sourcebillform, String appId, String Targetbillform) {
		List<Map<String, Object>> listold = AttachmentServiceHelper.getAttachmentsByExport(sourcebillform,
				fsourcebillid);
		List<Map<String, Object>> listnew = new ArrayList<Map<String, Object>>();
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		List<FileItem> fileItemList = new ArrayList(10);
		for (Map<String, Object> obj : listold) {
			String path = (String) obj.get("url");
			String fileName = (String) obj.get("name");
			RequestContext requestContext = RequestContext.get();
			String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
					requestContext.getAccountId(), "botpUpload", fileName);
			FileItem item = new FileItem(fileName, pathParam, fileService.getInputStream(path));
			fileItemList.add(item);
			obj.put("lastModified", null);
			obj.put("url", pathParam);
			listnew.add(obj);
		}

		// All files are uploaded in one call after the loop and before the registration, so the
		// urls placed in listnew already point at stored files.
		FileItem[] fileItems = (FileItem[]) fileItemList.toArray(new FileItem[fileItemList.size()]);
		fileService.upload(fileItems);

		AttachmentServiceHelper.upload(Targetbillform, bill.getPkValue(), "attachmentpanel", listnew);

	}
	// 附件带过去的特殊字符替换

	private static String replaceSpeSymbol(String text) {
		// Each symbol in SPECIAL_SYMBOLS is replaced by an underscore; the contains check only
		// skips replacements that would change nothing. Example: "a%b+c" becomes "a_b_c".
		for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
			if (text.contains(SPECIAL_SYMBOLS[i])) {
				text = text.replace(SPECIAL_SYMBOLS[i], "_");
			}
		}
		return text;
	}
	// 附件带过去的特殊字符替换

	private static String replaceSpeChar(String text) {
		// Each character in SPECIAL_CHARACTERS is deleted rather than replaced. Example: "12/3#4"
		// becomes "1234".
		for (int i = 0; i < SPECIAL_CHARACTERS.length; i++) {
			if (text.contains(SPECIAL_CHARACTERS[i])) {
				text = text.replace(SPECIAL_CHARACTERS[i], "");
			}
		}
		return text;
	}

	/**
	 * Replaced with underscores in attachment file names by replaceSpeSymbol.
	 */
	public static final String[] SPECIAL_SYMBOLS = new String[] { "%", "=", "+" };

	/**
	 * Removed from the bill key text by replaceSpeChar when attachment paths are built.
	 */
	public static final String[] SPECIAL_CHARACTERS = new String[] { "+", "/", "?", "%", "#", "&", "=" };

	public static void GetUserDepInfo(IDataModel model) {

		new UserServiceHelper();
		// The current user's first bd_operator record fills yem_operator, and its operator group
		// fills yem_department.
		long userId = UserServiceHelper.getCurrentUserId();

		QFilter qFilter1 = new QFilter("operatorid", "=", userId);

		DynamicObject[] puroperators = BusinessDataServiceHelper.load("bd_operator",
				"id,operatornumber,operatorname", new QFilter[] { qFilter1 });

		if (puroperators != null && puroperators.length > 0) {

			DynamicObject puroperator = puroperators[0];

			model.setValue("yem_operator", puroperator);

			puroperator = BusinessDataServiceHelper.loadSingleFromCache(puroperator.getPkValue(), "bd_operator");// 获取采购员绑定的用户对象的id

			model.setValue("yem_department", puroperator.get("operatorgrpid"));

			DynamicObject operatorid = (DynamicObject) puroperator.get("operatorid");

			operatorid = BusinessDataServiceHelper.loadSingleFromCache(operatorid.getPkValue(), "bos_user");

			DynamicObjectCollection entryentitys = operatorid.getDynamicObjectCollection("entryentity");

			if (entryentitys != null && entryentitys.size() == 1) {

				DynamicObject entryentity = (DynamicObject) entryentitys.get(0);

				// Department is read back after the operator group was written, so the user's
				// single department row is only a fallback when the group left the field empty.
				DynamicObject purdep = (DynamicObject) model.getValue("yem_department");

				if (purdep == null) {

					model.setValue("yem_department", entryentity.get("dpt"));
				}
			}
		}

	}

	/**
	 * With a material group given, the F7 list is limited to the materials listed in
	 * bd_materialgroupdetail for that group; a null group leaves the list's filter untouched. A
	 * group with no detail rows yields a filter on an empty id list. The F7 must open a list form,
	 * because the show parameter is cast to ListShowParameter.
	 */
	@SuppressWarnings("unchecked")
	public static void beforeMaterialSelect(BeforeF7SelectEvent e, DynamicObject materialgroup) {

		if (null != materialgroup) {

			List ids = new ArrayList();
			
			QFilter qFilter1 = new QFilter("group.id", "=", materialgroup.getPkValue());

			DynamicObject[] groups = BusinessDataServiceHelper.load("bd_materialgroupdetail", "standard,group,material",
					new QFilter[] { qFilter1 });

			for (int i = 0; i < groups.length; i++) {

				DynamicObject material = (DynamicObject) groups[i].get("material");

				ids.add(material.getPkValue());

			}

			// 重新指定过滤条件（QFilter实现）
			QFilter qFilter = new QFilter("id", "in", ids);

			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

			showParameter.getListFilterParameter().setFilter(qFilter);

		}

	}

	/**
	 * Limits the F7 list to enabled, audited metal-coefficient records for the given material and
	 * trade type; a null material leaves the filter untouched.
	 */
	@SuppressWarnings("unchecked")
	public static void beforeMetalcoefficientSelect(BeforeF7SelectEvent e, DynamicObject yem_material, String yem_tradetype) {

		if (null != yem_material) {

			List ids = new ArrayList();

			QFilter qFilter1 = new QFilter("enable", "=", "1");
			QFilter qFilter2 = new QFilter("status", "=", "C");
			QFilter qFilter3 = new QFilter("yem_material", "=", yem_material.getPkValue());
			QFilter qFilter4 = new QFilter("yem_tradetype", "=", yem_tradetype);

			DynamicObject[] yem_bd_metalcoefficient_s = BusinessDataServiceHelper.load("yem_bd_metalcoefficient",
					"id,name,number", new QFilter[] { qFilter1, qFilter2, qFilter3, qFilter4 }, null);

			for (int i = 0; i < yem_bd_metalcoefficient_s.length; i++) {

				ids.add(yem_bd_metalcoefficient_s[i].getPkValue());
			}

			QFilter qFilter = new QFilter("id", "in", ids);

			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

			showParameter.getListFilterParameter().setFilter(qFilter);
		}

	}

	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
		BigDecimal unitRate = null;
		// Null ids give zero and equal units give one. Otherwise the material's conversion gives
		// numerator/denominator at scale 10 with rounding mode 4 (BigDecimal.ROUND_HALF_UP).
		// Example: 1/3 gives 0.3333333333. A missing conversion or a zero numerator gives zero; a
		// zero denominator with a nonzero numerator throws ArithmeticException.
		if ((materialId == null) || (srcUnitId == null) || (desUnitId == null))
			unitRate = BigDecimal.ZERO;
		else if (srcUnitId.longValue() == desUnitId.longValue())
			unitRate = BigDecimal.ONE;
		else {
			DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
			if ((muConv != null) && (muConv.getInt("numerator") != 0))
				unitRate = new BigDecimal(muConv.getInt("numerator"))
						.divide(new BigDecimal(muConv.getInt("denominator")), 10, 4);
		}
		if (unitRate == null)
			unitRate = BigDecimal.ZERO;
		return unitRate;
	}

	public static BigDecimal getMeasureUnitConv(long srcUnitId, long desUnitId) {
		BigDecimal unitRate = null;
		if (srcUnitId == desUnitId)
			unitRate = BigDecimal.ONE;
		else {

			QFilter qFilter1 = new QFilter("enable", "=", "1");
			QFilter qFilter2 = new QFilter("status", "=", "C");
			QFilter qFilter3 = new QFilter("yem_srcmuid", "=", Long.valueOf(srcUnitId))
					.and(new QFilter("yem_desmuid", "=", Long.valueOf(desUnitId)));
			QFilter qFilter4 = new QFilter("yem_srcmuid", "=", Long.valueOf(desUnitId))
					.and(new QFilter("yem_desmuid", "=", Long.valueOf(srcUnitId)));
			// Matches an enabled, audited conversion stored in either direction between the two
			// units.
			QFilter qFilter5 = qFilter3.or(qFilter4);

			DynamicObject[] yem_measureunitconv_s = BusinessDataServiceHelper.load("yem_measureunitconv",
					"id,name,number,yem_srcmuid,yem_desmuid,yem_numerator", new QFilter[] { qFilter1, qFilter2, qFilter5 }, null);

			if ((null != yem_measureunitconv_s) && (yem_measureunitconv_s.length > 0)) {

				DynamicObject yem_measureunitconv = yem_measureunitconv_s[0];

				DynamicObject yem_srcmuid = yem_measureunitconv.getDynamicObject("yem_srcmuid");

				long yem_srcmuid_id = yem_srcmuid.getLong("id");

				DynamicObject yem_desmuid = yem_measureunitconv.getDynamicObject("yem_desmuid");

				long yem_desmuid_id = yem_desmuid.getLong("id");

				BigDecimal yem_numerator = yem_measureunitconv.getBigDecimal("yem_numerator");
				// Only the first match is used. A forward row returns its numerator as is; a
				// reversed row returns the reciprocal from BigDecimalUtils.div with 4 as its last
				// argument. Example: a kg-to-t row with numerator 0.001, called from t to kg,
				// gives 1000. With no matching row the result is null, not zero as in
				// getUnitRateConv.
				if ((yem_srcmuid_id == srcUnitId) && (yem_desmuid_id == desUnitId)) {
					unitRate = yem_numerator;
				} else if ((yem_srcmuid_id == desUnitId) && (yem_desmuid_id == srcUnitId)) {
					unitRate = BigDecimalUtils.div(BigDecimal.ONE, yem_numerator, 4);
				}
			}
		}
		return unitRate;
	}

	// 打开历史计价单据列表
	public static void GetFormShowParameter(IFormView view, IDataModel model, String billtype, String yem_purorderno,
			String yem_arrivalbill, String hispricinginfo) {

		// Opens yem_historicalpricing modally in add-new status, passing the ids found by
		// Gethistorpriced as custom parameters; yem_arrivalbill is passed on as the arrandsubbill
		// argument.
		FormShowParameter bsp = new FormShowParameter();
		bsp.setStatus(OperationStatus.ADDNEW);
		bsp.getOpenStyle().setShowType(ShowType.Modal);

		// 设值
		Map<String, Object> entryInfo = Gethistorpriced(model, billtype, yem_purorderno, yem_arrivalbill);

		bsp.setCustomParams(entryInfo);// 设置自定义参数

		bsp.setFormId("yem_historicalpricing");

		view.showForm(bsp);
	}

	public static Map<String, Object> Gethistorpriced(IDataModel model, String billtype, String orderno,
			String arrandsubbill) {

		Map<String, Object> parm = new HashMap<String, Object>();

		List<Object> parmlist = new ArrayList<Object>();

		// Purchase price lists match on purchase order number and any other bill type matches on
		// sales order number; in both cases the current bill is excluded by id. The key
		// hispricelistID is put only when at least one bill is found, so an empty map means no
		// history.
		if (billtype.equals("yem_pricelist_Pur")) {

			QFilter qFilterarr1 = new QFilter("yem_purorderno", "=", orderno);// 确定唯一ID要注意
			QFilter qFilterarr4 = new QFilter("id", "!=", model.getValue("id"));// 排除自身

			List queryFields = getQuerypricelistBill();

			String selectStr = String.join(",", queryFields);

			DynamicObject[] pricelistBillColl = BusinessDataServiceHelper.load("yem_pricelist", selectStr,
					new QFilter[] { qFilterarr1, qFilterarr4 });

			if ((null != pricelistBillColl) && (pricelistBillColl.length > 0)) {
				for (DynamicObject pricelistBill : pricelistBillColl) {
					parmlist.add(pricelistBill.getPkValue());
				}
				parm.put("hispricelistID", parmlist);
			}

		} else {

			QFilter qFilterarr1 = new QFilter("yem_salorderno", "=", orderno);// 确定唯一ID要注意
			QFilter qFilterarr2 = new QFilter("yem_submitbill", "=", arrandsubbill);
			QFilter qFilterarr4 = new QFilter("id", "!=", model.getValue("id"));// 排除自身

			List queryFields = getQuerypricelistBill();

			String selectStr = String.join(",", queryFields);

			DynamicObject[] pricelistBillColl = BusinessDataServiceHelper.load("yem_pricelist", selectStr,
					new QFilter[] { qFilterarr1, qFilterarr4 });

			if ((null != pricelistBillColl) && (pricelistBillColl.length > 0)) {
				for (DynamicObject pricelistBill : pricelistBillColl) {
					parmlist.add(pricelistBill.getPkValue());
				}
				parm.put("hispricelistID", parmlist);
			}
		}

		return parm;

	}

	public static List getQuerypricelistBill() {

		// These field keys are joined with commas into the selection string for the yem_pricelist
		// loads.
		ArrayList fields = new ArrayList();
		fields.add("billno");// 单据编号
		fields.add("yem_purorderno");// 采购订单号
		fields.add("yem_arrivalbill");// 预计到货单号
		fields.add("yem_salorderno");// 销售订单号
		fields.add("yem_submitbill");// 提单号
		fields.add("yem_operatmetal");// 基础金属
		fields.add("yem_operatmetalunit");// 基础金属--单位
		fields.add("yem_pointdate");// 计价期
		fields.add("yem_operatprice");// 调价价格
		fields.add("yem_srcentryid");// 来源分录id
		fields.add("yem_srcsubbillid");// 来源单id
		fields.add("yem_currpricingqty");// 当次计价数量
		return fields;
	}

	/**
	 * Sums the claimed amounts on receipt-bill recognition entries that reference the invoice,
	 * leaving out entry EntityId; reversal orders are not counted here, unlike getInvoiceClaimed.
	 * An invoice id of 0 gives zero, and getInvoiceCalClaimed passes 0 for EntityId.
	 */
	public static BigDecimal getInvoiceYSkClaimed(long invoiceID, long EntityId, DynamicObject yem_Newcurrency) {

		BigDecimal yem_invoiceclaimamt = BigDecimal.ZERO;

		if (invoiceID == 0L) {
			return yem_invoiceclaimamt;
		}
		QFilter qFilter1 = new QFilter("yem_recognitionentity.yem_invoice.id", "=", invoiceID);

		QFilter qFilter2 = new QFilter("yem_recognitionentity.id", "!=", EntityId);

		QFilter qFilter21 = new QFilter("billstatus", "=", "D");

		qFilter2.and(qFilter21);

		// 客户收款单
		DynamicObject[] CasrecbillCol = BusinessDataServiceHelper.load("cas_recbill",
				"id,billno,yem_recognitionentity.yem_invoice.id", new QFilter[] { qFilter1, qFilter2 });
		for (DynamicObject Casrecbill : CasrecbillCol) {
			Casrecbill = BusinessDataServiceHelper.loadSingle(Casrecbill.getPkValue(), "cas_recbill");

			DynamicObject cascurrency = Casrecbill.getDynamicObject("currency");

			DynamicObjectCollection recognitionentityCol = Casrecbill
					.getDynamicObjectCollection("yem_recognitionentity");
			for (DynamicObject recognitionentity : recognitionentityCol) {
				DynamicObject yem_invoice = recognitionentity.getDynamicObject("yem_invoice");
				// The whole bill is reloaded with all its entries, so each entry is filtered again
				// by invoice id and the row left out. Only the other entries of this invoice are summed.
				if ((yem_invoice != null) && (yem_invoice.getLong("id") == invoiceID) && (recognitionentity.getLong("id") != EntityId)) {
					yem_invoice = BusinessDataServiceHelper.loadSingle(yem_invoice.getPkValue(),
							yem_invoice.getDynamicObjectType().getName());
					DynamicObject yem_currency = yem_invoice.getDynamicObject("yem_currency");
					BigDecimal yem_exrate = yem_invoice.getBigDecimal("yem_payexchangerate");

					BigDecimal yem_claimamt_z = recognitionentity.getBigDecimal("yem_claimamt_z");
					// Currency rule: an amount already in the target currency is added as is; if
					// the target is the invoice currency it is divided by the invoice's payment
					// exchange rate; otherwise it is multiplied by that rate. Example: 700 claimed
					// on a receipt in currency X, invoice in Y at rate 7: target Y adds 100,
					// target Z adds 4900.
					if (yem_Newcurrency.getLong("ID") == cascurrency.getLong("ID")) {
						yem_invoiceclaimamt = yem_invoiceclaimamt.add(yem_claimamt_z);
					} else if (yem_Newcurrency.getLong("ID") == yem_currency.getLong("ID")) {
						yem_invoiceclaimamt = yem_invoiceclaimamt
								.add(BigDecimalUtils.div(yem_claimamt_z, yem_exrate, 10));
					} else {
						yem_invoiceclaimamt = yem_invoiceclaimamt
								.add(BigDecimalUtils.multiply(yem_claimamt_z, yem_exrate, 10));
					}
				}
			}
		}
		return yem_invoiceclaimamt;
	}

	// 发票手动回写已核销金额
	public static void getInvoiceCalClaimed(long invoiceID, String invoiceDy) {

		DynamicObject invoice = BusinessDataServiceHelper.loadSingle(Long.valueOf(invoiceID), invoiceDy);

		BigDecimal yem_sumtotalamount = invoice.getBigDecimal("yem_sumtotalamount");

		DynamicObject yem_paymentcurrency = invoice.getDynamicObject("yem_paymentcurrency");

		// Total claimed in the invoice's payment currency counts both receipts and reversal
		// orders.
		BigDecimal yem_invoiceclaimamtjs = getInvoiceClaimed(invoiceID, 0L, yem_paymentcurrency);

		// The total is taken as an absolute value, so a negative invoice total still gives a
		// positive base. Example: total -1000 with 300 claimed leaves 700 unclaimed.
		yem_sumtotalamount = yem_sumtotalamount.abs();

		// 未核销金额
		BigDecimal yem_invoiceunclaimamt = BigDecimalUtils.sub(yem_sumtotalamount, yem_invoiceclaimamtjs, 10);

		DynamicObjectCollection arrorderentryCol = invoice.getDynamicObjectCollection("yem_arrorderentry");

		// This receipts-only sum is written to every arrival entry alike; it is an invoice-level
		// figure, not split per entry.
		BigDecimal yem_invoiceclaimamtD = getInvoiceYSkClaimed(invoiceID, 0L, yem_paymentcurrency);

		// This loop must run before the balance loop below, which reads the yem_paymentamt values
		// set here.
		for (DynamicObject arrorderentry : arrorderentryCol) {

			if (invoiceDy.equals("yem_importpresentation")) {
				arrorderentry.set("yem_paymentamt", yem_invoiceclaimamtD);
			} else {

				// 本次核销应收
				arrorderentry.set("yem_receiptamt",

						yem_invoiceclaimamtD.add(arrorderentry.getBigDecimal("yem_lastreceiptamt")));

			}
		}

		if (invoiceDy.equals("yem_importpresentation")) {

			BigDecimal actpayamt = BigDecimal.ZERO;
			for (DynamicObject arrorderentry : arrorderentryCol) {
				actpayamt = actpayamt.add(arrorderentry.getBigDecimal("yem_paymentamt"));

				actpayamt = actpayamt.add(arrorderentry.getBigDecimal("yem_sorpaymentamt"));

				actpayamt = actpayamt.subtract(arrorderentry.getBigDecimal("yem_receiptamt"));

			}

			BigDecimal yem_receiptamount = invoice.getBigDecimal("yem_receiptamount");
			// Balance is receipt amount minus the sum of payment plus sor payment minus receipt
			// per entry, or zero when the receipt amount is zero. Example: receipt amount 500 with
			// one entry of 200, 50 and 30 gives 500 - 220 = 280.
			BigDecimal yem_clbalance = yem_receiptamount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
					: yem_receiptamount.subtract(actpayamt);
			invoice.set("yem_clbalance", yem_clbalance);

		}
		invoice.set("yem_amountcaimed", yem_invoiceclaimamtjs);
		invoice.set("yem_amountuncaimed", yem_invoiceunclaimamt);

		// The invoice is saved here, so this method also persists the recomputed amounts.
		SaveServiceHelper.save(new DynamicObject[] { invoice });
	}

	// 获取发票已核销金额
	public static BigDecimal getInvoiceClaimed(long invoiceID, long EntityId, DynamicObject yem_Newcurrency) {
		// Adds two sources in the caller's currency: receipt-bill recognition entries for the
		// invoice, excluding entry EntityId, and reversal orders of bill type
		// yem_cas_reversalorder_CR in status B. The EntityId exclusion applies only to receipt
		// entries. An invoice id of 0 gives zero.
		BigDecimal yem_invoiceclaimamt = BigDecimal.ZERO;

		if (invoiceID == 0L) {
			return yem_invoiceclaimamt;
		}
		QFilter qFilter1 = new QFilter("yem_recognitionentity.yem_invoice.id", "=", invoiceID);

		QFilter qFilter2 = new QFilter("yem_recognitionentity.id", "!=", EntityId);

		// 客户收款单
		DynamicObject[] CasrecbillCol = BusinessDataServiceHelper.load("cas_recbill",
				"id,billno,yem_recognitionentity.yem_invoice.id", new QFilter[] { qFilter1, qFilter2 });
		for (DynamicObject Casrecbill : CasrecbillCol) {
			Casrecbill = BusinessDataServiceHelper.loadSingle(Casrecbill.getPkValue(), "cas_recbill");

			DynamicObject cascurrency = Casrecbill.getDynamicObject("currency");

			DynamicObjectCollection recognitionentityCol = Casrecbill
					.getDynamicObjectCollection("yem_recognitionentity");
			for (DynamicObject recognitionentity : recognitionentityCol) {
				DynamicObject yem_invoice = recognitionentity.getDynamicObject("yem_invoice");
				if ((yem_invoice != null) && (yem_invoice.getLong("id") == invoiceID) && (recognitionentity.getLong("id") != EntityId)) {
					yem_invoice = BusinessDataServiceHelper.loadSingle(yem_invoice.getPkValue(),
							yem_invoice.getDynamicObjectType().getName());
					DynamicObject yem_currency = yem_invoice.getDynamicObject("yem_currency");
					BigDecimal yem_exrate = yem_invoice.getBigDecimal("yem_payexchangerate");

					BigDecimal yem_claimamt_z = recognitionentity.getBigDecimal("yem_claimamt_z");
					if (yem_Newcurrency.getLong("ID") == cascurrency.getLong("ID")) {
						yem_invoiceclaimamt = yem_invoiceclaimamt.add(yem_claimamt_z);
					} else if (yem_Newcurrency.getLong("ID") == yem_currency.getLong("ID")) {
						yem_invoiceclaimamt = yem_invoiceclaimamt
								.add(BigDecimalUtils.div(yem_claimamt_z, yem_exrate, 10));
					} else {
						yem_invoiceclaimamt = yem_invoiceclaimamt
								.add(BigDecimalUtils.multiply(yem_claimamt_z, yem_exrate, 10));
					}
				}
			}
		}

		QFilter qFilter5 = new QFilter("yem_invoice.id", "=", invoiceID);

		QFilter qFilter6 = new QFilter("billstatus", "=", "B");

		QFilter qFilter51 = new QFilter("yem_billtype.number", "=", "yem_cas_reversalorder_CR");

		// 冲销单
		DynamicObject[] reversalorderCol2 = BusinessDataServiceHelper.load("yem_cas_reversalorder",
				"id,billstatus,yem_invoice.id", new QFilter[] { qFilter51, qFilter5, qFilter6 });
		// Each reversal order uses its own yem_currency as the source currency and the invoice's
		// payment exchange rate, with the same three-way rule used for receipts.
		for (DynamicObject reversalorder : reversalorderCol2) {
			reversalorder = BusinessDataServiceHelper.loadSingle(reversalorder.getPkValue(), "yem_cas_reversalorder");

			BigDecimal yem_amountcaimed = reversalorder.getBigDecimal("yem_amountcaimed");

			DynamicObject cascurrency = reversalorder.getDynamicObject("yem_currency");

			DynamicObject yem_invoice = reversalorder.getDynamicObject("yem_invoice");
			if ((yem_invoice != null) && (yem_invoice.getLong("id") == invoiceID)) {
				yem_invoice = BusinessDataServiceHelper.loadSingle(yem_invoice.getPkValue(),
						yem_invoice.getDynamicObjectType().getName());
				DynamicObject yem_currency = yem_invoice.getDynamicObject("yem_currency");

				BigDecimal yem_exrate = yem_invoice.getBigDecimal("yem_payexchangerate");
				if (yem_Newcurrency.getLong("ID") == cascurrency.getLong("ID")) {
					yem_invoiceclaimamt = yem_invoiceclaimamt.add(yem_amountcaimed);
				} else if (yem_Newcurrency.getLong("ID") == yem_currency.getLong("ID")) {
					yem_invoiceclaimamt = yem_invoiceclaimamt
							.add(BigDecimalUtils.div(yem_amountcaimed, yem_exrate, 10));
				} else {
					yem_invoiceclaimamt = yem_invoiceclaimamt
							.add(BigDecimalUtils.multiply(yem_amountcaimed, yem_exrate, 10));
				}
			}
		}
		return yem_invoiceclaimamt;
	}

	// 获取订单账单项目已核销金额
	/**
	 * 
	 * @param orderID
	 *            订单ID
	 * @param EntityId
	 *            明细ID
	 * @param yem_claimtype
	 *            核销类型
	 * @param yem_Newcurrency
	 *            收款单币别
	 * @return BigDecimal 已核销金额
	 */
	public static BigDecimal getOrderClaimed(long orderID, long EntityId, String yem_claimtype,
			DynamicObject yem_Newcurrency) {

		// Sums claims for one order and claim type from receipt-bill recognition entries,
		// excluding entry EntityId, and from status-B reversal orders of type
		// yem_cas_reversalorder_CR with the same claim type. An order id of 0 gives zero.
		BigDecimal yem_orderclaimamt = BigDecimal.ZERO;

		if (orderID == 0L) {
			return yem_orderclaimamt;
		}

		QFilter qFilter01 = new QFilter("yem_recognitionentity.yem_claimtype", "=", yem_claimtype);

		QFilter qFilter1 = new QFilter("yem_recognitionentity.yem_order.id", "=", orderID);

		QFilter qFilter2 = new QFilter("yem_recognitionentity.id", "!=", EntityId);

		// 客户收款单
		DynamicObject[] CasrecbillCol = BusinessDataServiceHelper.load("cas_recbill",
				"id,billno,yem_recognitionentity.yem_order.id,yem_recognitionentity.yem_claimtype",
				new QFilter[] { qFilter01, qFilter1, qFilter2 });
		for (DynamicObject Casrecbill : CasrecbillCol) {

			Casrecbill = BusinessDataServiceHelper.loadSingle(Casrecbill.getPkValue(), "cas_recbill");

			DynamicObject cascurrency = Casrecbill.getDynamicObject("currency");

			DynamicObjectCollection recognitionentityCol = Casrecbill
					.getDynamicObjectCollection("yem_recognitionentity");
			for (DynamicObject recognitionentity : recognitionentityCol) {
				DynamicObject yem_order = recognitionentity.getDynamicObject("yem_order");
				// The full bill brings every recognition entry, so order id, claim type and the row
				// left out are checked again here. The query filter only selects which bills to load.
				if ((yem_order == null) || (yem_order.getLong("id") != orderID) || (recognitionentity.getLong("id") == EntityId)
						|| (!recognitionentity.getString("yem_claimtype").equals(yem_claimtype))) {
					continue;
				}

				yem_order = BusinessDataServiceHelper.loadSingle(yem_order.getPkValue(),
						yem_order.getDynamicObjectType().getName());
				// Here the rate comes from the recognition entry itself, not from the order; the
				// invoice sums use the invoice's payment exchange rate instead.
				BigDecimal yem_exrate = recognitionentity.getBigDecimal("yem_exrate");
				DynamicObject yem_currency = yem_order.getDynamicObject("yem_currency");

				BigDecimal yem_claimamt_z = recognitionentity.getBigDecimal("yem_claimamt_z");
				if (yem_Newcurrency.getLong("ID") == cascurrency.getLong("ID")) {
					yem_orderclaimamt = yem_orderclaimamt.add(yem_claimamt_z);
				} else if (yem_Newcurrency.getLong("ID") == yem_currency.getLong("ID")) {
					yem_orderclaimamt = yem_orderclaimamt.add(BigDecimalUtils.div(yem_claimamt_z, yem_exrate, 10));
				} else {
					yem_orderclaimamt = yem_orderclaimamt
							.add(BigDecimalUtils.multiply(yem_claimamt_z, yem_exrate, 10));
				}

			}
		}

		QFilter qFilter05 = new QFilter("yem_claimtype", "=", yem_claimtype);

		QFilter qFilter5 = new QFilter("yem_order.id", "=", orderID);

		QFilter qFilter6 = new QFilter("billstatus", "=", "B");

		QFilter qFilter71 = new QFilter("yem_billtype.number", "=", "yem_cas_reversalorder_CR");

		// 冲销单
		DynamicObject[] reversalorderCol2 = BusinessDataServiceHelper.load("yem_cas_reversalorder",
				"id,billstatus,yem_order.id", new QFilter[] { qFilter05, qFilter5, qFilter6, qFilter71 });
		for (DynamicObject reversalorder : reversalorderCol2) {
			reversalorder = BusinessDataServiceHelper.loadSingle(reversalorder.getPkValue(), "yem_cas_reversalorder");
			DynamicObject cascurrency = reversalorder.getDynamicObject("yem_currency");

			// For reversal orders the rate and source currency come from the reversal order.
			BigDecimal yem_exrate = reversalorder.getBigDecimal("yem_exrate");

			BigDecimal yem_amountcaimed = reversalorder.getBigDecimal("yem_amountcaimed");

			DynamicObject yem_order = reversalorder.getDynamicObject("yem_order");
			if ((yem_order == null) || (yem_order.getLong("id") != orderID)) {
				continue;
			}
			yem_order = BusinessDataServiceHelper.loadSingle(yem_order.getPkValue(),
					yem_order.getDynamicObjectType().getName());
			DynamicObject yem_currency = yem_order.getDynamicObject("yem_currency");
			if (yem_Newcurrency.getLong("ID") == cascurrency.getLong("ID")) {
				yem_orderclaimamt = yem_orderclaimamt.add(yem_amountcaimed);
			} else if (yem_Newcurrency.getLong("ID") == yem_currency.getLong("ID")) {
				yem_orderclaimamt = yem_orderclaimamt.add(BigDecimalUtils.div(yem_amountcaimed, yem_exrate, 10));
			} else {
				yem_orderclaimamt = yem_orderclaimamt
						.add(BigDecimalUtils.multiply(yem_amountcaimed, yem_exrate, 10));
			}
		}

		return yem_orderclaimamt;
	}

	// 获取核销单根据来源单核算本次收款单 已经核销的金额 存入map中
	public static Map<String, BigDecimal> getClaimedmap(long yem_sourcebillid, long billid) {

		// Sums five fields over all reversal orders with this source bill, excluding bill billid,
		// of any status or bill type. The map is filled only inside the loop, so it stays empty
		// when the source id is 0 or no order matches; callers must allow for missing keys.
		// Example: two orders claiming 100 and 50 give yem_amountcaimed 150.
		Map<String, BigDecimal> Claimedmap = new HashMap<>();

		BigDecimal yem_amountcaimed = BigDecimal.ZERO;// 已核销费用
		BigDecimal yem_claimedhandling = BigDecimal.ZERO;// 已核销手续费
		BigDecimal yem_claimedcashdis = BigDecimal.ZERO;// 已核销现金折扣
		BigDecimal yem_amtreceiclaimed = BigDecimal.ZERO;// 已核销报告费
		BigDecimal yem_dint = BigDecimal.ZERO;// 逾期天数

		if (yem_sourcebillid == 0L) {
			return Claimedmap;
		}

		QFilter qFilter1 = new QFilter("yem_sourcebillid", "=", yem_sourcebillid);
		QFilter qFilter2 = new QFilter("id", "!=", billid);

		DynamicObject[] reversalorderCol = BusinessDataServiceHelper.load("yem_cas_reversalorder",
				"id,billno,yem_sourcebillid", new QFilter[] { qFilter1, qFilter2 });
		for (DynamicObject reversalorder : reversalorderCol) {
			reversalorder = BusinessDataServiceHelper.loadSingle(reversalorder.getPkValue(),
					reversalorder.getDynamicObjectType().getName());

			yem_amountcaimed = yem_amountcaimed.add(reversalorder.getBigDecimal("yem_amountcaimed"));
			yem_claimedhandling = yem_claimedhandling.add(reversalorder.getBigDecimal("yem_claimedhandling"));
			yem_claimedcashdis = yem_claimedcashdis.add(reversalorder.getBigDecimal("yem_claimedcashdis"));
			yem_amtreceiclaimed = yem_amtreceiclaimed.add(reversalorder.getBigDecimal("yem_amtreceiclaimed"));
			yem_dint = yem_dint.add(reversalorder.getBigDecimal("yem_dint"));

			Claimedmap.put("yem_amountcaimed", yem_amountcaimed);
			Claimedmap.put("yem_claimedhandling", yem_claimedhandling);
			Claimedmap.put("yem_claimedcashdis", yem_claimedcashdis);
			Claimedmap.put("yem_amtreceiclaimed", yem_amtreceiclaimed);
			Claimedmap.put("yem_dint", yem_dint);

		}

		return Claimedmap;

	}

	public static String getFrontPath(DynamicObject bill)

	{

		// Starts from the bill's org name and prefixes one segment for each linked
		// yem_purpinmatbottable row. A purchase order that came from a sales order recurses into
		// that sales order, so the chain grows leftward until a purchase order with no sales order
		// is reached. The bill must have an org.
		String path = bill.getDynamicObject("org").getString("name");

		long id = bill.getLong("id");

		QFilter qFilter = new QFilter("yem_orderid_s", "=", Long.valueOf(id));

		DynamicObject[] yem_purpinmatbottable_s = BusinessDataServiceHelper.load("yem_purpinmatbottable",
				"id,billno,billstatus,yem_orderid_s,yem_orderid_p", new QFilter[] { qFilter });

		if ((null != yem_purpinmatbottable_s) && (yem_purpinmatbottable_s.length > 0)) {

			for (int i = 0; i < yem_purpinmatbottable_s.length; i++) {
				DynamicObject yem_purpinmatbottable = yem_purpinmatbottable_s[i];

				long yem_orderid_p = yem_purpinmatbottable.getLong("yem_orderid_p");
				// 采购单
				DynamicObject yem_purchaseorder = BusinessDataServiceHelper
						.loadSingle(Long.valueOf(yem_orderid_p), "yem_purchaseorder");

				long yem_saleorderid = yem_purchaseorder.getLong("yem_saleorderid");

				if (yem_saleorderid != 0L) {

					DynamicObject yem_salesorder = BusinessDataServiceHelper.loadSingle(Long.valueOf(yem_saleorderid),
							"yem_salesorder");

					String frontPath = getFrontPath(yem_salesorder);

					path = frontPath + "→" + path;

				} else {

					String supplierLabel = "(供应商)";

					String supplier = yem_purchaseorder.getDynamicObject("yem_cus_supplier").getString("name");

					// The supplier label is 5 characters. Example: org "A" with supplier S gives
					// "(供应商)S→A"; a second row with supplier T gives "(供应商)T;(供应商)S→A", since the
					// path already starts with the label.
					if ((path.length() <= 5) || (!path.substring(0, 5).equals(supplierLabel))) {
						path = supplierLabel + supplier + "→" + path;
					} else {
						path = supplierLabel + supplier + ";" + path;
					}
				}

			}
		}

		return path;

	}

	// 其他费用分录可见性
	public static void set_otherexpensesentry_visible(DynamicObject bill, IFormView view) {
		// Only the four listed bill types are touched; other bills keep their field visibility.
		String name = bill.getDynamicObjectType().getName();

		if ("yem_purchaseorder".equals(name) || "yem_salesorder".equals(name) || "yem_is_arrivalorder".equals(name)
				|| "yem_importpresentation".equals(name)) {

			DynamicObject yem_currency = bill.getDynamicObject("yem_currency");
			long yem_currency_id = yem_currency == null ? 0L : yem_currency.getLong("id");
			String yem_currency_number = yem_currency == null ? "" : yem_currency.getString("number");

			DynamicObject yem_paymentcurrency = bill.getDynamicObject("yem_paymentcurrency");
			long yem_paymentcurrency_id = yem_paymentcurrency == null ? 0L : yem_paymentcurrency.getLong("id");
			String yem_paymentcurrency_number = yem_paymentcurrency == null ? ""
					: yem_paymentcurrency.getString("number");

			// Missing currencies count as id 0, so a bill with neither currency set takes this
			// branch. When the two currencies match, the unsuffixed fee fields are hidden and the
			// _p set is used, with the _p expense fields shown only for CNY.
			if (yem_currency_id == yem_paymentcurrency_id) {
				view.setVisible(false, new String[] { "yem_feepriceexclud" });
				view.setVisible(false, new String[] { "yem_feeamtexclud" });
				view.setVisible(false, new String[] { "yem_expenseprice" });
				view.setVisible(false, new String[] { "yem_expenseamt" });
				if ("CNY".equals(yem_currency_number)) {
					view.setVisible(true, new String[] { "yem_feepriceexclud_p" });
					view.setVisible(true, new String[] { "yem_feeamtexclud_p" });
					view.setVisible(true, new String[] { "yem_expenseprice_p" });
					view.setVisible(true, new String[] { "yem_expenseamt_p" });
				} else {
					view.setVisible(true, new String[] { "yem_feepriceexclud_p" });
					view.setVisible(true, new String[] { "yem_feeamtexclud_p" });
					view.setVisible(false, new String[] { "yem_expenseprice_p" });
					view.setVisible(false, new String[] { "yem_expenseamt_p" });
				}
			} else {
				// Otherwise each set follows its own currency: the unsuffixed fields follow the
				// bill currency and the _p fields follow the payment currency. Example: bill USD
				// with payment CNY shows the unsuffixed fee fields, hides the unsuffixed expense
				// fields and shows all four _p fields.
				if ("CNY".equals(yem_currency_number)) {
					view.setVisible(true, new String[] { "yem_feepriceexclud" });
					view.setVisible(true, new String[] { "yem_feeamtexclud" });
					view.setVisible(true, new String[] { "yem_expenseprice" });
					view.setVisible(true, new String[] { "yem_expenseamt" });
				} else {
					view.setVisible(true, new String[] { "yem_feepriceexclud" });
					view.setVisible(true, new String[] { "yem_feeamtexclud" });
					view.setVisible(false, new String[] { "yem_expenseprice" });
					view.setVisible(false, new String[] { "yem_expenseamt" });
				}
				if ("CNY".equals(yem_paymentcurrency_number)) {
					view.setVisible(true, new String[] { "yem_feepriceexclud_p" });
					view.setVisible(true, new String[] { "yem_feeamtexclud_p" });
					view.setVisible(true, new String[] { "yem_expenseprice_p" });
					view.setVisible(true, new String[] { "yem_expenseamt_p" });
				} else {
					view.setVisible(true, new String[] { "yem_feepriceexclud_p" });
					view.setVisible(true, new String[] { "yem_feeamtexclud_p" });
					view.setVisible(false, new String[] { "yem_expenseprice_p" });
					view.setVisible(false, new String[] { "yem_expenseamt_p" });
				}

			}

			// 按付款币别控制税率、税额字段可见性
			if ("CNY".equals(yem_paymentcurrency_number)) {
				view.setVisible(true, new String[] { "yem_taxratefee" });
				view.setVisible(true, new String[] { "yem_taxamountfee" });
			} else {
				view.setVisible(false, new String[] { "yem_taxratefee" });
				view.setVisible(false, new String[] { "yem_taxamountfee" });

			}

		}

	}

}
