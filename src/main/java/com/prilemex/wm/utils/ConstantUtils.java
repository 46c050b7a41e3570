/*
 * Static constants for the application: database routes, conversion-rule entity IDs, form keys,
 * element codes, settlement and credit codes, payment-formula variables, field captions, warehouse
 * codes and base-data codes. Nothing here computes anything; callers read the public static fields
 * directly. The fields are not final, and the arrays and the map are mutable, so they act as state
 * shared by every reader. The formula tables pair a regex-escaped placeholder with a field path,
 * and variable_name lists the same placeholders without escapes.
 */
package com.prilemex.wm.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DBRoute;

/**
 * variable and variable_sett differ only at index 1 (yem_quality against yem_quality_st) and at
 * index 12, the deducted processing fee, where one path sits on the arrival entry. Their first
 * column escapes braces, which suits String.replaceAll. In variable_name, positions 14 to 16 hold
 * the same placeholders as those tables but in a different order. Each recoveryentry_key row holds
 * a field key, a Chinese name and the element symbol, and the symbol matches the Cu, Au, Ag, Zn
 * and Pb constants.
 */
public class ConstantUtils {

	/* ********************************  数据库  ******************************** */
	
	/**
	 * 空格快
	 */
	public static DBRoute KZKF = DBRoute.of("secd");
	
	/**
	 * 物服
	 */
	public static DBRoute wf = DBRoute.of("wf");
	
	/**
	 * 基础
	 */
	public static DBRoute basedata = DBRoute.of("basedata");
	
	
	/* ********************************  单据标识  ******************************** */
	
	/**
	 * 采购暂估单点击立即钩稽生成采购订单点数量与金额 entityId 1432453665041416192 
	 */
	public static String yem_is_framecontra_ld_to_yem_purchaseorderdt = "1432453665041416192";
	
	/**
	 * 采购暂估单查询入库单生成收款订单 entityId 1433197286401246208 
	 */
	public static String yem_is_framecontra_ld_to_yem_purchaseorderft = "1433197286401246208";
	
	/**
	 * 迭代	联动生成暂定采购订单点数量与金额 	entityId	1443323201047233536
	 */
	public static  String yem_is_framecontra_cd_to_yem_purchaseorderdt = "1443323201047233536";
	
	/**
	 * 迭代	联动生成暂定采购订单查询入库	entityId	1443335151827289088
	 */
	public static  String yem_is_framecontra_cd_to_yem_purchaseorderft = "1443335151827289088";
	
	/**
	 * 销售暂估单点击立即钩稽生成销售订单点数量与金额 entityId 1448405701591313408 
	 */
	public static String yem_es_framecontra_ld_to_yem_salesorderdt = "1448405701591313408";
	
	/**
	 * 销售暂估单查询出库单生成收款订单 entityId 1448424429301279744 
	 */
	public static String yem_es_framecontra_ld_to_yem_salesorderft = "1448424429301279744";

	
	/**
	 * 迭代	联动生成暂定销售订单点数量与金额 	entityId	1448425469052464128
	 */
	public static  String yem_es_framecontra_cd_to_yem_salesorderdt = "1448425469052464128";
	
	/**
	 * 迭代	联动生成暂定销售订单查询出库	entityId	1448426247003581440
	 */
	public static  String yem_es_framecontra_cd_to_yem_salesorderft = "1448426247003581440";
    
	/**
	 * 到货通知单 生成到货登记
	 */
	public static String yem_is_arrivaldetails_im_purinbill = "1538325699507520512";
	
	/**
	 * 其他应付 生产过帐凭证
	 */
	public static String yem_pursalesetaccounts_ap_finapbill = "1468681955707993088";
	
	/**
	 * 其他应收 生产过帐凭证
	 */
	public static String yem_pursalesetaccounts_ar_finarbill = "1468685862114966528";
	
	/**
	 * 单据申请 生成付款申请单
	 */
	public static String yem_billapplication_to_yem_cas_paybill = "1524629410743860224";
	
