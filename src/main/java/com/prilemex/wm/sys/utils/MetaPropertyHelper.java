/*
 * Opens a modal field-picker form for an entity, writes the picked fields back into a form's
 * model, and turns dotted field keys into localized captions. showPropertySelect registers a close
 * callback under the given actionId. When the picker closes, the plugin's closed-callback handler
 * calls one of the callBack methods, which read the returned rows and fill number and name
 * columns. getEntityLangName follows basedata references segment by segment. getAndCheckF7Value
 * reads a reference field and shows a tip when the field is empty.
 */
package com.prilemex.wm.sys.utils;

import com.prilemex.wm.utils.YEM;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <b>业务元数据选择辅助方法</b>
 *
 */
public class MetaPropertyHelper {

	/**
	 * 唤起业务视图元数据选择框（选择字段）
	 * 
	 * @param formKey 需要选择的实体
	 * @param isMulti 是否多选
	 */
	public static void showPropertySelect(final AbstractFormPlugin plugin, final String actionId, final String formKey, boolean isMulti) {
		// Passing null makes the alone flag false and sends a null showKeys to the picker.
		showPropertySelect(plugin, actionId, formKey, isMulti, null);
	}

	/**
	 * 唤起业务视图元数据选择框（选择字段）
	 * 
	 * @param formKey  需要选择的实体
	 * @param isMulti  是否多选
	 * @param showKeys 只显示指定类型的字段，否则为所有字段
	 */
	public static void showPropertySelect(final AbstractFormPlugin plugin, final String actionId, final String formKey, boolean isMulti,
			Collection<String> showKeys) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("yem_tpl_metaproperty");
		fsp.setCustomParam("entityKey", formKey);
		// alone is true only for a non-null, non-empty collection, so an empty list gives the same
		// flags as null.
		boolean alone = showKeys != null && showKeys.size() > 0;
		fsp.setCustomParam("alone", alone);
		fsp.setCustomParam("showKeys", showKeys);
		fsp.setCustomParam("isMulti", isMulti);
		// The close event goes back to this plugin tagged with actionId, so the plugin's handler
		// can tell which picker closed and choose the matching callBack method.
		fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
		plugin.getView().showForm(fsp);
	}

	/**
	 * 返回值写入到实体
	 * 
	 * @param ableExsist 是否可以已存在
	 */
	public static void callBackEntryData(IDataModel model, ClosedCallBackEvent e, String entryKey, String colNo, String col, boolean ableExsist) {

		// The cast requires the picker to return a DynamicObjectCollection; any other return type
		// throws ClassCastException here.
		DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
		if (!YEM.isNotEmpty(data)) {
			return;
		}

		// The existing numbers are collected before any write, so rows added in this call are not
		// in the set, and duplicates within the returned data are not checked against each other.
		Set<String> exsistCols = new HashSet<String>();
		for (DynamicObject row : model.getEntryEntity(entryKey)) {
			exsistCols.add(row.getString(colNo));
		}

		for (int i = 0; i < data.size(); i++) {
			DynamicObject info = data.get(i);
			String fullnumber = info.getString("yem_fullnumber");
			String fullname = info.getString("yem_fullname");

			// 已存在的字段，跳过
			if (ableExsist || !exsistCols.contains(fullnumber)) {
				int index;
				// The first picked row overwrites the current entry row, and each later row
				// appends a new one. For example, with the current row at 2 and three new picks,
				// row 2 is filled and two rows are appended. If the first pick is skipped as
				// existing, the current row is left untouched.
				if (i == 0) {
					index = model.getEntryCurrentRowIndex(entryKey);
				} else {
					index = model.createNewEntryRow(entryKey);
				}
				model.setValue(colNo, fullnumber, index);
				model.setValue(col, fullname, index);
			}
		}
	}

	/**
	 * 返回值写入到实体（Sample）
	 * 
	 * @param ableExsist 是否可以已存在
	 */
	public static void callBackEntryDataSample(IDataModel model, ClosedCallBackEvent e, String entryKey, String colNo, String col, boolean ableExsist) {

		// Works like callBackEntryData but reads the picker's yem_number and yem_name instead of
		// the full-path columns.
		DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
		if (!YEM.isNotEmpty(data)) {
			return;
		}

		Set<String> exsistCols = new HashSet<String>();
		for (DynamicObject row : model.getEntryEntity(entryKey)) {
			exsistCols.add(row.getString(colNo));
		}

		for (int i = 0; i < data.size(); i++) {
			DynamicObject info = data.get(i);
			String fullnumber = info.getString("yem_number");
			String fullname = info.getString("yem_name");

			// 已存在的字段，跳过
			if (ableExsist || !exsistCols.contains(fullnumber)) {
				int index;
				if (i == 0) {
					index = model.getEntryCurrentRowIndex(entryKey);
				} else {
					index = model.createNewEntryRow(entryKey);
				}
				model.setValue(colNo, fullnumber, index);
				model.setValue(col, fullname, index);
			}
		}
	}

	/**
	 * 返回值写入到单据头
	 */
	public static void callBackBillData(IDataModel model, ClosedCallBackEvent e, String colNo, String col) {

		DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
		if (!YEM.isNotEmpty(data)) {
			return;
		}

		// Only the first returned row is written, because the loop breaks after one pass.
		for (DynamicObject info : data) {
			String fullnumber = info.getString("yem_fullnumber");
			String fullname = info.getString("yem_fullname");

			model.setValue(colNo, fullnumber);
			model.setValue(col, fullname);
			break;
		}
	}
	
	
	/**
	 * 获取实体的本地化名称（获取基础资料的ID解析成其他类型字段）
	 * 
	 * @param entityName 实体标识
	 * @param fieldKey 字段标识（多语言标识）
	 */
	public static String getEntityLangName(String entityName, String fieldKey) {
		// Uses the language of the current request as the key into each display name.
		String langName = RequestContext.get().getLang().name();
		MainEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
		return getEntityLangName(langName, dt, fieldKey);
	}

	/**
	 * 获取实体的本地化名称（获取基础资料的ID解析成其他类型字段）
	 * 
	 * @param langName 本地化语言
	 * @param dt       实体元数据
	 * @param fieldKey 字段标识（字段多语言）
	 */
	public static String getEntityLangName(String langName, MainEntityType dt, String fieldKey) {

		// 字段Key
		String[] splitKey = fieldKey.split("\\.");

		// 结果
		StringBuilder builder = new StringBuilder();

		// 当前解析所在的实体
		MainEntityType curDt = dt;

		// 遍历拼接，基础资料需要找到原数据
		for (int i = 0; i < splitKey.length; i++) {
			String curSplitKey = splitKey[i];
			// The raw segment text is kept when no property matches, so an unknown key still shows
			// in the result.
			String name = curSplitKey;

			if (builder.length() != 0) {
				builder.append('.');
			}

			// Each segment is looked up on the entity reached so far; after a basedata segment the
			// next one is looked up on that base entity, so "yem_material.name" takes its "name"
			// caption from the material's entity.
			IDataEntityProperty property = curDt.findProperty(curSplitKey);
			// 找到属性
			if (property != null) {
				// 获取本地化名称
				// If there is no display name, the id property shows as "ID" and any other
				// property as an empty segment between the dots.
				name = property.getDisplayName() != null ? property.getDisplayName().get(langName)
						: ("id".equals(property.getName()) ? "ID" : "");
				// 判断是否基础资料
				if (property instanceof BasedataProp) {
					// The following segment is looked up on the referenced base entity. After a
					// non-basedata segment, curDt stays the same entity.
					BasedataProp prop = (BasedataProp) property;
					// 重新赋值
					curDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
				}
			}

			// 采用链式解析
			builder.append(name);
		}

		// The result has one dot-separated part for each segment of fieldKey.
		return builder.toString();
	}

	/**
	 * 获取并校验F7字段填值（有值则返回DynamicObject，无值则提示并返回null）
	 */
	public static DynamicObject getAndCheckF7Value(IFormView view, String colName) {
		IDataModel model = view.getModel();
		DynamicObject value = model.getDataEntity().getDynamicObject(colName);
		// A null value gets one of two tips: "does not exist" when the entity has no such
		// property, otherwise a prompt that names the field's display name. Null is returned in
		// both cases, so callers must check it.
		if (value == null) {
			MainEntityType type = model.getDataEntityType();
			DynamicProperty pro = type.getProperty(colName);
			String msg = pro == null ? String.format("字段【%s】不存在。", colName)
					: String.format("请先选择【%s】。", pro.getDisplayName());
			view.showTipNotification(msg);
		}
		return value;
	}
}
