/*
 * Keeps a relation scheme's column mapping, filter rows, sort column and filter-grid condition as
 * JSON strings on the data entity, and turns them into editable entries and controls whenever the
 * form binds. Before binding, the relation bill is copied from the parent for child levels and the
 * filter grid is pointed at the required bill. The yem_colsmap and yem_filters entries are then
 * rebuilt from the stored JSON. The grid condition and the entry combo are loaded after binding.
 * Column fields open property pickers through MetaPropertyHelper, and closedCallBack writes the
 * picks back under the same keys. Save and submit serialize everything back to the string fields,
 * and a successful operation re-runs the unpacking.
 */
package com.prilemex.wm.sys.formplugin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.sys.utils.MetaPropertyHelper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class RelationBillFormPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Columns read from every yem_colsmap row on save; each becomes one JSON key whose array holds
	 * that column's value from all rows, in row order.
	 */
	private static final String[] BILL_COLS = { "yem_billcol", "yem_billcolno" };
	/**
	 * Fields read from every yem_filters row on save, one JSON object per row; the stored
	 * yem_thiscol and yem_relcol names are ignored on reload and recomputed from the matching
	 * number fields.
	 */
	private static final String[] REL_COLS = { "yem_left", "yem_thiscol", "yem_thiscolno", "yem_qcp", "yem_relcol",
			"yem_relcolno", "yem_right", "yem_andor" };

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Runs first because it may set yem_relationbill from the parent, which bindOrderbyCol and
		// bindFilters later read to resolve display names.
		this.isableAndBindRelbill();
		this.bindFilterGrid();
		initSettings();
	}

	private void initSettings() {
		this.bindColsMap();
		this.bindOrderbyCol();
		this.bindFilters();
		// Rebuilding the entries marks the model as changed, so the flag is reset to keep an
		// untouched scheme from counting as edited.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// bindFilterGrid already set the grid's entity before binding, so the stored condition is
		// applied here against that entity.
		this.bindFilterGridData();
		DynamicObject entityObj = (DynamicObject) this.getModel().getValue("yem_requirebill");
		String entityNumber = "";
		if (entityObj != null) {
			entityNumber = entityObj.getString("number");
		}
		// An empty number clears the combo items instead of listing entries.
		this.fillEntityCombo(entityNumber);
	}

	// 子级方案不可操作，且绑定基础数据
	private void isableAndBindRelbill() {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// Levels 2 and 3 take the parent's yem_relationbill when a parent exists; level 4 shows a
		// message and closes the form; other levels are left alone.
		int level = dataEntity.getInt("level");
		if (level == 2 || level == 3) {
			DynamicObject parent = dataEntity.getDynamicObject("parent");
			if (parent != null) {
				this.getModel().setValue("yem_relationbill", parent.getDynamicObject("yem_relationbill"));
			}
		} else if (level == 4) {
			this.getView().showMessage("当前级次为3，不能继续新增子级方案！");
			this.getView().close();
		}
	}

	private void bindColsMap() {
		// Holds the column-oriented JSON written by parseBillCol2Json.
		String yem_colmap = this.getModel().getDataEntity().getString("yem_colmap");
		JSONObject entry = null;
		if (StringUtils.isNotEmpty(yem_colmap)) {
			entry = JSON.parseObject(yem_colmap);
		}
		this.batchSetEntry("yem_colsmap", entry);
	}

	/**
	 * Clears the entry, then for every key except yem_billcol writes each array element into its
	 * own row and fills yem_billcol with that element's display name in the required bill. For
	 * example, {"yem_billcol":["A","B"],"yem_billcolno":["k1","k2"]} gives two rows with k1 and k2
	 * and their looked-up names. Nothing is added when the JSON or the required bill is null.
	 */
	private void batchSetEntry(String entryName, JSONObject entry) {
		IDataModel model = this.getModel();
		model.deleteEntryData(entryName);
		DynamicObject yem_requirebill = (DynamicObject) model.getValue("yem_requirebill");
		if (entry != null && yem_requirebill != null) {
			Set<String> cols = entry.keySet();
			JSONArray colValues = null;
			int[] indexs = null;
			int index;
			for (Iterator<String> iterator = cols.iterator(); iterator.hasNext();) {
				String col = iterator.next();
				if ("yem_billcol".equals(col)) {
					// Stored display names are skipped because they are recomputed from the number
					// values below.
					continue;
				}
				colValues = entry.getJSONArray(col);
				index = colValues.size();
				// Rows are created once, sized by the first array processed, and later keys reuse
				// the same indexes, so every array must hold the same count.
				if (indexs == null) {
					indexs = model.batchCreateNewEntryRow(entryName, index);
				}
				for (int i = 0; i < index; i++) {
					String key = String.valueOf(colValues.get(i));
					model.setValue(col, key, indexs[i]);
					String bill = yem_requirebill.getString("number");
					model.setValue("yem_billcol", MetaPropertyHelper.getEntityLangName(bill, key), indexs[i]);
				}
			}
		}
	}

	private void bindOrderbyCol() {
		IDataModel model = this.getModel();
		// The sort column is stored only as a property number; its display name is looked up in
		// the relation bill's metadata.
		String yem_orderbycolno = (String) model.getValue("yem_orderbycolno");
		DynamicObject yem_relationbill = (DynamicObject) model.getValue("yem_relationbill");
		if (yem_relationbill != null && !yem_orderbycolno.isEmpty()) {
			String bill = yem_relationbill.getString("number");
			model.setValue("yem_orderbycol", MetaPropertyHelper.getEntityLangName(bill, yem_orderbycolno));
		}

	}

	private void bindFilters() {
		// Holds the row-oriented JSON array written by parseRelCol2Json.
		String yem_colmap = this.getModel().getDataEntity().getString("yem_relation");
		JSONArray entry = null;
		if (StringUtils.isNotEmpty(yem_colmap)) {
			entry = JSON.parseArray(yem_colmap);
		}
		this.batchFilterEntry("yem_filters", entry);
	}

	/**
	 * Creates one row per JSON object. yem_thiscolno is resolved against the required bill and
	 * yem_relcolno against the relation bill to refill their display fields, while other keys are
	 * copied as stored. For example, {"yem_thiscolno":"billno","yem_qcp":"="} gives a row whose
	 * yem_thiscol is the name of billno in the required bill.
	 */
	private void batchFilterEntry(String entryName, JSONArray entry) {
		IDataModel model = this.getModel();
		model.deleteEntryData(entryName);
		if (entry != null) {
			JSONObject rowData;
			for (int i = 0; i < entry.size(); i++) {
				rowData = entry.getJSONObject(i);
				int index = model.createNewEntryRow(entryName);
				Set<String> keySet = rowData.keySet();
				for (String key : keySet) {
					String bill = "";
					String billKey = rowData.getString(key);
					switch (key) {
					case "yem_thiscolno":
						bill = ((DynamicObject) model.getValue("yem_requirebill")).getString("number");
						model.setValue("yem_thiscol", MetaPropertyHelper.getEntityLangName(bill, billKey), index);
						model.setValue(key, rowData.get(key), index);
						break;
					case "yem_relcolno":
						bill = ((DynamicObject) model.getValue("yem_relationbill")).getString("number");
						model.setValue("yem_relcol", MetaPropertyHelper.getEntityLangName(bill, billKey), index);
						model.setValue(key, rowData.get(key), index);
						break;
					case "yem_thiscol":
					case "yem_relcol":
						break;
					default:
						model.setValue(key, rowData.get(key), index);
						break;
					}

				}
			}
		}
	}

	// 设置预设过滤单据
	private void bindFilterGrid() {
		FilterGrid filterGrid = this.getView().getControl("yem_filtergridap");
		// The grid's selectable fields come from the required bill's entity; without one, a fixed
		// entity number is set.
		DynamicObject yem_relationbill = (DynamicObject) this.getModel().getValue("yem_requirebill");
		if (yem_relationbill != null) {
			filterGrid.setEntityNumber(yem_relationbill.getString("number"));
		} else {
			filterGrid.setEntityNumber("1122");
		}
	}

	// 加载filterGrid数据
	private void bindFilterGridData() {
		String yem_filtergird = this.getModel().getDataEntity().getString("yem_filtergird");
		// A blank value leaves the grid unchanged.
		if (!StringUtils.isBlank(yem_filtergird)) {
			@SuppressWarnings("unchecked")
			FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(yem_filtergird,
					FilterCondition.class);
			if (filterCondition != null) {
				FilterGrid filterGrid = this.getView().getControl("yem_filtergridap");
				filterGrid.SetValue(filterCondition);
			}
		}
	}

	// 可选择实体
	private void fillEntityCombo(String entityNumber) {
		// Lists the bill's entries and keeps the current yem_selectentity only if it still matches
		// an item; otherwise it falls back to "", the blank item. For example, after switching
		// bills, an old entry key not found in the new list becomes "".
		ComboEdit entryEditor = this.getView().getControl("yem_selectentity");
		if (!entityNumber.isEmpty()) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			List<ComboItem> entryItems = this.buildEntryComboItems(mainType);
			entryEditor.setComboItems(entryItems);
			String yem_selectentity = (String) this.getModel().getValue("yem_selectentity");

			String selectentity = "";
			for (ComboItem comboItem : entryItems) {
				if (comboItem.getValue().equals(yem_selectentity)) {
					selectentity = yem_selectentity;
				}
			}
			this.getModel().setValue("yem_selectentity", selectentity);
		} else {
			entryEditor.setComboItems(null);
		}
	}

	private List<ComboItem> buildEntryComboItems(MainEntityType mainType) {
		// A blank first item lets the selection be empty. Only EntryType instances are added,
		// excluding LinkEntryType and SubEntryType.
		ArrayList<ComboItem> entryItems = new ArrayList<>();
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		entryItems.add(blankItem);
		if (mainType != null) {
			Map<String, EntityType> entitys = mainType.getAllEntities();
			for (EntityType entity : entitys.values()) {
				if (entity instanceof LinkEntryType) {
					continue;
				}
				if (entity instanceof EntryType && !(entity instanceof SubEntryType)) {
					ComboItem entryItem = new ComboItem();
					entryItem.setValue(entity.getName());
					entryItem.setCaption(entity.getDisplayName());
					entryItems.add(entryItem);
				}
			}
		}
		return entryItems;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The four fields act as buttons that open property pickers; both bill F7 fields get this
		// plugin's beforeF7Select.
		this.addClickListeners("yem_billcol", "yem_thiscol", "yem_relcol", "yem_orderbycol");
		// 过滤单据
		BasedataEdit yem_requirebill = this.getControl("yem_requirebill");
		yem_requirebill.addBeforeF7SelectListener(this);
		BasedataEdit yem_relationbill = this.getControl("yem_relationbill");
		yem_relationbill.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "yem_billcol":
			// yem_billcol allows multiple picks from the required bill including its selected
			// entry; yem_thiscol picks one from the same; yem_relcol picks one from the relation
			// bill header only.
			this.clickBillCol(evt, key, "yem_requirebill", true, true);
			break;
		case "yem_thiscol":
			this.clickBillCol(evt, key, "yem_requirebill", false, true);
			break;
		case "yem_relcol":
			this.clickBillCol(evt, key, "yem_relationbill", false, false);
			break;
		case "yem_orderbycol":
			this.clickBillColAny(evt, key, "yem_relationbill", false);
		default:
			break;
		}

	}

	private void clickBillCol(EventObject evt, String showKey, String baseCol, boolean isMulti, boolean isAddEntry) {
		// Does nothing when getAndCheckF7Value returns null. Otherwise entityKeys passes the
		// selected entry first (only when isAddEntry is true, possibly "") and then the bill
		// number.
		DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(this.getView(), baseCol);
		if (requireBill != null) {
			String formKey = requireBill.getString("number");
			Object yem_selectentity = this.getModel().getValue("yem_selectentity");
			List<String> entityKeys = new ArrayList<>();
			if (isAddEntry) {
				entityKeys.add((String) yem_selectentity);
			}
			entityKeys.add(formKey);
			MetaPropertyHelper.showPropertySelect(this, showKey, formKey, isMulti, entityKeys);
		}
	}

	private void clickBillColAny(EventObject evt, String showKey, String baseCol, boolean isMulti) {
		DynamicObject requireBill = MetaPropertyHelper.getAndCheckF7Value(this.getView(), baseCol);
		if (requireBill != null) {
			String formKey = requireBill.getString("number");
			// Uses the overload without an entity list, so only the bill number is given.
			MetaPropertyHelper.showPropertySelect(this, showKey, formKey, isMulti);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
		case "yem_requirebill":
			this.requireBillChanged(e);
			break;
		default:
			break;
		}

	}

	private void requireBillChanged(PropertyChangedArgs e) {
		// Mappings and filters hold property keys of the old bill, so both entries and the grid
		// condition are cleared. The grid is retargeted and refreshed, and the entry combo is
		// rebuilt for the new bill.
		this.bindFilterGrid();
		this.getView().updateView("yem_filtergridap");
		this.getModel().deleteEntryData("yem_colsmap");
		this.getModel().deleteEntryData("yem_filters");
		FilterGrid filterGrid = this.getView().getControl("yem_filtergridap");
		filterGrid.SetValue(new FilterCondition());
		DynamicObject entityObj = (DynamicObject) this.getModel().getValue("yem_requirebill");
		this.fillEntityCombo(entityObj != null ? entityObj.getString("number") : "");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Action ids match the click keys. Column picks are written into yem_colsmap or
		// yem_filters rows, and the sort pick into header fields.
		String key = e.getActionId();
		IDataModel model = this.getModel();
		switch (key) {
		case "yem_billcol":
			MetaPropertyHelper.callBackEntryData(model, e, "yem_colsmap", "yem_billcolno", "yem_billcol", false);
			break;
		case "yem_thiscol":
			MetaPropertyHelper.callBackEntryData(model, e, "yem_filters", "yem_thiscolno", "yem_thiscol", true);
			break;
		case "yem_relcol":
			MetaPropertyHelper.callBackEntryData(model, e, "yem_filters", "yem_relcolno", "yem_relcol", true);
			break;
		case "yem_orderbycol":
			MetaPropertyHelper.callBackBillData(model, e, "yem_orderbycolno", "yem_orderbycol");
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		IDataEntityProperty property = e.getProperty();
		String key = property.getName();
		switch (key) {
		case "yem_requirebill":
		case "yem_relationbill":
			this.beforeRequireBill(e);
			break;
		default:
			break;
		}
	}

	/**
	 * @param e
	 * @return void
	 * @Description 单据过滤基础单据和普通单据
	 */
	private void beforeRequireBill(BeforeF7SelectEvent e) {
		// Restricts the F7 list of both bill fields to forms whose modeltype is BillFormModel or
		// BaseFormModel.
		QFilter qFilter = new QFilter("modeltype", "in", new String[] { "BillFormModel", "BaseFormModel" });
		((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case "save":
		case "submit":
			// Serializing before save and submit means the string fields hold the current entries
			// and grid when the operation persists them.
			this.beforeSave(e);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		OperationResult operationResult = e.getOperationResult();
		if (operationResult != null && operationResult.isSuccess()) {
			// After success, the grid and both entries are rebuilt from the JSON just written, and
			// initSettings clears the changed flag again.
			this.bindFilterGridData();
			this.initSettings();
		}
	}

	private void beforeSave(BeforeDoOperationEventArgs e) {
		IDataModel model = this.getModel();
		// 列映射转成json字符串存到数据库
		String yem_colmap = parseBillCol2Json(BILL_COLS, "yem_colsmap");
		model.setValue("yem_colmap", yem_colmap);
		// 过滤条件转成json字符串存到数据库
		String yem_filters = parseRelCol2Json(REL_COLS, "yem_filters");
		model.setValue("yem_relation", yem_filters);
		// 类似过滤方案，转成json字符串存到数据库
		String yem_filtergird = parseFilterGrid2Json("yem_filtergridap");
		model.setValue("yem_filtergird", yem_filtergird);

	}

	// 【cols-values】
	private String parseBillCol2Json(String[] colsName, String entryKey) {

		// An empty entry returns null, which clears yem_colmap. For example, rows (A,k1) and
		// (B,k2) give {"yem_billcol":["A","B"],"yem_billcolno":["k1","k2"]}.
		DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
		if (rows.isEmpty()) {
			return null;
		} else {
			JSONObject json = new JSONObject(colsName.length);
			JSONArray values = null;
			String col;
			for (int i = 0; i < colsName.length; i++) {
				col = colsName[i];
				values = new JSONArray(rows.size());
				for (Iterator<DynamicObject> iterator = rows.iterator(); iterator.hasNext();) {
					DynamicObject row = iterator.next();
					values.add(row.getString(col));
				}
				json.put(col, values);
			}
			return json.toJSONString();
		}
	}

	// 【{left,this,qcp,rel,right}】
	private String parseRelCol2Json(String[] relCols, String entryKey) {
		// An empty entry returns null; otherwise each row becomes an object keyed by every name in
		// relCols.
		DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
		if (rows.isEmpty()) {
			return null;
		} else {
			JSONArray json = new JSONArray(rows.size());
			for (DynamicObject row : rows) {
				JSONObject values = new JSONObject(relCols.length);
				for (String col : relCols) {
					String value = row.getString(col);
					values.put(col, value);
				}
				json.add(values);
			}
			return json.toJSONString();
		}
	}

	// 【json】
	private String parseFilterGrid2Json(String filterGridKey) {
		// Returns "" when the grid has no condition, which bindFilterGridData treats as blank on
		// reload.
		String filter = "";
		FilterGrid filterGrid = this.getView().getControl(filterGridKey);
		FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
		if (filterCondition != null) {
			filter = SerializationUtils.toJsonString(filterCondition);
		}
		return filter;
	}
}
