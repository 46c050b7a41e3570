/*
 * Static helpers that kd.bos form and bill plugins call. Each helper reads and writes an
 * IDataModel, an IFormView or a loaded DynamicObject passed in by the caller, and the class holds
 * no state of its own. One group fills header or row fields from entry rows, such as product name,
 * maximum tolerances, tariffs, tax rates and totals. Another enables or locks entry cells and
 * paints them yellow or grey, and a third narrows F7 selection lists to the codes or ids allowed
 * by a quote definition or a lookup. The attachment helpers keep a JSON map from attachment name
 * to attachment type, stored in the hidden tag field of a large-text control, in step with the
 * attachment panel and the yem_attachmentdetail entry: add and remove rewrite the JSON and then
 * attachmentForm rebuilds the entry from it.
 */
package com.prilemex.wm.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/***
 * 工具类
 *
 */
public class TwoOpenCommFuncUtil {

	

	/**
	 * 商品名称
	 * 
	 * @param model
	 */
	public static void setProductName(IDataModel model) {
		// The product name comes from the mnemonic code of the first row whose material is set.
		// Rows without a material that come before it clear the field, and the break stops later
		// rows from overwriting the match.
		DynamicObjectCollection materialentrys = (DynamicObjectCollection) model.getEntryEntity("yem_materialentry");
		// An empty entry never enters the loop, so the field has to be cleared here explicitly.
		if (materialentrys.size() == 0) {
			model.setValue("yem_productname", null);
		}
		for (DynamicObject materialentry : materialentrys) {
			DynamicObject material = materialentry.getDynamicObject("yem_material");
			if (material != null) {
				model.setValue("yem_productname", material.getString("simplepinyin"));// 助记码
				break;
			} else {
				model.setValue("yem_productname", null);
			}
		}
	}

	/**
	 * 数量金额
	 * 
	 * @param model
	 */
	public static void setQtyAmt(IDataModel model) {
		// Each running maximum starts at zero, so the header gets the largest tolerance among all
		// row materials, and negative values or a lack of materials leave zero. Example: rows
		// whose quantity shortfalls are 5 and 3 give yem_qtyless 5.
		BigDecimal maxQtyLess = BigDecimal.ZERO;
		BigDecimal maxQtyMuch = BigDecimal.ZERO;
		BigDecimal maxAmtLess = BigDecimal.ZERO;
		BigDecimal maxAmtMuch = BigDecimal.ZERO;
		DynamicObjectCollection materialentrys = (DynamicObjectCollection) model.getEntryEntity("yem_materialentry");
		for (DynamicObject materialentry : materialentrys) {
			// Rows without a material are skipped and never change a maximum.
			DynamicObject material = materialentry.getDynamicObject("yem_material");
			if (material != null) {
				BigDecimal qtyless = material.getBigDecimal("yem_qtyless");// 数量少算
				BigDecimal qtymuch = material.getBigDecimal("yem_qtymuch");// 数量多算
				BigDecimal amtless = material.getBigDecimal("yem_amtless");// 金额少算
				BigDecimal amtmuch = material.getBigDecimal("yem_amtmuch");// 金额多算
				if (maxQtyLess.compareTo(qtyless) < 0) {
					maxQtyLess = qtyless;
				}
				if (maxQtyMuch.compareTo(qtymuch) < 0) {
					maxQtyMuch = qtymuch;
				}
				if (maxAmtLess.compareTo(amtless) < 0) {
					maxAmtLess = amtless;
				}
				if (maxAmtMuch.compareTo(amtmuch) < 0) {
					maxAmtMuch = amtmuch;
				}
			}
		}
		// All four header fields are written even when the entry is empty, which resets them to
		// zero.
		model.setValue("yem_qtyless", maxQtyLess);
		model.setValue("yem_qtymuch", maxQtyMuch);
		model.setValue("yem_amtless", maxAmtLess);
		model.setValue("yem_amtmuch", maxAmtMuch);
	}

	/**
	 * 数量金额品牌
	 * 
	 * @param model
	 */
	public static void setStandQtyAmt(IDataModel model) {
		// Uses the same maximum-of-tolerances rule as setQtyAmt, but on billentry, and reads the
		// tolerances from the material's masterid object instead of from the material itself.
		BigDecimal maxQtyLess = BigDecimal.ZERO;
		BigDecimal maxQtyMuch = BigDecimal.ZERO;
		BigDecimal maxAmtLess = BigDecimal.ZERO;
		BigDecimal maxAmtMuch = BigDecimal.ZERO;
		DynamicObjectCollection materialentrys = (DynamicObjectCollection) model.getEntryEntity("billentry");
		for (DynamicObject materialentry : materialentrys) {
			DynamicObject material = materialentry.getDynamicObject("material");
			if (material != null) {
				// A material without a masterid contributes nothing to the maxima.
				DynamicObject masterid = material.getDynamicObject("masterid");
				if (masterid != null) {
					BigDecimal qtyless = masterid.getBigDecimal("yem_qtyless");// 数量少算
					BigDecimal qtymuch = masterid.getBigDecimal("yem_qtymuch");// 数量多算
					BigDecimal amtless = masterid.getBigDecimal("yem_amtless");// 金额少算
					BigDecimal amtmuch = masterid.getBigDecimal("yem_amtmuch");// 金额多算
					if (maxQtyLess.compareTo(qtyless) < 0) {
						maxQtyLess = qtyless;
					}
					if (maxQtyMuch.compareTo(qtymuch) < 0) {
						maxQtyMuch = qtymuch;
					}
					if (maxAmtLess.compareTo(amtless) < 0) {
						maxAmtLess = amtless;
					}
					if (maxAmtMuch.compareTo(amtmuch) < 0) {
						maxAmtMuch = amtmuch;
					}
				}
			}
		}
		model.setValue("yem_qtyless", maxQtyLess);
		model.setValue("yem_qtymuch", maxQtyMuch);
		model.setValue("yem_amtless", maxAmtLess);
		model.setValue("yem_amtmuch", maxAmtMuch);
	}

	/**
	 * 品牌
	 * 
	 * @param model
	 */
	public static void setStandProductName(IDataModel model) {
		// Uses the same first-match rule as setProductName, on billentry and with the masterid's
		// mnemonic code. Rows without a material are skipped without clearing the field, while a
		// material that lacks a masterid clears it.
		DynamicObjectCollection materialentrys = (DynamicObjectCollection) model.getEntryEntity("billentry");
		if (materialentrys.size() == 0) {
			model.setValue("yem_productname", null);
		}
		for (DynamicObject materialentry : materialentrys) {
			DynamicObject material = materialentry.getDynamicObject("material");
			if (material == null) {
				continue;
			}
			DynamicObject masterid = material.getDynamicObject("masterid");
			if (masterid != null) {
				model.setValue("yem_productname", masterid.getString("simplepinyin"));// 助记码
				break;
			} else {
				model.setValue("yem_productname", null);
			}
		}
	}

	/**
	 * 不分 = 品牌
	 * 
	 * @param model
	 */
	public static void setAmtLess(IDataModel model, String key1, String key2) {
		// Copies one model field into another as it is, including a null value.
		Object qtyless = model.getValue(key1);
		model.setValue(key2, qtyless);
	}

	/**
	 * 校验备注信息
	 * 
	 * @param e
	 * @param plugin
	 * @param key
	 */
	public static void checkRemark(BeforeDoOperationEventArgs e, AbstractFormPlugin plugin, String key) {
		// Collects the name of every attachment on the panel whose description is empty, and a
		// single such attachment is enough to block the operation.
		List<String> attachmentName = new ArrayList<String>();
		AttachmentPanel attachmentPanel = (AttachmentPanel) plugin.getControl(key);
		List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
		for (Map<String, Object> map : attachmentData) {
			String description = (String) map.get("description");
			if (StringUtil.isEmpty(description)) {
				attachmentName.add(map.get("name").toString());
			}
		}
		// The error lists every offending name joined by commas, and setCancel(true) stops the
		// operation that raised this before-operation event.
		if (attachmentName.size() > 0) {
			plugin.getView()
					.showErrorNotification(String.format("请填写附件名称为%s中的备注", String.join(",", attachmentName)));
			e.setCancel(true);
		}
	}
	
	/**单据体带入报价定义的信息
	 * @param model 
	 * @param view
	 * @param entryKey 单据体标识
	 * @param key 基础资料标识
	 * @param rowIndex 行号
	 */
	public static void carryQuoteInfor(IDataModel model,IFormView view,String entryKey,String key,int rowIndex) {
		
		// getDataEntity(true) returns the bill together with its entry data, so the row at
		// rowIndex can be read from the named entry collection.
		DynamicObject dataEntity = model.getDataEntity(true);
		//post类型物流供应商清单--类型为货代公司明细分录
		DynamicObjectCollection yem_materialentry = dataEntity.getDynamicObjectCollection(entryKey);
		//获取报价定义
		DynamicObject materialentry = yem_materialentry.get(rowIndex);
		// The row's quote definition reference is reloaded from cache by id and entity name, and
		// the reloaded object supplies year, month, middle and the choice collections.
		DynamicObject yem_quotefields = materialentry.getDynamicObject("yem_quotefields");
		if(yem_quotefields!=null) {
			yem_quotefields = BusinessDataServiceHelper.loadSingleFromCache(yem_quotefields.getLong("id"), yem_quotefields.getDataEntityType().getName());
			// 带值
			model.setValue("yem_year",yem_quotefields.getString("yem_year"),rowIndex);
			model.setValue("yem_month",yem_quotefields.getString("yem_month"),rowIndex);
			model.setValue("yem_middle",yem_quotefields.getString("yem_middle"),rowIndex);
			
			// After the values are copied, each choice field of this row is enabled or locked
			// depending on whether the definition lists any allowed values for it.
			setEnableOrColor(yem_quotefields, key, entryKey, rowIndex, view);
			
		}
		
	}
	
