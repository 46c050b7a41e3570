/*
 * Lets the user pick which decimal columns of one entry of another entity are checked, and returns
 * the choice to the opening page. afterCreateNewData reads the entity number and a data object
 * from the show parameters. It rebuilds the yem_entryentity grid with one row per decimal field of
 * the named entry, and ticks rows whose field key is in the saved JSON array. When btnok is
 * clicked, clickBtnOK gathers the ticked rows into two parallel arrays of captions and keys,
 * returns them with returnDataToParent and closes the form.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class VersionCheckColsEdit extends AbstractFormPlugin {

	public VersionCheckColsEdit() {
		super();
	}
	
	@Override
	public void afterCreateNewData(EventObject evt) {
		super.afterCreateNewData(evt);
		
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		FormShowParameter showParameter = view.getFormShowParameter();
		String entityNumber = (String) showParameter.getCustomParam("entityNumber");
		JSONObject data = (JSONObject)showParameter.getCustomParam("data");
		
		// The grid is cleared first so rows are not appended twice. This runs even when parameters
		// are missing, which leaves the grid empty.
		model.deleteEntryData("yem_entryentity");
		if(entityNumber != null && data != null) {
			//从参数中获取要从哪个分录中进行检查
			String yem_checkdelentity = data.getString("yem_checkdelentity");
			String yem_checkcolsjson = data.getString("yem_checkcolsjson");
			// Starts empty so that with no saved selection nothing gets ticked. The saved value is
			// parsed as a JSON array of field keys, for example ["qty","price"].
			JSONArray cols = new JSONArray();
			if(!yem_checkcolsjson.isEmpty()) {
				cols = JSON.parseArray(yem_checkcolsjson);
			}
			//获取entityNumber对应的字段信息
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
			//获取单据yem_checkdelentity的subType
			IDataEntityProperty entryProperty = mainType.getProperties().get(yem_checkdelentity);
			
			// The cast treats the named property as an entry collection. Its item type lists the
			// fields of one entry row.
			DynamicObjectType subType = ((EntryProp) entryProperty).getDynamicCollectionItemPropertyType();
			//在checkdelentity中，获取字段的字段信息
			for (IDataEntityProperty property : subType.getProperties()) {
				String name = property.getName();
				// Skips the row sequence field. Only DecimalProp fields become rows, so text, date
				// or reference fields never appear.
				if(!name.isEmpty() && !name.equals("seq")) {
					if(property instanceof DecimalProp) {
						// Falls back to an empty caption when the field has no display name, so
						// the row is still created with its key.
						String displayName = property.getDisplayName()==null?"":property.getDisplayName().getLocaleValue();
						int index = model.createNewEntryRow("yem_entryentity");
						model.setValue("yem_col", displayName, index);
						model.setValue("yem_colno", name, index);
						// Ticking matches the field key, not the caption. For example, saved
						// ["price"] ticks the row whose yem_colno is price.
						if(cols.contains(name)) {
							model.setValue("yem_checkbox", true, index);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
        this.addClickListeners(new String[] { "btnok" });
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Lowercased so the switch matches whatever case the control key carries.
		String key = ((Control) evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case "btnok":
			clickBtnOK();
			break;
		}
	}
	
	private void clickBtnOK() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		
		// cols and colnos stay index-aligned: position i in both comes from the same ticked row,
		// in grid order. With nothing ticked, both arrays are returned empty.
		JSONArray cols = new JSONArray();
		JSONArray colnos = new JSONArray();
		DynamicObjectCollection entry = model.getEntryEntity("yem_entryentity");
		for (DynamicObject row : entry) {
			if(row.getBoolean("yem_checkbox")) {
				cols.add(row.getString("yem_col"));
				colnos.add(row.getString("yem_colno"));
			}
		}
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("yem_col", cols);
		jsonObj.put("yem_colno", colnos);
		// The result is handed back before the form closes.
		view.returnDataToParent(jsonObj); //返回数据给父页面
		view.close();
	}
	

}
