/*
 * Lets an entry import be driven by a per-bill template (yem_tpl_impentryset) that names target
 * entries, their fields and a mode "A" or "B". Before import, beforeImportEntry rewrites commodity
 * columns given by yem_secondary into lookups by number. In mode A it first clears the target
 * entries; in mode B it drops rows whose yem_importentryseq points at no existing row. Both modes
 * then set a one-shot page-cache flag. After binding, afterBindData consumes that flag: mode A
 * replays the configured field values and recomputes header totals and tolerance maxima, mode B
 * rebuilds the entry from the referenced rows, and the flag decides whether the bill is then saved
 * and refreshed.
 */
package com.prilemex.wm.sys.formplugin.dynamic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.sys.utils.MultiLangUtils;
import com.prilemex.wm.utils.BigDecimalUtils;
import com.prilemex.wm.utils.DynamicObjectUtil;
import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.form.plugin.importentry.resolving.ImportEntryEntityMapping;
import kd.bos.mvc.bill.BillViewForWebApi;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Title: TargetImportEntryEdit
 * @Description: 目标页面引入单据分录
 */
public class TargetImportEntryEdit extends AbstractBillPlugIn {
	/**
	 * Page-cache key for the flag that beforeImportEntry sets to the string "true" and
	 * invokeRefresh reads once and deletes.
	 */
	private static final String importEntryKey = "yem_importentry";
	/**
	 * Base-data entity id of the commodity records, used both to load them in queryGroupMap and to
	 * recognize commodity columns in checkData.
	 */
	private static final String commodityKey = "yem_bd_commodity";

	/**
	 * Runs after every data bind, so mode A work is gated on the one-shot flag, while mode B work
	 * runs whenever the entry holds rows with a non-zero yem_importentryseq.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView view = this.getView();
		String entityId = view.getEntityId();
		Map<String, Object> queryTemplate = queryTemplate(entityId);
		// The mode travels in the same map as the entry keys, so it is removed before the keys are
		// iterated; with no matching template the map is empty and nothing happens.
		String type = (String) queryTemplate.get("type");
		queryTemplate.remove("type");

		// Read once, before the loop, because invokeRefresh also deletes the flag and a second
		// call would return false.
		boolean invokeRefresh = invokeRefresh(view);
		for (String entryKey : queryTemplate.keySet()) {
			IDataModel model = this.getModel();

			DynamicObjectCollection entry = model.getEntryEntity(entryKey);
			if ("A".equals(type)) {
				if (invokeRefresh) {
					DynamicObjectType dynamicObjectType = entry.getDynamicObjectType();
					Object object = queryTemplate.get(entryKey);
					if (object instanceof List) {
						List<String> fields = (List<String>) object;
						if (fields != null && fields.size() > 0) {

							int entryRowCount = model.getEntryRowCount(entryKey);
							for (int i = 0; i < entryRowCount; i++) {
								DynamicObject entryRowEntity = model.getEntryRowEntity(entryKey, i);
								DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
								// The row is snapshotted before any setValue, so every configured
								// field is replayed from its imported value even if change
								// handling for an earlier field alters a later one.
								DynamicObjectUtil.copyDynamicObject(entryRowEntity, dynamicObject);
								for (String key : fields) {
									Object value = dynamicObject.get(key);
									if (value != null) {
										// Nulls, zero decimals and empty strings are skipped, so
										// columns left blank by the import are not rewritten.
										if (value instanceof BigDecimal) {
											if (((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0) {
												continue;
											}
										}
										if (value instanceof String) {
											if (((String) value).isEmpty()) {
												continue;
											}
										}
										// Setting null before writing the same value again makes
										// the write a change from empty to the value rather than a
										// write of an unchanged value.
										model.setValue(key, null, i);
										model.setValue(key, value, i);
									}
								}
							}
						}
					}

					/**
					 * 汇总金额
					 */
					switch (entityId) {
						case "pm_purorderbill":
						case "sm_salorder":
							// The entry is re-read after the field replays and its row amounts are
							// summed into the header, e.g. rows with amountandtax 100 and 50.5
							// give totalallamount 150.5.
							entry = model.getEntryEntity(entryKey);
							BigDecimal totalallamount = BigDecimal.ZERO;
							BigDecimal totalamount = BigDecimal.ZERO;
							BigDecimal totaltaxamount = BigDecimal.ZERO;
							for (DynamicObject row : entry) {
								totalallamount = BigDecimalUtils.add(totalallamount, row.get("amountandtax"), 10);
								totalamount = BigDecimalUtils.add(totalamount, row.get("amount"), 10);
								totaltaxamount = BigDecimalUtils.add(totaltaxamount, row.get("taxamount"), 10);
							}
							model.setValue("totalallamount", totalallamount);
							model.setValue("totalamount", totalamount);
							model.setValue("totaltaxamount", totaltaxamount);
							// Only sales orders also get the cur* totals, set to the same sums.
							if ("sm_salorder".equals(entityId)) {
								model.setValue("curtotalallamount", totalallamount);
								model.setValue("curtotalamount", totalamount);
							}
							setStandQtyAmt(model);
							break;
						case "yem_is_impcontract":
						case "yem_es_salecontract":
							setQtyAmt(model);
							break;
						default:
							break;
					}