	/**
	 * 单据申请付款申请单 生成付款单
	 */
	public static String yem_billapplication_to_cas_paybill = "1529590596061119488";
	
	/* ********************************  form标识  ******************************** */
	
	/**
	 * 迭代采购暂定单
	 */
	public static String yem_is_framecontra_cd = "yem_is_framecontra_cd";
	
	/**
	 * 联动采购暂定单
	 */
	public static String yem_is_framecontra_ld = "yem_is_framecontra_ld";
	
	/**
	 * 迭代销售暂定单
	 */
	public static String yem_es_framecontra_cd = "yem_es_framecontra_cd";
	
	/**
	 * 联动销售暂定单
	 */
	public static String yem_es_framecontra_ld = "yem_es_framecontra_ld";
	
	/**
	 * 采购订单列表
	 */
	public static String yem_is_framecontractx = "yem_is_framecontractx";
	
	/**
	 * 销售订单列表
	 */
	public static String yem_es_framecontractx = "yem_es_framecontractx";
	
	/**
	 * 采购点数量与金额列表
	 */
	public static String yem_purchaseorderdt = "yem_purchaseorderdt";
	
	/**
	 * 采购收款订单//暂定价订单
	 */
	public static String yem_purchaseorderft = "yem_purchaseorderft";
	
	/**
	 * 销售点数量与金额列表
	 */
	public static String yem_salesorderdt = "yem_salesorderdt";
	
	/**
	 * 销售收款订单//暂定价订单
	 */
	public static String yem_salesorderft = "yem_salesorderft";

	/**
	 * 服务商回收率表 
	 */
	public static String[][] recoveryentry_key = {
			
			{"yem_copper","铜","Cu"},
			
			{"yem_gold","金","Au"},
			
			{"yem_silver","银","Ag"},
			
			{"yem_zinc","锌","Zn"},
			
			{"yem_lead","铅","Pb"}
			
 	};
	
 	/**
 	 * Cu
 	 */
	public static String Cu = "Cu";
	
	/**
	 * Au
	 */
	public static String Au = "Au";
	
	/**
	 * Ag
	 */
	public static String Ag = "Ag";
	
	/**
	 * Zn
	 */
	public static String Zn = "Zn";
	
	/**
	 * Pb
	 */
	public static String Pb = "Pb";
	
	/**
	 * 结算类别 TT
	 */
	public static String settlementtype_tt = "JSFS04";
	
	/**
	 * 结算类别 LC
	 */
	public static String settlementtype_lc = "JSFS08";
	
	/**
	 * 授信类别现货 JQ
	 */
	public static String credittype_spot = "JQ";
	
	/**
	 * 授信类别远期 YQ
	 */
	public static String credittype_forward = "YQ";
	
	/**
	 * 基础付款变量
	 */
	public static String[][] variable = {
			{"\\{干重\\}","yem_materialentry.yem_dryqty"},//0
			{"\\{品质\\}","yem_pricestrategy.yem_quality"},//1
			{"\\{系数\\}","yem_pricestrategy.yem_recovery"},//2
			{"\\{品质扣减\\}","yem_pricestrategy.yem_qtydedimpai"},
			{"\\{不含税金属元素单价\\}","yem_pricestrategy.yem_elementprice"},//4
			{"\\{计价金属量（含量计量单位）\\}","yem_pricestrategy.yem_pricedmetalqty"},
			{"\\{精炼费单价\\}","yem_pricestrategy.yem_refiningprice"},//6
			{"\\{计价金属量（金属元素计量单位）\\}","yem_pricestrategy.yem_pricedmetalqtyrate"},
			{"\\{单位转换系数\\}","yem_pricestrategy.yem_unitrate"},
			{"\\{锌金属计价阀值\\}","yem_pricestrategy.yem_pricingthreshold"},
			{"\\{分享比例\\}","yem_pricestrategy.yem_shareproportion"},
			{"\\{加工费\\}","yem_pricestrategy.yem_processcost"},//11
			{"\\{扣减后加工费（单位）\\}","yem_processingfee"},
			{"\\{锌金属吨单价（不含税）\\}","yem_pricestrategy.yem_zincprice"},
			{"\\{含税金属元素单价\\}","yem_pricestrategy.yem_p_notaxprice"},
			{"\\{不含税金属元素单价（/干吨）\\}","yem_pricestrategy.yem_elementpricemt"},
			{"\\{锌金属吨单价（含税）\\}","yem_pricestrategy.yem_taxzincprice"}		
	};
	