	/**单据体指定行,动态带入报价定义的信息
	 * @param model 
	 * @param view
	 * @param entryKey 单据体标识
	 * @param key 基础资料标识
	 * @param rowIndex 行号
	 * @param parentRowIndex 父行号
	 */
	public static void carryQuoteBaseInfor(IDataModel model,IFormView view,String entryKey,String key,int rowIndex,int parentRowIndex) {
		
		// The quote definition is read from subentry entryKey under a row of yem_bd_ldcompany. The
		// parent's current row is set first so that the subentry lookup and the setValue calls
		// below address the children of parentRowIndex.
		IEntryOperate entryOperate = model;
		entryOperate.setEntryCurrentRowIndex("yem_bd_ldcompany",parentRowIndex);
		//post类型物流供应商清单--类型为货代公司明细分录
		DynamicObject subRowObj = entryOperate.getEntryRowEntity(entryKey, rowIndex);
		// When the subentry row is missing, the form is left untouched.
		if(subRowObj!=null) {
			//获取报价定义
			DynamicObject yem_quotefields = subRowObj.getDynamicObject("yem_quotefields");
			if(yem_quotefields!=null) {
				// As in carryQuoteInfor, the reference is reloaded from cache before its fields
				// and choice collections are read.
				yem_quotefields = BusinessDataServiceHelper.loadSingleFromCache(yem_quotefields.getLong("id"), yem_quotefields.getDataEntityType().getName());
				// 带值
				model.setValue("yem_year",yem_quotefields.getString("yem_year"),rowIndex);
				model.setValue("yem_month",yem_quotefields.getString("yem_month"),rowIndex);
				model.setValue("yem_middle",yem_quotefields.getString("yem_middle"),rowIndex);
				
				setEnableOrColor(yem_quotefields, key, entryKey, rowIndex, view);
				
			}
		}
		
	}

	/**
	 * Applies the enable-and-colour rule to seven fields of one entry row, one for each
	 * multi-value collection of the quote definition. Only the tax-rate field uses the caller's
	 * key; the other six field keys are fixed. The definition must carry all seven collections.
	 */
	public static void setEnableOrColor(DynamicObject yem_quotefields, String key, String entryKey, int index,
			IFormView view) {
		// 可选税率
		DynamicObjectCollection yem_moretaxrate = yem_quotefields.getDynamicObjectCollection("yem_moretaxrateid");
		setEnableOrColor(key, entryKey, index, view, yem_moretaxrate);
		
		// 原产地
		DynamicObjectCollection yem_moreproducingcountry = yem_quotefields.getDynamicObjectCollection("yem_morearea");
		setEnableOrColor("yem_area", entryKey, index, view, yem_moreproducingcountry);
		
		// 地区
		DynamicObjectCollection yem_moreregion = yem_quotefields.getDynamicObjectCollection("yem_moredistrict");
		setEnableOrColor("yem_district", entryKey, index, view, yem_moreregion);
		
		// 包装
		DynamicObjectCollection yem_morepackaging = yem_quotefields.getDynamicObjectCollection("yem_morewrap");
		setEnableOrColor("yem_wrap", entryKey, index, view, yem_morepackaging);
		
		// 规格
		DynamicObjectCollection yem_morespecification = yem_quotefields.getDynamicObjectCollection("yem_morespec");
		setEnableOrColor("yem_spec", entryKey, index, view, yem_morespecification);
		
		// 货物状态
		
		DynamicObjectCollection yem_moregoods = yem_quotefields.getDynamicObjectCollection("yem_morestatus");
		setEnableOrColor("yem_state", entryKey, index, view, yem_moregoods);
		
		// 品牌
		DynamicObjectCollection yem_morebrand = yem_quotefields.getDynamicObjectCollection("yem_moretrademark");
		setEnableOrColor("yem_trademark",entryKey,index,view,yem_morebrand);
		
	}

	/**
	 * A field with at least one allowed value is enabled and painted light yellow. With none it is
	 * locked and painted a translucent grey, so editable and locked cells look different.
	 */
	private static void setEnableOrColor(String key, String entryKey, int index, IFormView view,
			DynamicObjectCollection yem_morepackaging) {
		if( yem_morepackaging.size()>0 )
		{
			view.setEnable(Boolean.valueOf(true),index,key);
			changeFrameColour(key, "#FFFFCC", entryKey, index, view);
		}else {
			view.setEnable(Boolean.valueOf(false),index,key);
			changeFrameColour(key, "rgba(240,232,229,0.8)", entryKey, index, view);
		}
	}
	
	/**
	 * @param key 单据体字段标识
	 * @param color 颜色
	 * @param entityKey 单据体标识
	 * @param index 指定行
	 * @param view
	 */
	public static void changeFrameColour(String key, String color, String entityKey, int index, IFormView view){
		// The control named entityKey must be a grid. The style covers exactly one cell, given by
		// field key and row, with the given background and black text.
		AbstractGrid yem_orderpayentry = (AbstractGrid) view.getControl(entityKey);
		List<CellStyle> list = new ArrayList<CellStyle>();
		CellStyle cs = new CellStyle();
		cs.setBackColor(color);
		cs.setForeColor("rgb(0,0,0)");
		
		cs.setFieldKey(key);
		cs.setRow(index);
		list.add(cs);
		yem_orderpayentry.setCellStyle(list);
	}
	
	/**
	 * @param key 单据体下拉框标识
	 * @param color 颜色获取
	 * @param entryKey 单据体标识
	 * @param index 指定行
	 * @param view
	 */
	public static void changeFrameCardColour(String key, String color, String entryKey,
			int index, IFormView view){
		// Card entries take per-row custom properties instead of cell styles. "fc" carries the
		// black foreground and "bc" the background; both are keyed by field and applied to row
		// index of the control's own key.
		CardEntry cardEntry = (CardEntry) view.getControl(entryKey);
		Map<String, Object> map_textfield = new HashMap<String, Object>();
		Map<String, Object> prop_textfield = new HashMap<String, Object>(1);
		prop_textfield.put("fc", "rgb(0,0,0)");
		prop_textfield.put("bc", color);
		map_textfield.put(key, prop_textfield);
		cardEntry.setCustomProperties(cardEntry.getKey(), index, map_textfield);
	}
	
	/**锁行&&解锁行
	 * @param model
	 * @param view
	 * @param entryKey
	 * @param index
	 */
	public static void lockProduct(IDataModel model,IFormView view,String entryKey,int index) {
		// The type field and its paired value field are unlocked together when the type is filled,
		// and locked together when it is empty or null. Their colours change with their state.
		String yem_typeorigins = (String) model.getValue("yem_typeorigins",index);
		if(!StringUtil.isEmpty(yem_typeorigins)) {
			view.setEnable(Boolean.valueOf(true),index,"yem_typeorigins");
			view.setEnable(Boolean.valueOf(true),index,"yem_producing");
			changeFrameColour("yem_typeorigins", "#FFFFCC", entryKey, index, view);
			changeFrameColour("yem_producing", "#FFFFCC", entryKey, index, view);
		}else {
			view.setEnable(Boolean.valueOf(false),index,"yem_typeorigins");
			view.setEnable(Boolean.valueOf(false),index,"yem_producing");
			changeFrameColour("yem_typeorigins", "rgba(240,232,229,0.8)", entryKey, index, view);
			changeFrameColour("yem_producing", "rgba(240,232,229,0.8)", entryKey, index, view);
		}	
	}
	