					// The save and refresh happen inside the loop, once per configured entry key.
					OperationResult result = view.invokeOperation("save", YEM.getOptionNoMsg());
					if (!result.isSuccess()) {
						view.showTipNotification(YEM.getOpMsg(result));
					}
					view.invokeOperation("refresh");
				}
			}
			if ("B".equals(type)) {
				// In mode B, a row with a non-zero yem_importentryseq is an imported row that
				// points at the seq of an existing row carrying the base values.
				List<DynamicObject> impRows = entry.stream().filter(x -> x.getInt("yem_importentryseq") != 0).collect(
						Collectors.toList());
				if (impRows.size() > 0) {
					Map<Long, DynamicObject> impMap = new HashMap<>();
					// Collectors.toMap throws IllegalStateException if two base rows share a seq.
					Map<Integer, DynamicObject> srcRows = entry.stream().filter(x -> x.getInt("yem_importentryseq") == 0)
							.collect(Collectors.toMap(x -> x.getInt("seq"), y -> y));
					List<DynamicObject> finalRows = new ArrayList<>();
					// Each imported row yields one copy of its base row with a fresh id, so a base
					// row referenced twice appears twice; imported rows with no matching base row
					// are dropped.
					for (DynamicObject impRow : impRows) {
						int yem_importentryseq = impRow.getInt("yem_importentryseq");
						DynamicObject srcRow = srcRows.get(yem_importentryseq);
						if (srcRow != null) {
							DynamicObjectType dynamicObjectType = srcRow.getDynamicObjectType();

							long genLongId = ORM.create().genLongId(dynamicObjectType);

							DynamicObject newRow = new DynamicObject(dynamicObjectType);
							DynamicObjectUtil.copyDynamicObject(srcRow, newRow);
							newRow.set("yem_importentryseq", 0);
							newRow.set("id", genLongId);
							// The fresh id is the link used after updateView to find which
							// imported row's values go onto this copy.
							impMap.put(genLongId, impRow);
							finalRows.add(newRow);
						}
					}
					int seq = 1;
					// The entry is replaced by the copies alone, so base rows that no imported row
					// references are removed. Example: base rows seq 1 and 2 plus two imported
					// rows both pointing at 2 leave two copies of row 2, renumbered seq 1 and 2.
					entry.clear();
					for (DynamicObject row : finalRows) {
						row.set("seq", seq++);
						entry.add(row);
					}
					// The collection was changed directly, so the view is updated before the rows
					// are read back through the model by index.
					view.updateView(entryKey);

					int entryRowCount = model.getEntryRowCount(entryKey);
					for (int i = 0; i < entryRowCount; i++) {
						DynamicObject entryRowEntity = model.getEntryRowEntity(entryKey, i);
						long fentryId = entryRowEntity.getLong("id");
						DynamicObject impRow = impMap.get(fentryId);
						if (impRow != null) {
							Object object = queryTemplate.get(entryKey);
							if (object != null && object instanceof List) {
								List<String> fields = (List<String>) object;
								for (String key : fields) {
									// yem_importentryseq stays 0 on the copy, so a later bind does
									// not treat it as an imported row again.
									if ("yem_importentryseq".equals(key)) {
										continue;
									}
									// Configured fields are written through setValue from the
									// imported row, overlaying the copied base values; all other
									// fields keep the base row's values.
									model.setValue(key, impRow.get(key), i);
								}
							}
						}
					}
					// Unlike mode A, the rebuild above runs regardless of the flag; only the save
					// and refresh depend on it.
					if (invokeRefresh) {
						OperationResult result = view.invokeOperation("save", YEM.getOptionNoMsg());
						if (!result.isSuccess()) {
							view.showTipNotification(YEM.getOpMsg(result));
						}
						view.invokeOperation("refresh");
					}
				}
			}
		}
	}

	/**
	 * Writes to the header the largest value of each of the four tolerance fields found on the
	 * material master data of the billentry rows. The maxima start at zero, so negative values
	 * never win and an empty entry or rows without material give zero; e.g. yem_qtyless 2 and 5 on
	 * two rows give 5.
	 */
	public static void setStandQtyAmt(IDataModel model) {
		BigDecimal maxQtyLess = BigDecimal.ZERO;
		BigDecimal maxQtyMuch = BigDecimal.ZERO;
		BigDecimal maxAmtLess = BigDecimal.ZERO;
		BigDecimal maxAmtMuch = BigDecimal.ZERO;

		DynamicObjectCollection materialentrys = model.getEntryEntity("billentry");
		for (DynamicObject materialentry : materialentrys) {
			DynamicObject material = materialentry.getDynamicObject("material");
			if (material != null) {
				DynamicObject masterid = material.getDynamicObject("masterid");
				if (masterid != null) {
					BigDecimal qtyless = masterid.getBigDecimal("yem_qtyless");
					BigDecimal qtymuch = masterid.getBigDecimal("yem_qtymuch");
					BigDecimal amtless = masterid.getBigDecimal("yem_amtless");
					BigDecimal amtmuch = masterid.getBigDecimal("yem_amtmuch");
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
	 * Same maxima as setStandQtyAmt, but taken over yem_materialentry and read directly from
	 * yem_material, with no masterid step.
	 */
	public static void setQtyAmt(IDataModel model) {
		BigDecimal maxQtyLess = BigDecimal.ZERO;
		BigDecimal maxQtyMuch = BigDecimal.ZERO;
		BigDecimal maxAmtLess = BigDecimal.ZERO;
		BigDecimal maxAmtMuch = BigDecimal.ZERO;

		DynamicObjectCollection materialentrys = model.getEntryEntity("yem_materialentry");
		for (DynamicObject materialentry : materialentrys) {
			DynamicObject material = materialentry.getDynamicObject("yem_material");
			if (material != null) {
				BigDecimal qtyless = material.getBigDecimal("yem_qtyless");
				BigDecimal qtymuch = material.getBigDecimal("yem_qtymuch");
				BigDecimal amtless = material.getBigDecimal("yem_amtless");
				BigDecimal amtmuch = material.getBigDecimal("yem_amtmuch");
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

		model.setValue("yem_qtyless", maxQtyLess);
		model.setValue("yem_qtymuch", maxQtyMuch);
		model.setValue("yem_amtless", maxAmtLess);
		model.setValue("yem_amtmuch", maxAmtMuch);
	}

	/**
	 * Returns true at most once per flag: when the cached value parses as true it is deleted, so
	 * later binds skip the import follow-up until beforeImportEntry sets it again.
	 */
	private boolean invokeRefresh(IFormView view) {
		IPageCache pageCache = view.getPageCache();
		String yem_imp_refresh = pageCache.get(importEntryKey);
		if (yem_imp_refresh != null && Boolean.valueOf(yem_imp_refresh)) {
			pageCache.remove(importEntryKey);
			return true;
		}
		return false;
	}

	/**
	 * True only when the view is a BillViewForWebApi instance.
	 */
	public static boolean isImportEntry(IFormView view) {
		if (view instanceof BillViewForWebApi) {
			return true;
		}
		return false;
	}

	/**
	 * Modifies the import data in place before it is applied; queryGroupMap is loaded once here
	 * and shared by every checkData call.
	 */
	@Override
	public void beforeImportEntry(BeforeImportEntryEventArgs e) {
		super.beforeImportEntry(e);
		Map<String, List<ImportEntryData>> source = (Map<String, List<ImportEntryData>>) e.getSource();
		Map<String, List<Object>> entryDataMap = e.getEntryDataMap();
		IFormView view = this.getView();
		String entityId = view.getEntityId();
		IPageCache pageCache = view.getPageCache();

		Map<String, Object> queryTemplate = queryTemplate(entityId);
		String type = (String) queryTemplate.get("type");
		queryTemplate.remove("type");
		Map<String, Map<String, Map<String, List<DynamicObject>>>> queryGroupMap = queryGroupMap();

		if ("A".equals(type)) {
			for (String entryKey : queryTemplate.keySet()) {
				// Mode A replaces the entries: the existing rows of each configured entry are
				// deleted before the import.
				getModel().deleteEntryData(entryKey);
				if (source.containsKey(entryKey)) {
					List<ImportEntryData> entries = source.get(entryKey);
					// An empty import list returns from the whole method, so later entry keys are
					// not processed and the refresh flag is not set.
					if (entries.isEmpty()) {
						return;
					}
					for (ImportEntryData importEntryData : entries) {
						checkData(importEntryData, queryGroupMap);
					}
				}
			}
			pageCache.put(importEntryKey, "true");
		}
		if ("B".equals(type)) {
			for (String entryKey : queryTemplate.keySet()) {
				DynamicObjectCollection entry = getModel().getEntryEntity(entryKey);
				// The existing rows' seq values are captured before the import so that references
				// can be checked against them.
				List<Integer> seqs = entry.stream().map(x -> x.getInt("seq")).collect(
						Collectors.toList());

				if (source.containsKey(entryKey)) {
					List<ImportEntryData> dels = new ArrayList<>();
					List<ImportEntryData> entries = source.get(entryKey);
					if (entries.isEmpty()) {
						return;
					}

					List<Object> errors = entryDataMap.get(entryKey);
					// The first element of the entry data list is cast to the import logger that
					// reports rejected rows.
					ImportLogger importLogger = (ImportLogger) errors.get(0);

					for (ImportEntryData importEntryData : entries) {
						JSONObject data = importEntryData.getData();
						if (data.containsKey("yem_importentryseq")) {
							Integer yem_importentryseq = data.getInteger("yem_importentryseq");
							Integer rowNum = data.getInteger("rowNum");
							// A null reference makes contains false, so the condition is true
							// before the unboxing in == 0 is reached; null, zero and unknown seq
							// values are all rejected.
							if (!seqs.contains(yem_importentryseq) || yem_importentryseq == 0) {
								importLogger.log(rowNum, "【引入关联行序号】有误，为零或不存在。");
								importLogger.fail();
								importLogger.setTotal(importLogger.getTotal() + 1);
								dels.add(importEntryData);
							}
						}
						// checkData still runs on rejected rows, which are removed from the import
						// list only after the loop so the list is not modified while it is
						// iterated.
						checkData(importEntryData, queryGroupMap);
					}
					entries.removeAll(dels);
				}
			}
			pageCache.put(importEntryKey, "true");
		}
	}

	/**
	 * Rewrites commodity columns whose import value is given by yem_secondary into a lookup by
	 * number. The commodity is found in queryGroupMap by secondary name, then by the row's
	 * material name, then by a group number chosen from the column key: yem_contractname 001,
	 * yem_texture 006, yem_materialbrand 005, the spec columns 003. The first commodity in that
	 * group supplies the number; when any level is missing, the literal "-" is written instead.
	 */
	private void checkData(ImportEntryData importEntryData,
						   Map<String, Map<String, Map<String, List<DynamicObject>>>> queryGroupMap) {
		JSONObject data = importEntryData.getData();

		String materialName = "";

		List<String> materialKeys = Arrays.asList("material", "yem_material");
		List<String> kpKeys = Arrays.asList("yem_contractname");
		List<String> czKeys = Arrays.asList("yem_texture");
		List<String> ppKeys = Arrays.asList("yem_materialbrand");
		List<String> ggKeys = Arrays.asList("yem_materialspec", "yem_specification");

		// The first of material and yem_material present in the row that yields a non-empty name
		// sets materialName; if a present object has no name but has a number, the name is looked
		// up among the loaded commodities.
		for (String materialKey : materialKeys) {
			if (!data.containsKey(materialKey)) {
				continue;
			}
			JSONObject material = data.getJSONObject(materialKey);
			materialName = material.getString("name");
			if (!YEM.isNotEmpty(materialName) && YEM.isNotEmpty(material.getString("number"))) {
				materialName = findMaterialName(queryGroupMap, material.getString("number"));
			}
			if (YEM.isNotEmpty(
					materialName)) {
				break;
			}
		}

		ImportEntryEntityMapping mapping = importEntryData.getEntryEntityMapping();
		Map<String, ImportEntryEntityMapping.ColInfo> cols = mapping.getCols();
		for (Map.Entry<String, ImportEntryEntityMapping.ColInfo> col : cols.entrySet()) {
			ImportEntryEntityMapping.ColInfo value = col.getValue();
			IDataEntityProperty property = value.getProperty();
			if (property instanceof BasedataProp) {
				BasedataProp prop = (BasedataProp) property;
				String baseEntityId = prop.getBaseEntityId();
				if (commodityKey.equals(baseEntityId)) {
					String key = col.getKey();
					if (data.containsKey(key)) {
						JSONObject impValue = data.getJSONObject(key);
						String importprop = impValue.getString("importprop");
						if ("yem_secondary".equals(importprop)) {
							String number = "-";
							String name = impValue.getString("yem_secondary");
							if (queryGroupMap.containsKey(name)) {
								Map<String, Map<String, List<DynamicObject>>> map2 = queryGroupMap.get(name);
								if (map2.containsKey(materialName)) {
									Map<String, List<DynamicObject>> map3 = map2.get(materialName);
									// A column that is in none of the key lists keeps an empty
									// group number.
									String groupNum = "";

									if (kpKeys.contains(key)) {
										groupNum = "001";
									} else if (czKeys.contains(key)) {
										groupNum = "006";
									} else if (ppKeys.contains(key)) {
										groupNum = "005";
									} else if (ggKeys.contains(key)) {
										groupNum = "003";
									}
									if (map3.containsKey(groupNum)) {
										List<DynamicObject> list = map3.get(groupNum);
										for (DynamicObject obj : list) {
											number = obj.getString("number");
											break;
										}
									}
								}
							}
							// importprop is switched to number in every case, so the import
							// resolves the commodity by the number set here.
							impValue.put("importprop", "number");
							impValue.put("number", number);
						}
					}
				}
			}
		}
	}

	/**
	 * Linear search over all loaded commodities for one whose yem_material has the given number;
	 * returns that material's name from the first match, or null when none matches.
	 */
	private static String findMaterialName(Map<String, Map<String, Map<String, List<DynamicObject>>>> queryGroupMap,
										   String materialNumber) {
		for (Map<String, Map<String, List<DynamicObject>>> byMaterial : queryGroupMap.values()) {
			for (Map<String, List<DynamicObject>> byGroup : byMaterial.values()) {
				for (List<DynamicObject> list : byGroup.values()) {
					for (DynamicObject obj : list) {
						DynamicObject material = obj.getDynamicObject("yem_material");
						if (material != null && materialNumber.equals(material.getString("number"))) {
							return material.getString("name");
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Loads the commodity records with status C and enable 1 and nests them by yem_secondary, then
	 * material name, then group number, using an empty string for a missing material or group;
	 * e.g. map.get(secondary).get(materialName).get("003") lists the commodities of that group.
	 */
	private static Map<String, Map<String, Map<String, List<DynamicObject>>>> queryGroupMap() {
		QFilter qFilter = new QFilter("status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		String selectfields = DynamicObjectUtil.getSelectfields(commodityKey);
		DynamicObject[] bills = BusinessDataServiceHelper.load(commodityKey, selectfields, qFilter.toArray());

		return Stream.of(bills)
				.collect(Collectors.groupingBy(x -> x.getString("yem_secondary"),
						Collectors.groupingBy(x -> {
							DynamicObject obj = x.getDynamicObject("yem_material");
							return obj == null ? "" : obj.getString("name");
						}, Collectors.groupingBy(x -> {
							DynamicObject obj = x.getDynamicObject("group");
							return obj == null ? "" : obj.getString("number");
						}))));
	}

	/**
	 * Builds the map used by both events: each enabled template whose yem_requirebill number
	 * equals the entity maps its yem_selectentity to the field list taken from the yem_billcolno
	 * array in its yem_colmap JSON. The key "type" holds yem_type, and with several templates the
	 * last one visited wins. A new map is built on every call, so callers may remove "type"
	 * freely.
	 */
	public static Map<String, Object> queryTemplate(String entityNumber) {
		final String KEY_TPL = "yem_tpl_impentryset";

		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and(new QFilter("yem_requirebill.number", "=", entityNumber));

		String selectFields = DynamicObjectUtil.getSelectfields(KEY_TPL, false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, KEY_TPL, "yem_colsmap", false);

		Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache(KEY_TPL,
				qFilter.toArray());

		Map<String, Object> map = new HashMap<>();
		for (DynamicObject template : templates.values()) {
			String yem_selectentity = template.getString("yem_selectentity");
			String yem_colmap = template.getString("yem_colmap");
			String yem_type = template.getString("yem_type");

			if (YEM.isNotEmpty(yem_selectentity)) {
				List<String> list = new ArrayList<>();
				JSONObject colsEntry = JSON.parseObject(yem_colmap);
				if (colsEntry != null) {
					JSONArray colValues = colsEntry.getJSONArray("yem_billcolno");
					for (Object col : colValues) {
						String key = String.valueOf(col);
						String entityKeyWithLang = MultiLangUtils.getEntityKeyWithLang(entityNumber, key);
						// Only columns for which MultiLangUtils.getEntityKeyWithLang returns a
						// string different from the key are kept.
						if (!key.equals(entityKeyWithLang)) {
							list.add(key);
						}
					}
				}
				// A template with a selected entity but no column JSON still maps that entity to
				// an empty list.
				map.put(yem_selectentity, list);
			}
			map.put("type", yem_type);
		}
		return map;
	}

}