	/**
	 * 基础付款变量
	 */
	public static String[][] variable_sett = {
			{"\\{干重\\}","yem_materialentry.yem_dryqty"},//0
			{"\\{品质\\}","yem_pricestrategy.yem_quality_st"},//1
			{"\\{系数\\}","yem_pricestrategy.yem_recovery"},//2
			{"\\{品质扣减\\}","yem_pricestrategy.yem_qtydedimpai"},
			{"\\{不含税金属元素单价\\}","yem_pricestrategy.yem_elementprice"},//4
			{"\\{计价金属量（含量计量单位）\\}","yem_pricestrategy.yem_pricedmetalqty"},
			{"\\{精炼费单价\\}","yem_pricestrategy.yem_refiningprice"},//6
			{"\\{计价金属量（金属元素计量单位）\\}","yem_pricestrategy.yem_pricedmetalqtyrate"},
			{"\\{单位转换系数\\}","yem_pricestrategy.yem_unitrate"},
			{"\\{锌金属计价阀值\\}","yem_pricestrategy.yem_pricingthreshold"},
			{"\\{分享比例\\}","yem_pricestrategy.yem_shareproportion"},
			{"\\{加工费\\}","yem_pricestrategy.yem_processcost"},//11
			{"\\{扣减后加工费（单位）\\}","yem_arrivalorderentry.yem_processingfee_e"},
			{"\\{锌金属吨单价（不含税）\\}","yem_pricestrategy.yem_zincprice"},
			{"\\{含税金属元素单价\\}","yem_pricestrategy.yem_p_notaxprice"},
			{"\\{不含税金属元素单价（/干吨）\\}","yem_pricestrategy.yem_elementpricemt"},
			{"\\{锌金属吨单价（含税）\\}","yem_pricestrategy.yem_taxzincprice"}		
	};
	
	/**
	 * 基础付款变量
	 */
	public static String[] variable_name = {
			"{干重}","{品质}","{系数}","{品质扣减}","{不含税金属元素单价}",
			"{计价金属量（含量计量单位）}","{精炼费单价}","{计价金属量（金属元素计量单位）}",
			"{单位转换系数}","{锌金属计价阀值}","{分享比例}","{加工费}",
			"{扣减后加工费（单位）}","{锌金属吨单价（不含税）}","{锌金属吨单价（含税）}",
			"{含税金属元素单价}","{不含税金属元素单价（/干吨）}"
	};
	
	 /**
	  * Double-brace initialization: an anonymous HashMap subclass whose instance initializer runs
	  * the puts. The raw Map type gives callers Object keys and values, which they must cast. Keys
	  * are field names and values are their Chinese captions.
	  */
	 public static Map bottomtable_key = new HashMap() {
	        {
	            // Thirteen entries. A repeated key would quietly replace the earlier caption.
	            put("billno", "单据编号");
	            put("billstatus","单据状态");
	            // By their captions, these three fields name the business bill object, its
	            // internal code and the operation on it.
	            put("yem_billtype","业务单据对象");
	            put("yem_billid","业务单据内码");
	            put("yem_billoperate","业务单据操作");
	            // Captioned as the credit direction, and then as whether the operation closes the
	            // record.
	            put("yem_creditorientate","授信方向");
	            put("yem_isclosed","是否闭卷操作");	
	            // The last six entries are the creator, modifier and auditor fields with their
	            // times. auditdate is captioned as a date rather than a time.
	            put("creator","创建人");
	            put("createtime","创建时间");
	            put("modifier","修改人");
	            put("modifytime","修改时间");
	            put("auditor","审核人");
	            put("auditdate","审核日期");

	        }
	 };


