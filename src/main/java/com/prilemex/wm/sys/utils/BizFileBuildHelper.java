/*
 * Loads the bills of type reqBillKey that match a configured relation to another bill, and builds
 * a dynamic entry grid layout for a chosen set of their fields. A constructor resolves the
 * metadata for reqBillKey and keeps the columns listed in colMap. createFilters then loads the
 * related bill and turns the relation rows into a QFilter through createFilter. The matching bills
 * are loaded with only the selected fields. The nine-argument constructor also records the chosen
 * entity and calls createDynamicEntryAp, which walks the metadata and fills selectedProp and
 * entityProp as a side effect.
 */
package com.prilemex.wm.sys.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.utils.YEM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizFileBuildHelper {

	/**
	 * Metadata for reqBillKey. Both constructors set it first, because FilterBuilder in
	 * createFilters and the layout build both read it.
	 */
	private MainEntityType mainType;

	private Set<String> selectedEntity = new HashSet<>();
	/**
	 * Field keys in the order the columns were configured. Main-entity fields are bare property
	 * names and entry fields are "entityName.propName". This order becomes the column order of the
	 * grid.
	 */
	private List<String> selectedField = new ArrayList<>();
	/**
	 * Maps each selected key to the string returned by MultiLangUtils.getEntityKeyWithLang, which
	 * is used as the column caption.
	 */
	private Map<String, String> selectedFieldName = new HashMap<>();

	/**
	 * Properties in the order createDynamicEntryFieldAp built them, which follows the metadata
	 * walk rather than selectedField.
	 */
	private List<IDataEntityProperty> selectedProp = new ArrayList<>();
	private Map<String, List<IDataEntityProperty>> entityProp = new HashMap<>();
	private EntryAp entryAp;

	private String title;
	private String nodeId;
	private String uuid;
	private String requireBillKey;
	private String relationBillKey;

	/**
	 * Stays null when createFilters returns no filters, so callers must handle a null array as
	 * well as an empty one.
	 */
	private DynamicObject[] requireBills;
	
	public MainEntityType getMainType() {
		return mainType;
	}

	public Set<String> getSelectedEntity() {
		return selectedEntity;
	}

	public List<String> getSelectedField() {
		return selectedField;
	}

	public Map<String, String> getSelectedFieldName() {
		return selectedFieldName;
	}

	/**
	 * The getters return the live internal collections, so a caller that changes them changes what
	 * this helper holds.
	 */
	public List<IDataEntityProperty> getSelectedProp() {
		return selectedProp;
	}

	public Map<String, List<IDataEntityProperty>> getEntityProp() {
		return entityProp;
	}

	public EntryAp getEntryAp() {
		return entryAp;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getUuid() {
		return uuid;
	}

	public String getRequireBillKey() {
		return requireBillKey;
	}

	public String getRelationBillKey() {
		return relationBillKey;
	}

	public DynamicObject[] getRequireBills() {
		return requireBills;
	}

	/**
	 * Lighter variant that only selects columns and loads bills. It sets neither nodeId, uuid nor
	 * the bill keys, leaves selectedEntity empty and never builds entryAp, so getEntryAp returns
	 * null here.
	 */
	public BizFileBuildHelper(String nodeId, String colMap, String relation, String filtergird, String reqBillKey, String relBillKey) {
		
		mainType = EntityMetadataCache.getDataEntityType(reqBillKey);
		
		JSONObject colsEntry = JSON.parseObject(colMap);
		if(colsEntry!=null) {
			JSONArray colValues = colsEntry.getJSONArray("yem_billcolno");
			for(Object col : colValues) {
				String key = String.valueOf(col);
				// A column is kept only when the returned name differs from the key. Keys for
				// which it returns the key unchanged are dropped from both the selection and the
				// load.
				String entityKeyWithLang = MultiLangUtils.getEntityKeyWithLang(reqBillKey,key);
				if(!key.equals(entityKeyWithLang)) {
					selectedField.add(key);
					selectedFieldName.put(key,entityKeyWithLang);
				}
			}
		}		
		
		List<QFilter> reqFilters = createFilters(nodeId,relation,filtergird,reqBillKey,relBillKey);
		if(reqFilters.size()>0) {
			String selectFields = String.join(",", selectedField);
			requireBills = BusinessDataServiceHelper.load(reqBillKey, selectFields, reqFilters.toArray(new QFilter[0]));
		}
		
	}

	/**
	 * Full variant: it must set mainType before createFilters, because the filter grid is built
	 * against it. It must also fill selectedEntity and selectedField before createDynamicEntryAp,
	 * which reads both.
	 */
	public BizFileBuildHelper(String title,String nodeId, String uuid, String yem_selectentity, String colMap, String relation, String filtergird, String reqBillKey, String relBillKey) {

		setTitle(title);
		this.nodeId = nodeId;
		this.uuid = uuid;
		this.requireBillKey = reqBillKey;
		this.relationBillKey = relBillKey;
		
		mainType = EntityMetadataCache.getDataEntityType(reqBillKey);
		
		Iterator<Map.Entry<String, EntityType>> iterator = mainType.getAllEntities().entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, EntityType> entity = iterator.next();
			String name = entity.getValue().getName();
			// Link entries are skipped, so only a regular entity whose name equals
			// yem_selectentity can have its fields built into the grid.
			if(!(entity.getValue() instanceof LinkEntryType) && name.equals(yem_selectentity)) {
				selectedEntity.add(name);
			}
		}
		
		JSONObject colsEntry = JSON.parseObject(colMap);
		if(colsEntry!=null) {
			JSONArray colValues = colsEntry.getJSONArray("yem_billcolno");
			for(Object col : colValues) {
				String key = String.valueOf(col);
				String entityKeyWithLang = MultiLangUtils.getEntityKeyWithLang(reqBillKey,key);
				if(!key.equals(entityKeyWithLang)) {
					selectedField.add(key);
					selectedFieldName.put(key,entityKeyWithLang);
				}
			}
		}
		
		List<QFilter> reqFilters = createFilters(nodeId,relation,filtergird,reqBillKey,relBillKey);
		if(reqFilters.size()>0) {
			String selectFields = String.join(",", selectedField);
			requireBills = BusinessDataServiceHelper.load(reqBillKey, selectFields, reqFilters.toArray(new QFilter[0]));
		}
		createDynamicEntryAp();
	}

	/**
	 * Builds the filters for loading reqBillKey bills. When both keys are equal, the bill matching
	 * nodeId is selected directly. Otherwise the relation rows are evaluated against the related
	 * bill. An empty result means that no rows were configured or that the related bill was not
	 * found.
	 */
	private List<QFilter> createFilters(String nodeId, String relation, String filtergird, String reqBillKey, String relBillKey) {
		String noKey = "billno";
		DynamicObject bos_entity = BusinessDataServiceHelper.loadSingle("bos_entityobject", "id,number,modeltype", new QFilter[] { new QFilter("number","=",relBillKey)});
		// Entities whose model type is "BaseFormModel" are matched on number instead of billno.
		if(bos_entity!=null && ("BaseFormModel".equals(bos_entity.getString("modeltype")))) {
			noKey = "number";
		}
		QFilter billFilter = new QFilter(noKey, "=", nodeId);
		
		List<QFilter> filters = new ArrayList<>();
		if(reqBillKey.equals(relBillKey)) {
			filters.add(billFilter);
		}else {
			JSONArray relationData = JSON.parseArray(relation);
			if(relationData!=null) {
				// Local list of the related-bill fields to load. It shadows the instance field of
				// the same name and does not affect the column selection.
				List<String> selectedField = new ArrayList<>();
				selectedField.add("id");
				Map<Integer,Map<String,String>> filterMaps = new HashMap<>();
				StringBuilder relationStr =  new StringBuilder();
				
				// Each row becomes one token of relationStr. For row 0 with left "1", andor "A"
				// and row 1 with right "1", the string is "(0A1)". The row index i is the key
				// under which the row's comparison is stored in filterMaps.
				for(int i=0; i<relationData.size(); i++) {
					JSONObject rowData = relationData.getJSONObject(i);
					String yem_left = getBrackets(rowData.getString("yem_left"),'(');
					String yem_right = getBrackets(rowData.getString("yem_right"),')');
					String yem_andor = rowData.getString("yem_andor");
					if (yem_andor == null) {
						yem_andor = "";
					}

					relationStr.append(yem_left).append(i).append(yem_right).append(yem_andor);
					
					String yem_relcolno = rowData.getString("yem_relcolno");
					Map<String,String> filterMap = new HashMap<>();
					filterMap.put("key", rowData.getString("yem_thiscolno"));
					filterMap.put("qcp", rowData.getString("yem_qcp"));
					filterMap.put("value", yem_relcolno);
					filterMaps.put(i, filterMap);
					// Only the related-bill fields that relation rows actually read are loaded, in
					// addition to id.
					if(yem_relcolno!=null && yem_relcolno.length()>0) {
						selectedField.add(yem_relcolno);
					}
				}
				
				String selectFields = String.join(",", selectedField);
				DynamicObject relBill = BusinessDataServiceHelper.loadSingle(relBillKey, selectFields, new QFilter[] { billFilter});
				if(relBill!=null) {
					QFilter filter = createFilter(relationStr.toString() ,relBill,filterMaps);
					if (filter != null) {
						filters.add(filter);
					}
					// The grid filter is added only when the related bill was found. filtergird
					// must be non-null on this path because isEmpty is called on it.
					if(!filtergird.isEmpty()) {
						FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filtergird, FilterCondition.class);
						if(filterCondition!=null) {
							FilterBuilder fBuilder = new FilterBuilder(mainType, filterCondition);
							fBuilder.buildFilter();
							filters.addAll(fBuilder.getQFilters());
						}
					}
				}				
			}
		}
		return filters;
	}
	
	/**
	 * Evaluates the string built in createFilters from left to right. Each run of digits that
	 * is not a bracket or A/B is read as one number and used as the row index in filterMaps. "A"
	 * joins the next operand with AND and "B" with OR. For example, "(0A1)B2" gives (row0 AND
	 * row1) OR row2.
	 */
	private QFilter createFilter(String relationStr,DynamicObject relBill,Map<Integer,Map<String,String>> filterMaps) {
		System.out.println(relationStr);
		// The stack holds the start offsets of open brackets, above a base entry of 0. A size of 1
		// therefore means the scan is at the top level. Operands inside brackets are skipped here
		// and handled by the recursive call when the outermost bracket closes.
		Stack<Integer> stack = new Stack<>();
		stack.add(0);
		QFilter qf = null;
		String andor = "";
		for (int i = 0; i < relationStr.length(); i++) {
			char c = relationStr.charAt(i);
			if (c == '(') {
				stack.add(i + 1);
			} else if (c == ')') {
				int index = stack.pop();
				// Closing an outermost bracket passes its inner text to a recursive call. For
				// "((0A1))", the recursion receives "(0A1)" and then "0A1". Inner closes only pop.
				if (stack.size() == 1) {
					String relStr = relationStr;
					relStr = relStr.substring(index, i);
					QFilter qFilter = createFilter(relStr,relBill,filterMaps);
					if (qf == null) {
						qf = qFilter;
					} else {
						if ("A".equals(andor)) {
							qf = qf.and(qFilter);
						} else if ("B".equals(andor)) {
							qf = qf.or(qFilter);
						}
					}
				} else {
					// A ')' with no matching '(' pops the base entry. Pushing 0 back keeps the
					// top-level test working, so the stray bracket is ignored.
					if (index == 0) {
						stack.add(0);
					}
				}
			} else {
				if (stack.size() <= 1) {
					if (c == 'A' || c == 'B') {
						andor = String.valueOf(c);
					} else {
						// Reads consecutive digits as one row number, so "12" addresses row 12
						// rather than rows 1 and 2. Setting i to end - 1 resumes the scan after
						// the number.
						int end = i + 1;
						while (Character.isDigit(c) && end < relationStr.length() && Character.isDigit(relationStr.charAt(end))) {
							end++;
						}
						int rowIndex = end - i > 1 ? Integer.parseInt(relationStr.substring(i, end)) : Character.getNumericValue(c);
						i = end - 1;
						Map<String, String> map = filterMaps.get(rowIndex);
						// The right-hand value comes from the related bill. Referenced objects are
						// replaced by their primary key so the comparison runs on ids.
						Object value = relBill.get(map.get("value"));
						if(value instanceof DynamicObject) {
							value = ((DynamicObject) value).getPkValue();
						}
						QFilter qFilter = new QFilter(map.get("key"), map.get("qcp"), value);
						// The first operand seeds qf. Later operands are joined with the last A/B
						// seen. If no operator has been seen yet, the operand is not combined into
						// the result.
						if (qf == null) {
							qf = qFilter;
						} else {
							if ("A".equals(andor)) {
								qf = qf.and(qFilter);
							} else if ("B".equals(andor)) {
								qf = qf.or(qFilter);
							}
						}
					}
				}
			}
		}
		return qf;
	}

	/**
	 * Repeats the bracket as many times as the numeric text says, so "2" with '(' gives "((". Null
	 * or empty text gives no brackets, and non-numeric text throws NumberFormatException.
	 */
	private String getBrackets(String text, char bracket) {
		String code = "";
		if (text != null && text.length() > 0) {
			for (int i = 0; i < Integer.valueOf(text); i++) {
				code += bracket;
			}
		}
		return code;
	}

	/* 动态表单动态构建 */
	private EntryAp createDynamicEntryAp() {

		entryAp = new EntryAp();
		entryAp.setKey("entryap");
		entryAp.setShowSeq(true);
		
		// Builds candidates for every selected field of the main entity and the selected entries,
		// then indexes them by bare property name. If two entities share a property name, the
		// later one overwrites the earlier one in the map.
		List<EntryFieldAp> fieldAps = createDynamicEntryFieldAps(mainType);

		Map<String,EntryFieldAp> fieldApMaps =  new HashMap<>();
		for(EntryFieldAp fieldAp : fieldAps) {
			fieldApMaps.put(fieldAp.getId(), fieldAp);
		}
		// Adds the items in selectedField order. Entry keys are cut with YEM.substringAfterLast to
		// match the bare ids, and keys with no built candidate are left out.
		for(String selectedFieldKey : selectedField) {
			String key = selectedFieldKey.contains(".")?YEM.substringAfterLast(selectedFieldKey,"."):selectedFieldKey;
			if(fieldApMaps.containsKey(key)) {
				entryAp.getItems().add(fieldApMaps.get(key));
			}
		}
		return entryAp;
	}

	@SuppressWarnings("rawtypes")
	private List<EntryFieldAp> createDynamicEntryFieldAps(EntityType entityType) {

		List<EntryFieldAp> buildFields = new ArrayList<EntryFieldAp>(entityType.getProperties().size());
		ArrayList<EntityType> subEntityTypes = new ArrayList<EntityType>();
				
		Iterator iterator = entityType.getProperties().iterator();
		while (iterator.hasNext()) {
			IDataEntityProperty property = (IDataEntityProperty)iterator.next();
			if (!(property instanceof EntryProp))
			{
				if ((entityType instanceof BillEntityType)) {
					// 主表字段。直接放入
					String entityName = entityType.getName();
					String key = property.getName();
					if(selectedField.contains(key)) {
						buildFields.add(createDynamicEntryFieldAp(entityName, property,selectedFieldName.get(key)));
					}
				} else if ((entityType instanceof EntryType)) {
					// 分录字段。则加前缀
				    String entityName = entityType.getName();
				    String key = entityName + "." + property.getName();
					if(selectedField.contains(key)) {
				    	buildFields.add(createDynamicEntryFieldAp(entityName, property,selectedFieldName.get(key)));
					}					
				} 
			}else {
				// 收集已选中的子分录，稍后递归构建其字段
				DynamicObjectType dynamicType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
				if (dynamicType instanceof EntityType && selectedEntity.contains(dynamicType.getName())) {
					subEntityTypes.add((EntityType) dynamicType);
				}
			}
		}
	
		for(EntityType subEntityType : subEntityTypes) {
			buildFields.addAll(createDynamicEntryFieldAps(subEntityType));
		}
		return buildFields;
	}

	private EntryFieldAp createDynamicEntryFieldAp(String entityName, IDataEntityProperty prop,String propName) {

		// Records the property in selectedProp and in the per-entity list of entityProp. A second
		// build would append duplicates.
		selectedProp.add(prop);
		if(entityProp.containsKey(entityName)) {
			entityProp.get(entityName).add(prop);
		}else {
			List<IDataEntityProperty> props = new ArrayList<>();
			props.add(prop);
			entityProp.put(entityName, props);
		}
		
		String propKey = prop.getName();
		
		EntryFieldAp fieldAp = new EntryFieldAp();
		fieldAp.setId(propKey);
		fieldAp.setKey(propKey);
		fieldAp.setName(new LocaleString(propName));

		// Order of the checks matters. The narrower types (multi-language text, price, amount,
		// integer, date) are tested inside their broader branch. Amount columns get summary 1,
		// while billno and number text columns become hyperlinks. Unmatched property types fall
		// back to a plain text field.
		if (prop instanceof TextProp) {
			if (prop instanceof MuliLangTextProp) {
				fieldAp.setField(buildMuliLangTextField(prop));
			} else {
				fieldAp.setField(buildTextField(prop));
				if ("billno".equals(propKey) || "number".equals(propKey)) {
					fieldAp.setHyperlink(true);
				}
			}
		} else if (prop instanceof DecimalProp) {
			if (prop instanceof PriceProp) {
				fieldAp.setField(buildDecimalField(prop));
			} else if (prop instanceof AmountProp) {
				fieldAp.setField(buildDecimalField(prop));
				fieldAp.setSummary(1);
			} else if (prop instanceof IntegerProp) {
				fieldAp.setField(buildIntegerField(prop));
			} else {
				fieldAp.setField(buildDecimalField(prop));
			}
		}else if (prop instanceof DateTimeProp) {
			if (prop instanceof DateProp) {
				fieldAp.setField(buildDateField(prop));
			} else {
				fieldAp.setField(buildDateTimeField(prop));
			}
		} else if (prop instanceof BooleanProp) {
			fieldAp.setField(buildCheckBoxField(prop));
		} else if (prop instanceof ComboProp) {
			fieldAp.setField(buildComboField(prop));
			fieldAp.setComboShowStyle(2);
		} else if (prop instanceof PictureProp) {
			fieldAp.setField(buildPictureField(prop));
		} else if (prop instanceof BasedataProp) {
			fieldAp.setField(buildBasedataField(prop));
		} else {
			fieldAp.setField(buildTextField(prop));
		}
		return fieldAp;
	}

	private Field<?> buildTextField(IDataEntityProperty prop) {
		TextField field = new TextField();
		field.setId(prop.getName());
		field.setKey(prop.getName());
		return field;
	}

	private Field<?> buildMuliLangTextField(IDataEntityProperty prop) {
		MuliLangTextField field = new MuliLangTextField();
		field.setId(prop.getName());
		field.setKey(prop.getName());
		return field;
	}

	private Field<?> buildIntegerField(IDataEntityProperty prop) {
		IntegerField field = new IntegerField();
		field.setId(prop.getName());
		field.setKey(prop.getName());
		return field;
	}

	private Field<?> buildDecimalField(IDataEntityProperty prop) {
		DecimalField field = new DecimalField();
		field.setId(prop.getName());
		field.setKey(prop.getName());
		// Every decimal column, including price and amount, shows four decimal places whatever
		// scale the property defines.
		field.setScale(4);
		return field;
	}

	private Field<?> buildDateTimeField(IDataEntityProperty prop) {
		DateTimeProp dateTimeProp = (DateTimeProp) prop;
		DateTimeField field = new DateTimeField();
		field.setId(prop.getName());
		field.setKey(prop.getName());
		// Copies the region type from the property so the column handles time zones the same way
		// as the source field.
		field.setRegionType(dateTimeProp.getRegionType());
		return field;
	}
	
	private Field<?> buildDateField(IDataEntityProperty prop) {
		DateField field = new DateField();
		field.setId(prop.getName());
		field.setKey(prop.getName());
		return field;
	}

	private Field<?> buildCheckBoxField(IDataEntityProperty prop) {
		CheckBoxField field = new CheckBoxField();
		field.setId(prop.getName());
		field.setKey(prop.getName());
		return field;
	}

	private Field<?> buildComboField(IDataEntityProperty prop) {
		ComboField field = new ComboField();
		field.setId(prop.getName());
		field.setKey(prop.getName());

		List<ComboItem> items = new ArrayList<>();
		// Copies each option's caption, value and image key so the column renders the same choices
		// as the source property.
		List<ValueMapItem> valueMapItems = ((ComboProp) prop).getComboItems();
		for (ValueMapItem valueMapItem : valueMapItems) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(valueMapItem.getName());
			comboItem.setValue(valueMapItem.getValue());
			comboItem.setImageKey(valueMapItem.getImageKey());
			items.add(comboItem);
		}
		field.setItems(items);
		return field;
	}

	private Field<?> buildPictureField(IDataEntityProperty prop) {
		PictureField field = new PictureField();
		field.setId(prop.getName());
		field.setKey(prop.getName());
		return field;
	}

	private Field<?> buildBasedataField(IDataEntityProperty prop) {
		BasedataField field = new BasedataField();
		field.setId(prop.getName());
		field.setKey(prop.getName());
		// Detail viewing is turned off for base data columns in the built grid.
		field.setViewDetail(false);
		return field;
	}
}