	public static void lockRegion(IDataModel model,IFormView view,String entryKey,int index) {
		// Uses the same pairing rule as lockProduct, for the area type field and the region field.
		String yem_typeareas = (String) model.getValue("yem_typeareas",index);
		if(!StringUtil.isEmpty(yem_typeareas)) {
			view.setEnable(Boolean.valueOf(true),index,"yem_typeareas");
			view.setEnable(Boolean.valueOf(true),index,"yem_region");
			changeFrameColour("yem_typeareas", "#FFFFCC", entryKey, index, view);
			changeFrameColour("yem_region", "#FFFFCC", entryKey, index, view);
		}else {
			view.setEnable(Boolean.valueOf(false),index,"yem_typeareas");
			view.setEnable(Boolean.valueOf(false),index,"yem_region");
			changeFrameColour("yem_typeareas", "rgba(240,232,229,0.8)", entryKey, index, view);
			changeFrameColour("yem_region", "rgba(240,232,229,0.8)", entryKey, index, view);
		}	
	}

	
	/**
	 * 动态下拉框实现
	 * @param contryName
	 * @return
	 */
	public static List<ComboItem> getDynamicPullValues(List<String> contryName){
		
		// Each string becomes one combo item whose caption and stored value are the same text.
		// Order and duplicates are kept, and an empty list yields an empty item list.
		List<ComboItem>	comboItems  = new ArrayList<ComboItem>();
		if(contryName.size()>0) {
			for(int i=0;i<contryName.size();i++)
			{
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(contryName.get(i).toString()));
				comboItem.setValue(String.valueOf(contryName.get(i).toString()));
				comboItems.add(comboItem);
			}
		}
		return comboItems;
	}
	
	/**基础资料:选择系统的数值(编码)
	 * @param yem_quotefields
	 * @param key
	 * @return
	 */
	public static List<String> getChoiceValues(DynamicObject yem_quotefields,String key) {
		// Reads the multi-basedata collection named key. Each row's fbasedataid object is reloaded
		// from cache to get its number, and rows without a reference are skipped. The list keeps
		// the collection order and any duplicates.
		List<String> fieldsName = new ArrayList<>();
		DynamicObjectCollection yem_moreproducingcountry = yem_quotefields.getDynamicObjectCollection(key);
		for(DynamicObject country : yem_moreproducingcountry)
		{
			DynamicObject fbasedataid = country.getDynamicObject("fbasedataid");
			if(fbasedataid!=null) {
				fbasedataid = BusinessDataServiceHelper.loadSingleFromCache(fbasedataid.getPkValue(), fbasedataid.getDataEntityType().getName());
				fieldsName.add(fbasedataid.getString("number"));
			}
		}
		return fieldsName;
	}

	/**基础资料:选择系统的数值(名称)
	 * @param yem_quotefields
	 * @param key
	 * @return
	 */
	public static List<String> getChoiceNameValues(DynamicObject yem_quotefields,String key) {
		// Works like getChoiceValues but returns names; standardTafFilterF7 matches these names
		// against tax rate names.
		List<String> fieldsName = new ArrayList<>();
		DynamicObjectCollection yem_moreproducingcountry = yem_quotefields.getDynamicObjectCollection(key);
		for(DynamicObject country : yem_moreproducingcountry)
		{
			DynamicObject fbasedataid = country.getDynamicObject("fbasedataid");
			if(fbasedataid!=null) {
				fbasedataid = BusinessDataServiceHelper.loadSingleFromCache(fbasedataid.getPkValue(), fbasedataid.getDataEntityType().getName());
				fieldsName.add(fbasedataid.getString("name"));
			}
		}
		return fieldsName;
	}
	
	
	/**
	 * 原产地-->F7选择器进入,过滤数据
	 * @param e
	 * @param quotefields
	 * @param yem_typeorigins
	 */
	public static void productFilterF7(BeforeF7SelectEvent e,DynamicObject quotefields,String yem_typeorigins) {
		// The origin type decides which choice collection of the quote definition limits the list.
		// A, B and C each select a specific collection, and any other non-empty type selects
		// yem_moreproducing.
		String type="";
		if(!StringUtil.isEmpty(yem_typeorigins))
		{
			if(yem_typeorigins.equals("A"))
			{
				type = "yem_moreproducingcountry";
			}else if(yem_typeorigins.equals("B")) {
				type = "yem_moreproducinghouse";
			}else if(yem_typeorigins.equals("C")) {
				type = "yem_moreproducingcity";
			}else {
				type = "yem_moreproducing";
			}
		}
		List<String> choiceValues = getChoiceValues(quotefields,type);
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// Existing list filters are cleared first, so only the number-in-choices filter applies.
		showParameter.getListFilterParameter().getQFilters().clear();
		showParameter.getListFilterParameter().setFilter(new QFilter("number","in",choiceValues));
		
	}

	
	/**
	 * 地区标准-->F7选择器进入,过滤数据
	 * @param e
	 * @param quotefields
	 * @param yem_typeareas
	 */
	public static void regionFilterF7(BeforeF7SelectEvent e,DynamicObject quotefields,String yem_typeareas) {
		
		// Area types A and B each select a specific collection, and any other non-empty type
		// selects yem_moreregion.
		String typeareas="";
		if(!StringUtil.isEmpty(yem_typeareas))
		{
			if(yem_typeareas.equals("A"))
			{
				typeareas = "yem_moreregionhouse";
			}else if(yem_typeareas.equals("B")) {
				typeareas = "yem_moreregioncity";
			}else {
				typeareas = "yem_moreregion";
			}
		}
		List<String> region = getChoiceValues(quotefields,typeareas);
		ListShowParameter showParameter1 = (ListShowParameter) e.getFormShowParameter();
		showParameter1.getListFilterParameter().getQFilters().clear();
		showParameter1.getListFilterParameter().setFilter(new QFilter("number","in",region));
		
	}

	
	/**
	 * 其他字段--F7选择器进入,过滤数据
	 * @param e
	 * @param quotefields
	 * @param key
	 */
	public static void otherFiledsFilterF7(BeforeF7SelectEvent e,DynamicObject quotefields,String key) {
		// Generic variant for fields whose choice collection key is passed in directly; as in the
		// other filters, the existing list filters are replaced.
		List<String> yem_moretaxrate = getChoiceValues(quotefields,key);
		ListShowParameter showParameter2 = (ListShowParameter) e.getFormShowParameter();
		showParameter2.getListFilterParameter().getQFilters().clear();
		showParameter2.getListFilterParameter().setFilter(new QFilter("number","in",yem_moretaxrate));
	}
	
	
	/**可否转口贸易=是
	 * 付汇税率:附加资料保理&&转口贸易=是
	 * @param e
	 */
	public static void transitTaxRateFilterF7(BeforeF7SelectEvent e) {
		
		// Only assist data records flagged for transit trade and of data type A are offered, and
		// the F7 list is then restricted to their ids.
		List<QFilter> qfilter = new ArrayList<>();
		qfilter.add(new QFilter("yem_whethertransit","=",true));
		qfilter.add(new QFilter("yem_datatype","=","A"));
		DynamicObject[] bd_assistdata = BusinessDataServiceHelper.load("yem_bd_assistdata", "id", qfilter.toArray(new QFilter[0]));
		List<Long> billid = new ArrayList<>();
		for(DynamicObject assistdata : bd_assistdata) {
			billid.add(assistdata.getLong("id"));
		}
		ListShowParameter showParameter2 = (ListShowParameter) e.getFormShowParameter();
		showParameter2.getListFilterParameter().getQFilters().clear();
		showParameter2.getListFilterParameter().setFilter(new QFilter("id","in",billid));
		
	}
	
	
	/**单据关联多文件多行附件上传(新增，自动生成)
	 * 1、添加单据标识
	 * 2、附加资料子单中生成对应的附件类型
	 * 3、JSON中记录对应的附件类型
	 * 4、若存在追加文本域和单据标识,自动对应
	 * @param form
	 * @param largeText
	 * @param attachmentpanelKey
	 */
	@SuppressWarnings("deprecation")
	public static void addAttachmentContext(AbstractBillPlugIn form,String largeText,String attachmentpanelKey) {
		// The large-text control's tag field holds a JSON object that maps each attachment name to
		// an attachment type id, or to an empty string when no type is known.
		LargeTextEdit largeTextEdit = (LargeTextEdit)form.getView().getControl(largeText);
		AttachmentPanel attachmentpanel = (AttachmentPanel)form.getView().getControl(attachmentpanelKey);
		String entityId = (String) form.getView().getEntityId();
		List<Map<String,Object>> attachmentDatas = attachmentpanel.getAttachmentData();
		
		String tagFieldKey=largeTextEdit.getTagFieldKey();
		
		String context = (String)form.getView().getModel().getValue(tagFieldKey); // 获取隐藏的tag字段
		JSONObject json = null;
		// An empty tag field, or JSON that parses to null, starts a new empty map, so the loop
		// below can always write into it.
		if(!StringUtil.isEmpty(context)) {
			json=JSONObject.parseObject(context);
		}
		if (json == null) {
			json=new JSONObject();
		}
		
		for(Map<String,Object> attachmentData:attachmentDatas) {
			String name = (String) attachmentData.get("name");
			// Only names not yet in the map are added, so types already chosen for existing
			// attachments are kept.
			if(!json.containsKey(name)) {
				// 添加默认的附件类型
				// 根据名称匹配相关 单据的附件类型,并且存于隐藏的相关字段中
				// 备注:仅限于进出口信息确认书包括出口信用证相关单据,其他单据新增时候,附加资料保留无赋值
				if(entityId.equals("yem_es_expcreditletter") || entityId.equals("yem_is_impletter")) {
					// For these two bill types a new attachment defaults to the attachment type
					// named LC CABLE that belongs to this bill. When no such type is found, or for
					// any other bill, the value is an empty string.
					QFilter qFilter = new QFilter("name","=","LC CABLE"); 
					QFilter qFilter1 = new QFilter("yem_bill.number","=",entityId);
					qFilter = qFilter.and(qFilter1);
					DynamicObject yem_bd_attachmenttype = BusinessDataServiceHelper.loadSingle("yem_bd_attachmenttype","id,name,yem_bill",new QFilter[]{qFilter});
					json.put(name, yem_bd_attachmenttype==null? "":yem_bd_attachmenttype.getPkValue());
				}else {
					json.put(name, "");
				}
			}
		}
		
		// The map is written back before attachmentForm runs, because that method rebuilds the
		// detail entry from the tag field.
		form.getView().getModel().setValue(tagFieldKey, json.toJSONString()); // 把tag字段值重新设置回去
		
		// 刷新
		attachmentForm(form,largeText,"yem_attachmentdetail",attachmentpanelKey);
	}
	
	/**单据关联多文件多行附件上传(删除，自动删除相关删除附件)---保持JSON和单据体数据同步
	 * @param form
	 * @param largeText
	 * @param attachmentpanelKey
	 */
	@SuppressWarnings("deprecation")
	public static void removeAttachmentContext(AbstractBillPlugIn form,String largeText,String attachmentpanelKey) {
		// Mirrors addAttachmentContext for deletions and works on the same tag-field JSON.
		LargeTextEdit largeTextEdit = (LargeTextEdit)form.getView().getControl(largeText);
		AttachmentPanel attachmentpanel = (AttachmentPanel)form.getView().getControl(attachmentpanelKey);
		List<Map<String,Object>> attachmentDatas = attachmentpanel.getAttachmentData();
		
		String tagFieldKey=largeTextEdit.getTagFieldKey();
		
		String context = (String)form.getView().getModel().getValue(tagFieldKey); // 获取隐藏的tag字段
		JSONObject json = null;
		if(!StringUtil.isEmpty(context)) {
			json=JSONObject.parseObject(context);
		}
		if (json == null) {
			json=new JSONObject();
		}
		
		// A fresh map is built only from the names still on the panel. Entries for removed
		// attachments drop out, and surviving names keep their stored type.
		JSONObject newJson = new JSONObject();
		
		for(Map<String,Object> attachmentData:attachmentDatas) {
			String name = (String) attachmentData.get("name");
			if(json.containsKey(name)) {
				newJson.put(name, json.get(name));
			}
		}
		
		form.getView().getModel().setValue(tagFieldKey, newJson.toJSONString()); // 把tag字段值重新设置回去
		
		// 刷新
		attachmentForm(form,largeText,"yem_attachmentdetail",attachmentpanelKey);
	}
	
	
	/**单据关联多文件多行附件上传(前端刷新，自动同步相关信息)--前端刷新就需要删除
	 * @param form
	 * @param largeText
	 * @param entityName
	 * @param attachmentpanelKey
	 */
	@SuppressWarnings("deprecation")
	public static void attachmentForm(AbstractBillPlugIn form,String largeText,String entityName,String attachmentpanelKey) {
		// The version helper is built from the entity id, and it decides further down whether
		// stale JSON keys are dropped.
		NewVersionHelper newVersionHelper = new NewVersionHelper(form.getView().getEntityId());
		List<String> attaList = new ArrayList<>();
		AttachmentPanel attachmentpanel = (AttachmentPanel)form.getView().getControl(attachmentpanelKey);
		List<Map<String,Object>> attachmentDatas = attachmentpanel.getAttachmentData();
		for(Map<String,Object> attachmentData:attachmentDatas) {
			attaList.add((String)attachmentData.get("name"));
		}
		
		LargeTextEdit largeTextEdit = (LargeTextEdit)form.getView().getControl(largeText);
		String tagFieldKey=largeTextEdit.getTagFieldKey();
		// 刷新前清空子表
		form.getView().getModel().deleteEntryData(entityName);
		String context = (String)form.getView().getModel().getValue(tagFieldKey); // 获取隐藏的tag字段
		JSONObject json = null;
		if(!StringUtil.isEmpty(context)) {
			json=JSONObject.parseObject(context);
		}
		if (json == null) {
			json=new JSONObject();
		}
		
		Set<String> keySets = json.keySet();
		List<String> delete = new ArrayList<>();
		for(String keySet : keySets) {
			// 附件存在则添加行，不存在则记录待删除
			if(attaList.contains(keySet))
			{
				int createNewEntryRow = form.getView().getModel().createNewEntryRow(entityName);
				form.getView().getModel().setValue("yem_attachmentname", keySet, createNewEntryRow);
				form.getView().getModel().setValue("yem_attachmenttype", json.get(keySet), createNewEntryRow);
			}else {
				delete.add(keySet);
			}
		}
		
		// 非变更
		if(!newVersionHelper.isChanged()) {
			for(String key : delete)
			{
				json.remove(key);
			}
		}
		
		form.getView().getModel().setValue(tagFieldKey, json.toJSONString()); // 把tag字段值重新设置回去
		
	}
	
	
	/**保存和保存提交时候调用(同步变更单据体数据)
	 * 1、子表附件必须存在json内
	 * 2、父表附件json必须存在子表附件数据
	 * 3、类型若存在转拉数据回显
	 * 
	 * @param form
	 * @param largeText
	 * @param entityName
	 * @param tarFilesName
	 * @param type
	 */
	@SuppressWarnings("deprecation")
	public static void attachmentFormRPA(AbstractBillPlugIn form,String largeText,String entityName,String tarFilesName,int type) {
		// Copies stored attachment types from the JSON back into the detail rows. A form without
		// the large-text control is left alone.
		LargeTextEdit largeTextEdit = (LargeTextEdit)form.getView().getControl(largeText);
		if(largeTextEdit!=null) {
			String tagFieldKey=largeTextEdit.getTagFieldKey();
			String context = (String)form.getView().getModel().getValue(tagFieldKey); // 获取隐藏的tag字段
			JSONObject json = null;
			if(!StringUtil.isEmpty(context)) {
				json=JSONObject.parseObject(context);
			}
			DynamicObjectCollection entry = (DynamicObjectCollection) form.getView().getModel().getEntryEntity("yem_attachmentdetail");
			// Nothing happens when the tag field holds no JSON or when the detail entry has no
			// rows.
			if(json==null || entry==null || entry.size()==0) {
				return;
			}
			Set<String> keySets = json.keySet();
			// Rows are matched to JSON keys by attachment name, and the value's runtime type
			// decides whether it is written to tarFilesName on that row. Long and String values
			// are written only when type is 1, Boolean values only when type is 2, and values of
			// any other type are skipped.
			for(int i=0;i<entry.size();i++)
			{
				String name = ((DynamicObject)entry.get(i)).getString("yem_attachmentname");
				if(keySets.contains(name)) {
		
					Object objName=json.get(name);
					if(objName instanceof Long) {
						if(type==1)
						{
							form.getView().getModel().setValue(tarFilesName, (Long)json.get(name),i);
						}
					}else if(objName instanceof String) {
						if(type==1)
						{
							form.getView().getModel().setValue(tarFilesName, (String)json.get(name),i);
						}
					}else if(objName instanceof Boolean) {
						if(type==2)
						{
							form.getView().getModel().setValue(tarFilesName, (Boolean)json.get(name),i);
						}
					}
				}
			}
		}
	}
	
	
	/**附件类型--同步JSON中的数据
	 * @param form
	 * @param largeText
	 * @param row 附件类型行
	 */
	@SuppressWarnings("deprecation")
	public static void setAttachmentType(AbstractBillPlugIn form,String largeText,int row) {
		// The row's attachment name, taken as its locale value, becomes the JSON key, and the
		// chosen type's primary key becomes the value.
		LargeTextEdit largeTextEdit = (LargeTextEdit)form.getView().getControl(largeText);
		String tagFieldKey=largeTextEdit.getTagFieldKey();
		String context = (String)form.getView().getModel().getValue(tagFieldKey); // 获取隐藏的tag字段
		JSONObject json = null;
		if(!StringUtil.isEmpty(context)) {
			json=JSONObject.parseObject(context);
		}
		if (json == null) {
			json=new JSONObject();
		}
		
		String key="";
		OrmLocaleValue keyLocal = ((OrmLocaleValue)form.getView().getModel().getValue("yem_attachmentname",row));
		if(keyLocal!=null) {
			key=keyLocal.getLocaleValue();	// 同步修改JSON中的数值 --(修改附件类型)
		}
		
		DynamicObject value = (DynamicObject)form.getView().getModel().getValue("yem_attachmenttype",row);
		// Clearing the type stores an empty string instead of removing the key, so the attachment
		// stays in the map.
		if(value!=null) {
			json.put(key, value.getPkValue());
		}else {
			json.put(key, "");
		}
		form.getView().getModel().setValue(tagFieldKey, json.toJSONString()); // 把tag字段值重新设置回去
		
	}


	/**根据表头 yem_someprice 设置单据体 yem_combo(是:1 ，否:2)，
	 * 并控制日期范围控件是否必填
	 * @param form
	 */
	public static void setNMCombo(AbstractBillPlugIn form) {

		IFormView view = form.getView();
		IDataModel model = view.getModel();
		DateRangeEdit somePriceDates = view.getControl("yem_somepricedates");
		
		
		int RowCount = model.getEntryRowCount("billentry");
		boolean somePrice = (boolean) model.getValue("yem_someprice");
		// Every billentry row is overwritten, so a combo value edited on a single row is reset
		// whenever this runs.
		if (somePrice) {
			for (int i = 0; i < RowCount; i++) {
				model.setValue("yem_combo","1",i);
			}
			// 日期必填
			somePriceDates.setMustInput(true);
		}
		else {
			for (int i = 0; i < RowCount; i++) {
				model.setValue("yem_combo","2",i);
			}
			// 日期非必填
			somePriceDates.setMustInput(false);
		}
	}
	
	
	/**
	 * 是:1 ，否:2
	 * 
	 * 只适用于 多增加一个 是否字段的 -的单据体数据赋值相关(单据体)
	 * 是：相关字段可编辑
	 * @param form
	 * @param row
	 * @param entryNumber
	 * @param setFieldKeys
	 */
	public static void setEnableMust(AbstractBillPlugIn form,int row,String entryNumber,String...setFieldKeys) {
		
		// yem_combo is filled by setNMCombo or setWMCombo. Here the row's combo decides
		// editability: unlocked fields are painted yellow and locked ones grey.
		IFormView view = form.getView();
		IDataModel model = view.getModel();
		String combo = (String) model.getValue("yem_combo",row);
		// The row's yem_combo is compared with "1"; any other value locks the fields.
		if ("1".equals(combo)) {
			
			for(String setFieldKey : setFieldKeys) {
				view.setEnable(Boolean.valueOf(true),row,setFieldKey);
				changeFrameColour(setFieldKey, "#FFFFCC", entryNumber, row, view);
			}
		}else {
			for(String setFieldKey : setFieldKeys) {
				view.setEnable(Boolean.valueOf(false),row,setFieldKey);
				changeFrameColour(setFieldKey, "rgba(240,232,229,0.8)", entryNumber, row, view);
			}
		}
	}
	
	
	
	/**
	 * 是:1 ，否:2
	 * 
	 * 单据体---特价
	 * 根据 yem_specialoffer 设置指定行的 yem_combo
	 * @param form
	 * @param row
	 */
	public static void setWMCombo(AbstractBillPlugIn form,int row) {

		// Unlike setNMCombo, this sets only one row, from that row's own special-offer flag: true
		// gives "1" and false gives "2".
		IDataModel model = form.getView().getModel();
		boolean somePrice = (boolean) model.getValue("yem_specialoffer",row);
		if (somePrice) {
			model.setValue("yem_combo","1",row);
		}
		else {
			model.setValue("yem_combo","2",row);
		}
		
	}
	
	/**
	 * 是:1 ，否:2
	 * 
	 * 相关字段处于可操作状态或锁定状态
	 * @param form
	 * @param row 行号
	 * @param changeFieldKey
	 * @param entryNumber
	 * @param setFieldKeys
	 */
	public static void setMustInputAndEnable(AbstractBillPlugIn form,int row,String changeFieldKey,String entryNumber,String...setFieldKeys) {
		
		IFormView view = form.getView();
		IDataModel model = view.getModel();
		NewVersionHelper newVersionHelper = new NewVersionHelper(model.getDataEntityType().getName());
		// Unlike setEnableMust, only "1" and "2" change anything. Any other value, including null,
		// leaves the fields' enabled state and colour as they were.
		String combo = (String) model.getValue(changeFieldKey,row);
		if ("1".equals(combo)) {
			
			for(String setFieldKey : setFieldKeys) {
				view.setEnable(Boolean.valueOf(true),row,setFieldKey);
				changeFrameColour(setFieldKey, "#FFFFCC", entryNumber, row, view);
			}
		}else if("2".equals(combo)){
			for(String setFieldKey : setFieldKeys) {
				view.setEnable(Boolean.valueOf(false),row,setFieldKey);
				if(!newVersionHelper.isChanged() && setFieldKey.equals("yem_pointterm")) {}
				changeFrameColour(setFieldKey, "rgba(240,232,229,0.8)", entryNumber, row, view);
			}
		}
	}

	
	/**返回信用，对应额度--销售合同发货校验,销售合同不用付款方式校验
	 * @param dataEntity
	 * @param entryKey
	 * @param srcbillno
	 * @param key
	 * @param billkey
	 * @return
	 */
	public static Map<String, Object> verifyProperty(DynamicObject dataEntity,String entryKey,String srcbillno,String key,String billkey) {
		
		// Returns four entries. deliveramt is the delivered amount; creditAmt is the available
		// credit; amt is received plus prepaid plus letter-of-credit plus credit; flag1 is true
		// when amt is at least deliveramt.
		Map<String, Object> map = new HashMap<>();
		// 返回已收款金额
		BigDecimal totalamt = BigDecimal.ZERO;
		// 返回已发货金额
		BigDecimal deliveramt = BigDecimal.ZERO;
		// 返回授信剩余金额
		BigDecimal creditamt = BigDecimal.ZERO;
		// 返回预收款金额
		BigDecimal periodamt = BigDecimal.ZERO;
		// 返回信用证开证金额
		BigDecimal lssuingamt = BigDecimal.ZERO;
		// The received, delivered, prepaid and letter-of-credit amounts are gathered only when
		// yem_shirts is false.
		boolean yem_shirts = dataEntity.getBoolean("yem_shirts");
		if(!yem_shirts)
		{
			// 单据分录
			List<String> bill = new ArrayList<>();
			BigDecimal singleamt = BigDecimal.ZERO;
			DynamicObjectCollection yem_materialentry = dataEntity.getDynamicObjectCollection(entryKey);
			// The distinct source bill numbers from the entry rows, in first-seen order, scope
			// every query below. singleamt is this document's own total of the amount field named
			// key.
			for(DynamicObject materialentry : yem_materialentry)
			{
				if(!bill.contains(materialentry.getString(srcbillno)))
				{
					bill.add(materialentry.getString(srcbillno));
				}
				singleamt = singleamt.add(materialentry.getBigDecimal(key));
			}
			
			// 已收款--保理&&银行单据
			List<QFilter> qfilter = new ArrayList<>();
			// Claim bills are matched by core bill type and core bill number. A loaded bill
			// carries all of its entry rows, so each row's core bill number is checked again
			// before its actual amount is added.
			qfilter.add(new QFilter("entryentity.e_corebilltype","=",billkey));
			qfilter.add(new QFilter("entryentity.e_corebillno","in",bill));
			String selectfields = DynamicObjectUtil.getSelectfields("cas_claimbill",false);
			selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "cas_claimbill", "entryentity",false);
			DynamicObject[] cas_claimbill = BusinessDataServiceHelper.load("cas_claimbill", selectfields, qfilter.toArray(new QFilter[0]));
			for(DynamicObject claimbill : cas_claimbill) {
				DynamicObjectCollection entryentity = claimbill.getDynamicObjectCollection("entryentity");
				for(DynamicObject entry : entryentity)
				{
					if(!bill.contains(entry.getString("e_corebillno"))) {
						continue;
					}
					totalamt = totalamt.add(entry.getBigDecimal("e_actamt"));
				}
			}
		
			// 已发货
			qfilter.clear();
			// The delivered amount comes from other documents of the same entity type that
			// reference the same source bills.
			String qfilterKey = entryKey + "."+srcbillno; 
			qfilter.add(new QFilter(qfilterKey,"in",bill));
			String name = dataEntity.getDataEntityType().getName();
			String selectfields1 = DynamicObjectUtil.getSelectfields(name,false);
			selectfields1 = DynamicObjectUtil.getEntrySelectfields(selectfields1, name, entryKey,false);
			DynamicObject[] es_storagetrans = BusinessDataServiceHelper.load(name,selectfields1,qfilter.toArray(new QFilter[0]));
			// A document that is already saved is also returned by this query. Its stored rows are
			// skipped by id, so its current rows are counted only once, through singleamt. When
			// the current document does not come from the database, every matching row counts.
			boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
			for(DynamicObject storagetrans : es_storagetrans)
			{
				DynamicObjectCollection yem_material = storagetrans.getDynamicObjectCollection(entryKey);
				for(DynamicObject material : yem_material)
				{
					
					if(!bill.contains(material.getString(srcbillno))) {
						continue;
					}
					
					if(!fromDatabase)
					{
						deliveramt = deliveramt.add(material.getBigDecimal(key));
					}else {
						if(dataEntity.getLong("id") != storagetrans.getLong("id")) {
							deliveramt = deliveramt.add(material.getBigDecimal(key));
						}
					}
				}
			}
			// Example: matching rows of other documents totalling 300, plus 80 on this document,
			// give deliveramt 380.
			deliveramt = deliveramt.add(singleamt);
			
			// 预收款--货物贸易收款申请单&&付款金额
			
			qfilter.clear();
			// Prepayments come from records that point at the source bills with source bill type
			// billkey; their net receipts are summed.
			qfilter.add(new QFilter("yem_sourcedocno", "in", bill));
			qfilter.add(new QFilter("yem_sourcenamebill.number", "=", billkey));
			String selectfields2 = DynamicObjectUtil.getSelectfields("yem_buscomperidata", false);
			DynamicObject[] yem_buscomperidata = BusinessDataServiceHelper.load("yem_buscomperidata", selectfields2, qfilter.toArray(new QFilter[0]));
			for (DynamicObject buscomperidata : yem_buscomperidata) {
				periodamt = periodamt.add(buscomperidata.getBigDecimal("yem_netreceiptsamount"));
			}
		
			
			// 信用证开证金额
			qfilter.clear();
			// Letter-of-credit amounts apply only to the sale contract bill type. Each letter's
			// contract rows are checked against the bill list again before their received amount
			// is added.
			if (billkey.equals("yem_es_salecontract")) {
				qfilter.add(new QFilter("yem_contractinfor.yem_contractnumber", "in", bill));
				String selectfields3 = DynamicObjectUtil.getSelectfields("yem_es_expcreditletter", false);
				selectfields3 = DynamicObjectUtil.getEntrySelectfields(selectfields3, "yem_es_expcreditletter",
						"yem_contractinfor", false);
				DynamicObject[] es_expcreditletter = BusinessDataServiceHelper.load("yem_es_expcreditletter",
						selectfields3, qfilter.toArray(new QFilter[0]));
				for (DynamicObject expcreditletter : es_expcreditletter) {
					DynamicObjectCollection yem_contractinfor = expcreditletter
							.getDynamicObjectCollection("yem_contractinfor");
					for (DynamicObject contractinfor : yem_contractinfor) {
						if (!bill.contains(contractinfor.getString("yem_contractnumber"))) {
							continue;
						}
						lssuingamt = lssuingamt.add(contractinfor.getBigDecimal("yem_amountreceive"));
					}
				}
			}
			
		}
		
		// 返回已收款金额+授信额度+预收款+信用证开证金额
		BigDecimal amt = totalamt.add(creditamt).add(periodamt).add(lssuingamt);
		
		// When yem_shirts is true every sum stays zero, so deliveramt is 0 and flag1 is true.
		map.put("deliveramt", deliveramt);
		
		
		// 返回授信额度
		
		BigDecimal creditAmt = BigDecimal.ZERO;
		// Credit needs a department, a currency, a customer, a quota type and a limit nature. If
		// any of them is missing, creditAmt stays zero.
		DynamicObject dept = (DynamicObject)dataEntity.getDynamicObject("yem_department");
		DynamicObject currency = null;
		DynamicObject customer = (DynamicObject)dataEntity.getDynamicObject("yem_customer");
		String quotaType = dataEntity.getString("yem_quota_type");
		String limitNature = dataEntity.getString("yem_limit_nature");
		// 使用值为购销合同-结算币别
		if(billkey.equals("yem_es_salecontract"))
		{
			// The currency field depends on the bill: the sale contract uses yem_currencybase, and
			// every other bill uses settlecurrency.
			currency = (DynamicObject)dataEntity.getDynamicObject("yem_currencybase");
		}else {
			currency = (DynamicObject)dataEntity.getDynamicObject("settlecurrency");
		}
		
		if(dept!=null && currency!=null && customer!=null && YEM.isNotEmpty(quotaType) && YEM.isNotEmpty(limitNature)) {
			// 先以信用额度为例
			Map get_current_available_amount = CSCreditUtils.get_current_available_amount(dept.getLong("id"), currency.getLong("id"), "bd_customer", customer.getLong("id"), quotaType, limitNature);
			List<Map> lists = CSCreditUtils.get_superior_org_available_amount(dept.getLong("id"), currency.getLong("id"), "bd_customer", customer.getLong("id"), quotaType, limitNature);
			BigDecimal amount = (BigDecimal)get_current_available_amount.get("amount");
			if(YEM.isNotEmpty(amount)){
				creditAmt = creditAmt.add(amount);
			}
			for(Map list : lists) {
				BigDecimal amounts = (BigDecimal)list.get("amount");
				if(YEM.isNotEmpty(amounts)) {
					creditAmt = creditAmt.add(amounts);
				}
			}
		}
		
		map.put("creditAmt", creditAmt);
		// flag1 and amt include the credit, known only here.
		amt = amt.add(creditAmt);
		// Example: received 100, prepaid 50, letters 0 and credit 200 give amt 350. Against a
		// deliveramt of 380, flag1 is false.
		map.put("flag1", amt.compareTo(deliveramt)>=0?true:false);
		map.put("amt", amt);
		
		return map;
	}
	
	
	/**标准报价--->brp_quoted(表头)
	 * @param model 
	 * @param rowIndex
	 */
	public static void setQuotedTaxRate(IDataModel model,int rowIndex) {
		
		// The row's tax rate is matched to an assist data record by name, and the lookup result is
		// written to yem_taxrateid as it is.
		DynamicObject taxrateid = (DynamicObject)model.getValue("taxrateid", rowIndex);
		if(taxrateid!=null) {
			// 根据名字回填
			DynamicObject bd_assistdata = BusinessDataServiceHelper.loadSingle("yem_bd_assistdata", "id", new QFilter[]{new QFilter("name","=",taxrateid.getString("name"))});
			model.setValue("yem_taxrateid", bd_assistdata, rowIndex);
		}
	}
	
	/**
	 * 标准---------付汇税率-->F7选择器进入,过滤数据
	 * @param e
	 * @param quotefields
	 * @param key
	 */
	public static void standardTafFilterF7(BeforeF7SelectEvent e,DynamicObject quotefields,String key) {
		// The quote definition stores assist data choices. Their names are translated to
		// bd_taxrate records with the same name, and the list is filtered by those tax rate
		// numbers; names without a matching tax rate drop out.
		List<String> yem_moretaxrate = getChoiceNameValues(quotefields,key);
		
		// 转基础税率
		DynamicObject[] bd_taxrate = BusinessDataServiceHelper.load("bd_taxrate", "id,name,number", new QFilter[]{new QFilter("name","in",yem_moretaxrate)});
		List<String> taxratename = new ArrayList<>();

		for(DynamicObject taxrate : bd_taxrate)
		{
			taxratename.add(taxrate.getString("number"));
		}
		
		ListShowParameter showParameter2 = (ListShowParameter) e.getFormShowParameter();
		showParameter2.getListFilterParameter().getQFilters().clear();
		showParameter2.getListFilterParameter().setFilter(new QFilter("number","in",taxratename));
	}
	
	/**
	 *普通贸易:含税税率 = msbd_material.yem_custome.yem_estariffrate;
	 * @param form
	 */
	public static void setTraTariffrate(AbstractBillPlugIn form) {
		IDataModel model = form.getView().getModel();
		DynamicObject tradeProperty = (DynamicObject) model.getValue("yem_tradeproperty");
		if(tradeProperty==null) {
			return;
		}
		// Only trade property number "001" fills tariffs. Any other or missing trade property
		// leaves the row values untouched.
		String tradepropertynumber = tradeProperty.getString("number");
		if("001".equals(tradepropertynumber)) {
			DynamicObjectCollection materialentrys = model.getEntryEntity("yem_materialentry");
			for(int i=0;i<materialentrys.size();i++) {
				DynamicObject materialentry = (DynamicObject) materialentrys.get(i);
				DynamicObject material = materialentry.getDynamicObject("yem_material");
				if(material!=null) {
					// The customs code reference is loaded in full before its estimated tariff
					// rate is read. A row without a material or without a customs code gets 0.
					DynamicObject customsCode = material.getDynamicObject("yem_customscode");
					if(customsCode!=null) {
						customsCode = BusinessDataServiceHelper.loadSingle(customsCode.getPkValue(),customsCode.getDynamicObjectType().getName());
						model.setValue("yem_tariffrate", customsCode.getBigDecimal("yem_estariffrate"), i);
					}else {
						model.setValue("yem_tariffrate", 0, i);
					}
				}else {
					model.setValue("yem_tariffrate", 0, i);
				}
			}
		}
	}
	
	/**
	 *普通贸易:含税税率 = msbd_material.yem_custome.yem_estariffrate;----F7进入物料
	 * @param form
	 * @param row
	 */
	public static void setMaterilTariffrate(AbstractBillPlugIn form,int row) {
		// Single-row form of setTraTariffrate. It has no trade property check, so the rate is
		// filled whatever the trade property is.
		IDataModel model = form.getView().getModel();
		DynamicObject material = (DynamicObject) model.getValue("yem_material", row);
		if(material!=null) {
			DynamicObject customsCode = material.getDynamicObject("yem_customscode");
			if(customsCode!=null) {
				customsCode = BusinessDataServiceHelper.loadSingle(customsCode.getPkValue(),customsCode.getDynamicObjectType().getName());
				model.setValue("yem_tariffrate", customsCode.getBigDecimal("yem_estariffrate"), row);
			}else {
				model.setValue("yem_tariffrate", 0, row);
			}
		}else {
			model.setValue("yem_tariffrate", 0, row);
		}
	}
	
	
	/**设置进项税率
	 * @param yem_material 物料
	 * @param view
	 * @param model
	 * @param rowIndex
	 */
	public static void setTaxTrate(DynamicObject yem_material,IFormView view,IDataModel model,int rowIndex)
	{
		
		yem_material = BusinessDataServiceHelper.loadSingleFromCache(yem_material.getPkValue(),yem_material.getDataEntityType().getName());
	}
	
	
	/**操作人影响部门
	 * @param form
	 * @param operatorKey
	 * @param departmentKey
	 */
	public static void operatorTakeDept(AbstractBillPlugIn form,String operatorKey,String departmentKey) {
		
		IDataModel model = form.getView().getModel();
		DynamicObject operator = (DynamicObject)model.getValue(operatorKey);
		if(operator!=null) {
			// 现在可能应该是管理组织,暂时默认获取部门就可以
			long userMainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(operator.getPkValue()+""));
			model.setValue(departmentKey, userMainOrgId);
		}else {
			model.setValue(departmentKey, null);
		}
	}
	
	/**公司:影响操作人
	 * @param form
	 * @param e
	 * @param companytKey
	 */
	public static void companyF7Operator(AbstractBillPlugIn form,BeforeF7SelectEvent e,String companytKey) {
		
		// With a company chosen, the operator list is limited to users whose organization
		// structure entry points at an organization with the company's number, and setQFilters
		// replaces the list's existing filters. Without a company the list is left as it is.
		IDataModel model = form.getView().getModel();
		DynamicObject company = (DynamicObject)model.getValue(companytKey);
		if(company==null) {
			return ;
		}
		
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		List<QFilter> QFilters = new ArrayList<>();
		QFilters.add(new QFilter("entryentity.orgstructure.org.number","=",company.getString("number")));
		showParameter.getListFilterParameter().setQFilters(QFilters);
	}
	
	/**操作人影响部门
	 * @param form
	 * @param e
	 * @param operatorKey
	 */
	public static void operatorF7Department(AbstractBillPlugIn form,BeforeF7SelectEvent e,String operatorKey) {
		
		IDataModel model = form.getView().getModel();
		DynamicObject operator = (DynamicObject)model.getValue(operatorKey);
		if(operator==null) {
			return ;
		}
		
		// The department list is limited to the ids that UserServiceHelper.getCurrentUserDepts
		// returns for the operator's name. Without an operator the list is left as it is.
		List<Long> list = new ArrayList<>();
		DynamicObjectCollection currentUserDepts = UserServiceHelper.getCurrentUserDepts(operator.getString("name"), false);
		for(DynamicObject currentUserDept : currentUserDepts) {
			list.add(currentUserDept.getLong("id"));
		}
		
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		List<QFilter> QFilters = new ArrayList<>();
		QFilters.add(new QFilter("id","in",list.toArray()));
		showParameter.getListFilterParameter().setQFilters(QFilters);
	}
	
	/**数量计算-->商贸插件
	 * @param form
	 * @param row
	 * @param settKey
	 * @param packingCoKey
	 * @param materil
	 * @param specs
	 * @param brand
	 * @param flag true:直接取物料, false:取物料的masterid
	 */
	public static void setPackingco(AbstractBillPlugIn form, int row, String settKey, String packingCoKey, String materil,
			String specs, String brand,boolean flag) {
		// The coefficient is looked up only for settlement "C" with a material, a spec and a brand
		// all set. In every other case the field is reset to zero, and it is also zero when no
		// ratio record is found.
		IDataModel model = form.getView().getModel();
		String sett = (String) model.getValue(settKey, row);
		BigDecimal packingCo = BigDecimal.ZERO;
		DynamicObject materilObj = null;
		if(flag){
			materilObj = (DynamicObject) model.getValue(materil, row);
		}else{
			DynamicObject materilObjParent = (DynamicObject) model.getValue(materil, row);
			if(materilObjParent!=null){
				materilObj = materilObjParent.getDynamicObject("masterid");
			}
		}
		DynamicObject specsObj = (DynamicObject) model.getValue(specs, row);
		DynamicObject brandObj = (DynamicObject) model.getValue(brand, row);
		if (materilObj != null && specsObj != null && brandObj != null && "C".equals(sett)) {
			// The accounting ratio is keyed on the material as its group, with the spec and brand
			// conditions chained onto the same filter.
			QFilter qfilter = new QFilter("group", "=", materilObj.getPkValue());
			qfilter.and(new QFilter("yem_specs", "=", specsObj.getPkValue()));
			qfilter.and(new QFilter("yem_brand", "=", brandObj.getPkValue()));
			DynamicObject accountingRadio = BusinessDataServiceHelper.loadSingle("yem_bd_accountingradio",
					"id,yem_packingco", qfilter.toArray());
			if (accountingRadio != null) {
				packingCo = accountingRadio.getBigDecimal("yem_packingco");
			}
		}
		model.setValue(packingCoKey, packingCo, row);
	}
	
	/**数量换算: 结算方式为C时 数量/系数, 否则 数量*系数
	 * @param form
	 * @param row
	 * @param sett
	 * @param qtyKey
	 * @param packingCoKey
	 * @param setQtyKey
	 */
	public static void setCountQty(AbstractBillPlugIn form, int row, String sett, String qtyKey, String packingCoKey,
			String setQtyKey) {
		IDataModel model = form.getView().getModel();
		BigDecimal setQty = BigDecimal.ZERO;
		// Example with quantity 100 and coefficient 4: settlement C gives 100/4 = 25, computed
		// through BigDecimalUtils.div with 10 as its last argument, and any other settlement gives
		// 100 × 4 = 400. If either value is empty, the result is zero.
		BigDecimal qty = (BigDecimal) model.getValue(qtyKey, row);
		BigDecimal packingCo = (BigDecimal) model.getValue(packingCoKey, row);
		if (YEM.isNotEmpty(qty) && YEM.isNotEmpty(packingCo) && "C".equals(sett)) {
			setQty = BigDecimalUtils.div(qty, packingCo, 10);
		} else if (YEM.isNotEmpty(qty) && YEM.isNotEmpty(packingCo) && !"C".equals(sett)) {
			setQty = qty.multiply(packingCo);
		}
		model.setValue(setQtyKey, setQty, row);
	}
	
	/**根据物料带出材质、品牌、规格
	 * @param form
	 * @param row
	 * @param materil
	 * @param textureKey
	 * @param materialBrandKey
	 * @param materialspec
	 * @param flag true:直接取物料, false:取物料的masterid
	 */
	public static void setSpecsAndBrand(AbstractBillPlugIn form, int row, String materil, String textureKey,
			String materialBrandKey, String materialspec, boolean flag) {
		IDataModel model = form.getView().getModel();
		// flag chooses between the material itself and its masterid. A missing material clears all
		// three target fields.
		DynamicObject materilObj = null;
		if(flag){
			materilObj = (DynamicObject) model.getValue(materil, row);
		}else{
			DynamicObject materilObjParent = (DynamicObject) model.getValue(materil, row);
			if(materilObjParent!=null){
				materilObj = materilObjParent.getDynamicObject("masterid");
			}
		}
		DynamicObject textureObj = null;
		DynamicObject materialBrandObj = null;
		DynamicObject materialspecObj = null;
		if (materilObj != null) {
			// Commodity group numbers 006, 005 and 003 feed the texture, brand and spec fields
			// respectively.
			textureObj = getCommodity(materilObj, "006");
			materialBrandObj = getCommodity(materilObj, "005");
			materialspecObj = getCommodity(materilObj, "003");
		}
		model.setValue(textureKey, textureObj, row);
		model.setValue(materialBrandKey, materialBrandObj, row);
		model.setValue(materialspec, materialspecObj, row);
	}
	
	/**按物料和分组查询唯一的商品资料, 不唯一时取编码为"-"的资料
	 * @param materilObj
	 * @param group 分组编码
	 * @return
	 */
	public static DynamicObject getCommodity(DynamicObject materilObj, String group) {
		DynamicObject obj = null;
		// The query asks for enabled commodities of this material in the given group whose
		// secondary code is not "-".
		QFilter qfilter = new QFilter("yem_material", "=", materilObj.getPkValue());
		QFilter qfilter2 = new QFilter("group.number", "=", group);
		QFilter qfilter3 = new QFilter("yem_secondary", "!=", "-");
		QFilter qfilter4 = new QFilter("enable", "=", "1");
		qfilter3.and(qfilter2);
		qfilter3.and(qfilter);
		qfilter3.and(qfilter4);
		DynamicObject[] loads = BusinessDataServiceHelper.load("yem_bd_commodity", "id,number,name", qfilter3.toArray());
		// An exact single match is used. No match, or several matches, fall back to the commodity
		// numbered "-", which is read from cache.
		if (loads.length == 1) {
			obj = loads[0];
		} else {
			QFilter qFilter5 = new QFilter("number", "=", "-");
			DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache("yem_bd_commodity", "id,number,name",
					qFilter5.toArray());
			obj = load;
		}
		return obj;
	}
	
	
	/**UI转换时候:单据规则--日期转换
	 * @param model
	 * @param view
	 * @param ladingable
	 * @param ladingabledate
	 */
	public static void setLadingabledateValue(IDataModel model,IFormView view,String ladingable,String ladingabledate) {
		// 创建日期字段
	    Date createtime = (Date)model.getValue("createtime");
	    // The day count minus one is passed to DateUtil.addDays with createtime, and
	    // setLadingableValue adds the one back. updateView makes the new date visible on the form.
	    int yem_ladingable = (int)model.getValue(ladingable);
	    Date addDays = DateUtil.addDays(createtime, yem_ladingable-1);
	    model.setValue(ladingabledate, addDays);
	    // 刷新界面化
	    view.updateView(ladingabledate);
	}
	
	
	/**UI转换时候:单据日期--转换
	 * @param model
	 * @param view
	 * @param ladingable
	 * @param ladingabledate
	 */
	public static void setLadingableValue(IDataModel model,IFormView view,String ladingable,String ladingabledate) {
		// 创建日期字段
		Date yem_ladingabledate = (Date)model.getValue(ladingabledate);
		if(yem_ladingabledate!=null) {
			Date createtime = (Date)model.getValue("createtime");
			// 获取天数
			long days = (long)Math.ceil((yem_ladingabledate.getTime()-createtime.getTime()) / (1000d*3600*24));
			model.setValue(ladingable, (int)days+1);
			// 刷新界面化
		    view.updateView(ladingable);
		}
		
	}
	
	
	
	/**信用证开证信用证--进口信息确认书和销售合同信用证--> 货物贸易付款申请单、货物贸易付款单(信用证开证的)
	 * @param e
	 * @param view
	 * @param model
	 */
	public static void letterFiltedsFilterF7(BeforeF7SelectEvent e,IFormView view,IDataModel model) {
		// 进口信息确认书
		// 判断当前页面处于，那个界面
		String entityId = view.getEntityId();
		// 默认为货物贸易付款申请单
		String sourceKey = "yem_is_impletter";
		// On sm_delivernotice the choices come from export letters of credit, and on any other
		// form from import letters.
		if(entityId.equals("sm_delivernotice")) {
			sourceKey = "yem_es_expcreditletter";
		}
		DynamicObjectCollection billentry = model.getEntryEntity("billentry");
		// The distinct source bill ids of billentry find the letters whose yem_sourcebillid
		// matches, and the F7 list is limited to those letters' bill numbers.
		List<Long> sourceids = Stream.of(billentry.toArray(new DynamicObject[0])).map(x->x.getLong("srcbillid")).distinct().collect(Collectors.toList());
		DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceKey, "id,billno", new QFilter[]{new QFilter("yem_sourcebillid","in",sourceids)});
		List<String> sourceBillno = Stream.of(sourceBills).map(x->x.getString("billno")).distinct().collect(Collectors.toList());
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		showParameter.getListFilterParameter().setFilter(new QFilter("billno","in",sourceBillno));
	}
	
	
	/**信用证开证信用证--进口信息确认书或者销售合同--> 货物贸易付款申请单、货物贸易付款单(信用证开证的)
	 * @param view
	 * @param model
	 */
	public static void letterFiledMustInput(IFormView view,IDataModel model) {
		// 任意一个单据为信用证结算的,信用证必填
		String entityId = view.getEntityId();
		// 默认为货物贸易付款申请单
		String sourceKey = "pm_purorderbill";
		// Delivery notices check the settlement type of their sales orders; every other form
		// checks the payment field of purchase orders.
		String selectFields = "id,billno,yem_payment";
		if(entityId.equals("sm_delivernotice")) {
			sourceKey = "sm_salorder";
			selectFields = "id,billno,settletype";
		}
		DynamicObjectCollection billentry = model.getEntryEntity("billentry");
		List<Long> sourceids = Stream.of(billentry.toArray(new DynamicObject[0])).map(x->x.getLong("srcbillid")).distinct().collect(Collectors.toList());
		DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourceKey, selectFields, new QFilter[]{new QFilter("id","in",sourceids)});
		List<DynamicObject> settletype = new ArrayList<>();
		if(entityId.equals("sm_delivernotice")) {
			settletype = Stream.of(sourceBills).map(x->x.getDynamicObject("settletype")).distinct().collect(Collectors.toList());
		}else {
			settletype = Stream.of(sourceBills).map(x->x.getDynamicObject("yem_payment")).distinct().collect(Collectors.toList());
		}
		
		// Null settlement types are dropped. The letter-of-credit field becomes mandatory when any
		// source bill uses settlement number JSFS08, and when no source bill has a settlement type
		// the mandatory state is left unchanged.
		List<String> list = Stream.of(settletype.toArray(new DynamicObject[0])).filter(x->x!=null).map(x->x.getString("number")).distinct().collect(Collectors.toList());
		// 不为空则根据结算方式设置信用证是否必填
		if(list.size()>0) {
			BasedataEdit yem_lettercredit = view.getControl("yem_lettercredit");
			if(list.contains("JSFS08")) {
				yem_lettercredit.setMustInput(true);
			}else {
				yem_lettercredit.setMustInput(false);
			}
		}
		
	}
	
	
	
	
	
	/**
	 * 根据金额和数量计算单价, 变更时写入单价差额
	 * @param plugin
	 * @param rowIndex
	 */
	public static void ountPrice(AbstractBillPlugIn plugin,int rowIndex) {
		
		IFormView view = plugin.getView();
		IDataModel model = view.getModel();
		// The unit price is amount divided by quantity at 2 decimals with rounding mode 4
		// (half-up), computed only when the quantity is positive. Example: amount 100 and quantity
		// 3 give 33.33.
		DynamicObject yem_materialentry = model.getEntryRowEntity("yem_materialentry", rowIndex);
		BigDecimal yem_qty = yem_materialentry.getBigDecimal("yem_qty");
		BigDecimal yem_amt = yem_materialentry.getBigDecimal("yem_amt");
		// 除数为0,抛出异常--运行时异常
		if(yem_qty.compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal price = yem_amt.divide(yem_qty,2,4);
			
			// 根据单据状态--进行单价计算
			NewVersionHelper newVersionHelper = new NewVersionHelper(view.getEntityId());
			// In change mode the initial price is kept and only the difference is written; for
			// example 33.33 against an initial 30 gives 3.33. Otherwise the new price becomes the
			// initial price.
			if(newVersionHelper.isChanged())
			{
				BigDecimal yem_initialprice = yem_materialentry.getBigDecimal("yem_initialprice");
				model.setValue("yem_changeprice", price.subtract(yem_initialprice),rowIndex);
			}else {
				model.setValue("yem_initialprice", price,rowIndex);
			}
		}
	}
	
	
	/**
	 * 销售出库单--汇总数量和金额=总数取单据体总和
	 * @param to
	 */
	public static void setTotalQtyAndAmount(DynamicObject to) {
			
			// Totals are summed over every billentry row and rounded to 2 decimals half-up before
			// the price is derived. Example: amounts 100 and 50.5 with quantities 3 and 2 give
			// 150.50, 5.00 and a price of 30.10.
			DynamicObjectCollection billentry = (DynamicObjectCollection) to.getDynamicObjectCollection("billentry");
			BigDecimal amt = BigDecimal.ZERO;
			BigDecimal qty = BigDecimal.ZERO;
			for(DynamicObject row : billentry) {
				amt = amt.add(row.getBigDecimal("amountandtax"));
				qty = qty.add(row.getBigDecimal("qty"));
			}
			amt = amt.setScale(2,4);
			qty = qty.setScale(2,4);
			 
			BigDecimal price = BigDecimal.ZERO;
			// A zero quantity leaves the price at 0 instead of dividing.
			if(qty.compareTo(BigDecimal.ZERO)>0) {
				price = amt.divide(qty,2,4);
			}
			// The sales outbound bill keeps its amount total in a field named differently from the
			// one other bills use.
			if("im_saloutbill".equals(to.getDataEntityType().getName())){
				  to.set("yem_totalallamount", amt);
			}else{
				  to.set("yem_totalamountandtax", amt);
			}
			to.set("yem_totalqty", qty);
			to.set("yem_totalprice", price);
	}
	
	/**
	 * 供应商匹配
	 * @return
	 */
	public static FormShowParameter showSupplier() {
		// Builds the parameter for opening yem_sm_matchingservice as a modal form in add-new
		// status; the caller has to show it.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("yem_sm_matchingservice");
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		return showParameter;
	}
	
	/**
	 * 标准品牌--设置税率使用
	 * @param plugin
	 * @param rowindex
	 * @param yem_material pc_quoted
	 */
	public static void setOfferRate(AbstractBillPlugIn plugin,int rowindex,DynamicObject yem_material)
	{
		// The material, its masterid and the masterid's tax rate are each reloaded from cache, so
		// the masterid must be set. The tax rate's numeric rate then selects the type A assist
		// data record with the same yem_rate.
		yem_material = BusinessDataServiceHelper.loadSingleFromCache(yem_material.getLong("id"), yem_material.getDataEntityType().getName());
		DynamicObject masterid = yem_material.getDynamicObject("masterid");
		masterid = BusinessDataServiceHelper.loadSingleFromCache(masterid.getLong("id"), masterid.getDynamicObjectType().getName());
		DynamicObject taxrate = masterid.getDynamicObject("taxrate");
		if(taxrate!=null)
		{
			taxrate = BusinessDataServiceHelper.loadSingleFromCache(taxrate.getLong("id"), taxrate.getDataEntityType().getName());
			List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(new QFilter("yem_datatype","=","A"));
			qFilters.add(new QFilter("yem_rate","=",taxrate.getBigDecimal("taxrate")));
			DynamicObject yem_bd_assistdata = BusinessDataServiceHelper.loadSingle("yem_bd_assistdata", "id", qFilters.toArray(new QFilter[0]));
			// When no assist data matches, yem_taxrateid is left unchanged.
			if(yem_bd_assistdata!=null) {
				plugin.getView().getModel().setValue("yem_taxrateid", yem_bd_assistdata.getLong("id"), rowindex);
			}
		}
	}
	

	public static void setRate(IDataModel model,DynamicObject yem_material,int rowIndex)
	{
		DynamicObject yem_tradeproperty = (DynamicObject)model.getValue("yem_tradeproperty");
		// A missing trade property counts as an empty number and is treated like any property
		// other than "003".
		String tradeproperty = yem_tradeproperty!=null?yem_tradeproperty.getString("number"):"";
		
		if(!"003".equals(tradeproperty))
		{
			// For every trade property except "003", the reloaded material's tax rate id goes into
			// yem_materialrate. A material without a tax rate changes nothing.
			yem_material = BusinessDataServiceHelper.loadSingleFromCache(yem_material.getLong("id"), yem_material.getDynamicObjectType().getName());
			DynamicObject taxrate = yem_material.getDynamicObject("taxrate");
			if(taxrate!=null)
			{
				model.setValue("yem_materialrate",taxrate.getLong("id"),rowIndex);
			}
		}
	}
	
	public static void setQuoteRate(IDataModel model,int rowIndex)
	{
		// Maps the row's material tax rate to a quote tax rate: the rate value selects the type A
		// assist data record with the same yem_rate. A row without a material rate, or without a
		// match, is left unchanged.
		DynamicObject yem_materialrate = (DynamicObject)model.getValue("yem_materialrate",rowIndex);
		if(yem_materialrate!=null)
		{
			yem_materialrate = BusinessDataServiceHelper.loadSingleFromCache(yem_materialrate.getLong("id"), yem_materialrate.getDataEntityType().getName());
			BigDecimal taxrate = yem_materialrate.getBigDecimal("taxrate");
			
			List<QFilter> qFilters = new ArrayList<>();
			qFilters.add(new QFilter("yem_datatype","=","A"));
			qFilters.add(new QFilter("yem_rate","=",taxrate));
			DynamicObject yem_bd_assistdata = BusinessDataServiceHelper.loadSingle("yem_bd_assistdata", "id", qFilters.toArray(new QFilter[0]));
			if(yem_bd_assistdata!=null) {
				model.setValue("yem_taxrateid", yem_bd_assistdata.getLong("id"), rowIndex);
			}
		}
	}
}