	/**
	 * The value repeats the field name exactly, as with the form keys above and the _ER key that
	 * follows.
	 */
	public static String yem_is_arrivalorder_ER = "yem_is_arrivalorder_ER";
	
	
	
	//原料到货通知单
	public static String yem_importpresentation_ER = "yem_importpresentation_ER";
	
	/**
	 * 仓库代码
	 */
	public static String pur_warehouse = "XNK";
	
	/**
	 * 仓库代码
	 */
	public static String yem_minerals_JJK = "2616";
	/**
	 * 仓库代码
	 */
	public static String yem_minerals_QJK = "2607";
	/**
	 * 仓库代码
	 */
	public static String yem_minerals_TJK = "2603";
	/**
	 * 仓库代码
	 */
	public static String yem_minerals_XJK = "2608";
	
	
	/**
	 * Expense-item code with the FYXM prefix, which expenseitem_SQF at the end also uses.
	 */
	public static String expense_items_FYXM0026 = "FYXM0026";
	
	/**
	 * Like the next constant, the value is the field name itself.
	 */
	public static String im_OtherOutBill_STD_BT_S = "im_OtherOutBill_STD_BT_S";
	
	/**
	 * In the base-data block below, bd_biztype_355 and im_invscheme_355 hold the same value.
	 * bd_warehouse_XNK repeats pur_warehouse. Each is a separate field, so changing one does not
	 * change the other.
	 */
	public static String im_PurInBill_STD_BT_S = "im_PurInBill_STD_BT_S";

	/* ********************************  基础资料ID  ******************************** */
	
	
	
	/**
	 * 业务类型 采购入库待质检单
	 */
	public static String bd_biztype_355 = "355";
	
	/**
	 * 单据方案 IM_PURINBILL
	 */
	public static String im_invscheme_355 = "355";
	
	/**
	 * 质检状态  待质检
	 */
	public static String bd_linetype_010 = "010";
	
	/**
	 * 存货类型 本体料
	 */
	public static   String bd_invtype_110 = "110";
	
	/**
	 * 库存状态 可用
	 */
	public static   String bd_invstatus_110 = "110";
	
	/**
	 * 仓库代码 XNK
	 */
	public static   String bd_warehouse_XNK = "XNK";

	/**
	 * 计算器自然日 002
	 */
	public static   String cal_bd_calrange_002 = "002";

	/**
	 * 自然日 HSWD02-SYS
	 */
	public static   String cal_bd_caldimension_HSWD02_SYS = "HSWD02-SYS";
	
	/**
	 * 默认组织 
	 */
	public static   String org_60000159 = "60000159";

	/**
	 * 物料单位 
	 */
	public static   String measureunit_DMT = "DMT";

	/**
	 * 物料单位 
	 */
	public static   String measureunit_WMT = "WMT";

	/**
	 * 物料单位 
	 */
	public static   String measureunit_t = "t";
 
	/**
	 * Equals Long.MAX_VALUE as a BigDecimal. Building it from a string keeps the value exact, and
	 * it can serve as an upper bound when comparing BigDecimal quantities or amounts.
	 */
	public static BigDecimal bigDecimal_max = new BigDecimal("9223372036854775807");
	
	/**
	 * Expense-item codes: three use the ZE prefix, and expenseitem_SQF uses the FYXM form.
	 */
	public static String expenseitem_DLF = "ZE25";
	public static String expenseitem_LX = "ZE17";
	public static String expenseitem_YF ="ZE52";
	public static String expenseitem_SQF = "FYXM0024";

}
