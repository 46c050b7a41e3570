/*
 * Creates and applies bill versions according to an enabled version-change scheme that pairs a
 * source bill with a change bill. newVersion copies a source bill into a new, not yet effective
 * change bill, records header and entry correspondences in a version relation entity, and flags
 * the source as changing. effectChange later writes an effective change bill back onto its source,
 * using those correspondences to update, add or remove source entry rows. The relation entity is
 * picked from the source type's database route key through KEY_TPL_MAP. setBillTypes swaps bill
 * types in both directions, and checkResult turns failed save operations into exceptions.
 */
package com.prilemex.wm.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 版本变更操作类
 */
public class NewVersionHelper {
	public static final String KEY_REL = "yem_tpl_versionsrel";
	public static final String KEY_TPL = "yem_tpl_versionsetting";
	public static final String KEY_LIST = "yem_tpl_versionresume";
	/**
	 * Maps a database route key to the relation entity holding version correspondences: a null key
	 * and "secd" share KEY_REL, "scm" has its own entity, and any other key makes
	 * newVersionRelData throw.
	 */
	public static final Map<String, String> KEY_TPL_MAP = new HashMap<>();
	static {
		KEY_TPL_MAP.put(null, KEY_REL);
		KEY_TPL_MAP.put("secd", KEY_REL);
		KEY_TPL_MAP.put("scm", "yem_tpl_versionsrel_scm");
	}

	/**
	 * Set only by the constructor: when a scheme is found exactly one of isRequired and isChanged
	 * is true, and when none is found both stay false.
	 */
	private boolean isRequired = false;
	private boolean isChanged = false;
	private DynamicObject tplObj;
	private String requireKey;
	private String changeKey;

	public boolean isRequired() {
		return isRequired;
	}

	public boolean isChanged() {
		return isChanged;
	}

	public DynamicObject getTplObj() {
		return tplObj;
	}

	public String getRequireKey() {
		return requireKey;
	}

	public String getChangeKey() {
		return changeKey;
	}

	/**
	 * An entity equal to the scheme's change bill number counts as a change bill; any other match
	 * counts as the source bill, since queryTemplate matches on either number.
	 */
	public NewVersionHelper(String entityNumber) {
		this.tplObj = queryTemplate(entityNumber);
		if (tplObj != null) {
			requireKey = tplObj.getString("yem_requirebill.number");
			changeKey = tplObj.getString("yem_changebill.number");
			if (entityNumber.equals(changeKey))
				isChanged = true;
			else
				isRequired = true;
		}
	}

	/**
	 * 查询版本变更方案
	 * 
	 * @param entityNumber 源单或变更单标识
	 * @return 版本变更方案，未配置时为 null
	 */
	public static DynamicObject queryTemplate(String entityNumber) {
		// Only enabled schemes whose source or change bill number equals entityNumber qualify.
		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and(new QFilter("yem_requirebill.number", "=", entityNumber)
				.or(new QFilter("yem_changebill.number", "=", entityNumber)));
		// Header fields plus the yem_colsmap, yem_checkmap, yem_checkdelrow and yem_billtypes
		// entries are selected; setBillTypes later reads yem_billtypes from the returned scheme.
		String selectFields = DynamicObjectUtil.getSelectfields(NewVersionHelper.KEY_TPL, false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, NewVersionHelper.KEY_TPL, "yem_colsmap",
				false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, NewVersionHelper.KEY_TPL, "yem_checkmap",
				false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, NewVersionHelper.KEY_TPL, "yem_checkdelrow",
				false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, NewVersionHelper.KEY_TPL, "yem_billtypes",
				false);
		return BusinessDataServiceHelper.loadSingleFromCache(NewVersionHelper.KEY_TPL, selectFields, new QFilter[] { qFilter });
	}

	/**
	 * 变更单生效操作
	 * 
	 * @param entityNumber
	 * @param dataEntity
	 */
	public static void effectChange(String entityNumber, DynamicObject dataEntity) {
		effectChange(queryTemplate(entityNumber), dataEntity);
	}

	/**
	 * 变更单生效操作
	 * 
	 * @param tplObj
	 * @param dataEntity
	 */
	public static void effectChange(DynamicObject tplObj, DynamicObject dataEntity) {
		// A missing scheme throws, while a scheme whose change bill is not this entity makes the
		// method return without changes.
		noSettings(tplObj);
		String entityNumber = dataEntity.getDynamicObjectType().getName();
		String yem_requirebill = tplObj.getString("yem_requirebill.number");
		String yem_changebill = tplObj.getString("yem_changebill.number");
		if (!entityNumber.equals(yem_changebill))
			return;
		// 重新加载变更单
		dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), yem_changebill);
		int vno = dataEntity.getInt("yem_version");
		long masterid = dataEntity.getLong("yem_masterid");
		if (masterid > 0L && entityNumber.equals(yem_changebill)) {
			// 加载源单
			DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(Long.valueOf(masterid), yem_requirebill);

			// 第二版生效时，先由源单补建第一版变更单并建立版本关联
			if (vno == 2) {
				DynamicObject newDataEntity = BusinessDataServiceHelper.newDynamicObject(yem_changebill);// 复制新建
				DynamicObjectUtil.copyDynamicObject(oldDataEntity, newDataEntity, 2, false, true, true);
				newDataEntity.set("yem_version", Integer.valueOf(1));
				newDataEntity.set("yem_masterid", Long.valueOf(masterid));
				newDataEntity.set("billno", oldDataEntity.getString("billno").concat("_V1"));
				newDataEntity.set("yem_effective", true);
				// With change=true, source bill types on the snapshot are replaced by their mapped
				// change bill types.
				setBillTypes(newDataEntity, tplObj.getDynamicObjectCollection("yem_billtypes"), true);// 设置单据类型
				// 保存第一版变更单
				OperationResult result = SaveServiceHelper.saveOperate(yem_changebill,
						new DynamicObject[] { newDataEntity }, OperateOption.create());
				checkResult(result, "一版本变更单保存失败。", newDataEntity);

				// 变更单与源单版本变更关联
				matchVersions(oldDataEntity, newDataEntity, tplObj.getPkValue());
			}

			// 变更单内容同步至源单
			String dbRouteKey = oldDataEntity.getDynamicObjectType().getDBRouteKey();
			
			
			// Loads the correspondences for this scheme between this source and this change bill,
			// written by matchVersions when newVersion created the change bill.
			QFilter qFilter = new QFilter("yem_tplid", "=", tplObj.getPkValue());
			qFilter.and(new QFilter("yem_masterid", "=", oldDataEntity.getPkValue()));
			qFilter.and(new QFilter("yem_xmasterid", "=", dataEntity.getPkValue()));
			String selectFields = DynamicObjectUtil.getSelectfields(KEY_TPL_MAP.get(dbRouteKey), false);
			DynamicObject[] rels = BusinessDataServiceHelper.load(KEY_TPL_MAP.get(dbRouteKey), selectFields,
					new QFilter[] { qFilter });

			// Set before the copy so the effector, date and effective flag also reach the source
			// wherever it has fields of the same name.
			dataEntity.set("yem_effector", UserServiceHelper.getCurrentUser("name"));
			dataEntity.set("yem_effectdate", new Date());
			dataEntity.set("yem_effective", true);

			List<DynamicObject> relObjList = new ArrayList<>();
			// The change bill is the "from" side and the source the "to" side; relObjList receives
			// relation rows for source entry rows added during the copy.
			copyChange2SrcByVersionRelData(oldDataEntity, dataEntity, dataEntity, oldDataEntity, rels, relObjList,
					tplObj.getPkValue());
			
			// Attachment synchronisation is queued only when the change bill type has a
			// yem_attachmentcon field.
			if(dataEntity.getDataEntityType().getProperties().containsKey("yem_attachmentcon")) {
				fileSynchronization(dataEntity,oldDataEntity);
			}
			
			// Relation rows for newly added source rows are saved before the source itself, using
			// ids generated during the copy.
			if (relObjList.size() > 0) {
				SaveServiceHelper.save(relObjList.toArray(new DynamicObject[0]));
			}
			// With change=false, the change bill types just copied onto the source are mapped back
			// to source bill types.
			setBillTypes(oldDataEntity, tplObj.getDynamicObjectCollection("yem_billtypes"), false);// 设置单据类型

			// The same option, carrying ishasright set to "true", is passed to both saves below.
			OperateOption create = OperateOption.create();
			create.setVariableValue("ishasright", "true");

			// 变更单保存
			OperationResult result = SaveServiceHelper.saveOperate(yem_changebill, new DynamicObject[] { dataEntity },
					create);
			checkResult(result, "变更单生效保存失败。", dataEntity);
			// 源单保存
			OperationResult result2 = SaveServiceHelper.saveOperate(yem_requirebill,
					new DynamicObject[] { oldDataEntity }, create);
			checkResult(result2, "源单生效保存失败。", oldDataEntity);
		}
	}

	/**
	 * 变更单删除时取消源单的变更中标记
	 * 
	 * @param tplObj
	 * @param dataEntity
	 */
	public static void deleteChange(DynamicObject tplObj,DynamicObject dataEntity) {
		String entityNumber = dataEntity.getDynamicObjectType().getName();
		String yem_requirebill = tplObj.getString("yem_requirebill.number");
		String yem_changebill = tplObj.getString("yem_changebill.number");
		long masterid = dataEntity.getLong("yem_masterid");
		// Only a change bill linked to a source (positive yem_masterid) resets the source's
		// changing flag.
		if (masterid > 0L && entityNumber.equals(yem_changebill)) {
			// 加载源单
			DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(Long.valueOf(masterid), yem_requirebill);
			oldDataEntity.set("yem_changing", Boolean.valueOf(false));
			SaveServiceHelper.update(oldDataEntity);
		}
	}
	
	
	/**
	 * 发送附件同步消息
	 */
	public static void fileSynchronization(DynamicObject formObj, DynamicObject toObj){
        // Nothing is published when either bill is missing.
        if (formObj == null || toObj == null)
            return;
        // Both bills are sent as one map under the keys "from" and "to" on the
        // yem_filesynchronization queue; the finally block closes the publisher even when
        // publishing throws.
        MessagePublisher mp = MQFactory.get().createSimplePublisher("scmc", "yem_filesynchronization");
        try {
            Map<String, DynamicObject> map = new HashMap<>();
            map.put("from",formObj);
            map.put("to",toObj);
            mp.publishInDbTranscation("scm",map);
        } finally {
            mp.close();
        }
    }


	/**
	 * Guards every operation that needs a scheme, turning a missing one into a business exception.
	 */
	private static void noSettings(DynamicObject tplObj) {
		if (tplObj == null)
			throw new KDBizException("未设置版本变更方案。");
	}

	/**
	 * 创建变版单
	 * 
	 * @param entityNumber
	 * @param fromPkId
	 * @return
	 */
	public static DynamicObject newVersion(String entityNumber, Object fromPkId) {
		return newVersion(queryTemplate(entityNumber), fromPkId);
	}

	/**
	 * 创建变版单
	 * 
	 * @param tplObj
	 * @param fromPkId
	 * @return
	 */
	public static DynamicObject newVersion(DynamicObject tplObj, Object fromPkId) {
		// Requires a scheme; the source is loaded by fromPkId and copied into a new change bill of
		// the scheme's change type.
		noSettings(tplObj);
		String fromKey = tplObj.getString("yem_requirebill.number");
		String toKey = tplObj.getString("yem_changebill.number");
		DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(fromPkId, fromKey);
		DynamicObject newDataEntity = BusinessDataServiceHelper.newDynamicObject(toKey);
		DynamicObjectUtil.copyDynamicObject(oldDataEntity, newDataEntity, 2, false, true, true);
		// The copy starts as a fresh draft in status "A", linked to its source through
		// yem_masterid.
		newDataEntity.set("billstatus", "A");
		newDataEntity.set("yem_masterid", fromPkId);
		// The new version is the source version plus one; a source at version 1 with billno "X"
		// gives version 2 and billno "X_V2".
		int vno = oldDataEntity.getInt("yem_version") + 1;
		newDataEntity.set("yem_version", Integer.valueOf(vno));
		newDataEntity.set("yem_effective", Boolean.valueOf(false));
		newDataEntity.set("billno", oldDataEntity.getString("billno").concat("_V").concat(String.valueOf(vno)));
		newDataEntity.set("yem_changeman", UserServiceHelper.getCurrentUser("name"));
		newDataEntity.set("yem_changedate", new Date());
		// Effector fields inherited from the source are cleared because this version has not taken
		// effect yet.
		newDataEntity.set("yem_effector", null);
		newDataEntity.set("yem_effectdate", null);
		setBillTypes(newDataEntity, tplObj.getDynamicObjectCollection("yem_billtypes"), true);

		OperationResult result = SaveServiceHelper.saveOperate(toKey, new DynamicObject[] { newDataEntity },
				OperateOption.create());
		// Saved before matchVersions because the relation rows need the new bill's and its entry
		// rows' primary keys, and entries without a key are skipped there.
		checkResult(result, "变更单保存失败。", newDataEntity);

		matchVersions(oldDataEntity, newDataEntity, tplObj.getPkValue());

		// 标记源单正在变更
		oldDataEntity.set("yem_changing", true);
		SaveServiceHelper.update(oldDataEntity);

		return newDataEntity;
	}

	/**
	 * Replaces every bill type field on the object and, recursively, on each entry row, using the
	 * scheme's mapping rows; change=true maps yem_srcbilltype to yem_changebilltype, false maps
	 * the reverse. For example, a mapping row from type A to type B turns A into B, and a type
	 * with no matching row is set to null.
	 */
	public static void setBillTypes(DynamicObject newDataEntity, DynamicObjectCollection yem_billtypes, boolean change) {
		String fromBilltype = change ? "yem_srcbilltype" : "yem_changebilltype";
		String toBilltype = change ? "yem_changebilltype" : "yem_srcbilltype";
		DataEntityPropertyCollection properties = newDataEntity.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : properties) {
			String name = property.getName();
			if (property instanceof EntryProp) {
				DynamicObjectCollection dyObjCollection = (DynamicObjectCollection) newDataEntity
						.getDynamicObjectCollection(name);
				for (DynamicObject row : dyObjCollection) {
					setBillTypes(row, yem_billtypes, change);
				}
			} else if (property instanceof BillTypeProp) {
				DynamicObject newBillType = null;
				// An empty bill type becomes "", which matches no mapping row, so the field ends
				// up null.
				String billTypeId = ((newDataEntity.getDynamicObject(name) == null) ? ""
						: newDataEntity.getDynamicObject(name).getPkValue().toString());
				// Every row is scanned without breaking, so when several rows match, the last one
				// decides the result.
				for (DynamicObject row : yem_billtypes) {
					DynamicObject yem_srcbilltype = row.getDynamicObject(fromBilltype);
					if (yem_srcbilltype != null && yem_srcbilltype.getString("id").equals(billTypeId)) {
						newBillType = row.getDynamicObject(toBilltype);
					}
				}
				newDataEntity.set(name, newBillType);
			}
		}
	}

	/**
	 * 变版单版本关系关联
	 * 
	 * @param from    源单
	 * @param to      变版单
	 * @param tplPkId
	 */
	private static void matchVersions(DynamicObject from, DynamicObject to, Object tplPkId) {
		// 要素定位
		List<DynamicObject> relObjList = new ArrayList<>();
		// 变版单
		DynamicObjectType toType = to.getDynamicObjectType();
		DataEntityPropertyCollection toProperties = toType.getProperties();
		// 源单
		DynamicObjectType fromType = from.getDynamicObjectType();
		DataEntityPropertyCollection fromProperties = fromType.getProperties();

		// The header relation uses the source entity name as its key and the two bill primary keys
		// as its pair.
		DynamicObject relObj = newVersionRelData(from, to, tplPkId, fromType.getName(), from.getPkValue(),
				to.getPkValue());
		relObjList.add(relObj);
		// Entry rows are paired by equal seq; for source rows with seq 1 and 2 (keys 11, 12) and
		// change rows with seq 1 and 2 (keys 21, 22), the pairs stored are 11→21 and 12→22.
		// Entries the source type lacks, and rows without a key, are skipped.
		for (IDataEntityProperty toProperty : toProperties) {
			if (toProperty instanceof EntryProp) {
				String name = toProperty.getName();
				if (!fromProperties.containsKey(name))
					continue;

				DynamicObjectCollection toDynamicObjectCollection = to.getDynamicObjectCollection(name);
				DynamicObjectCollection fromDynamicObjectCollection = from.getDynamicObjectCollection(name);
				for (DynamicObject fromObj : fromDynamicObjectCollection) {
					if (fromObj.getPkValue() == null)
						continue;
					Object fromEntryPk = fromObj.getPkValue();
					String fromEntrySeq = fromObj.getString("seq");
					for (DynamicObject toObj : toDynamicObjectCollection) {
						if (toObj.getPkValue() == null)
							continue;
						Object toEntryPk = toObj.getPkValue();
						String toEntrySeq = toObj.getString("seq");
						if (fromEntrySeq.equals(toEntrySeq)) {
							DynamicObject relEntryObj = newVersionRelData(from, to, tplPkId,
									fromDynamicObjectCollection.getDynamicObjectType().getName(), fromEntryPk,
									toEntryPk);
							relObjList.add(relEntryObj);
							// Only the first change row with the same seq is paired with each
							// source row.
							break;
						}
					}
				}
			}
		}
		// All header and entry relations are saved together in one call.
		SaveServiceHelper.save(relObjList.toArray(new DynamicObject[0]));
	}

	private static DynamicObject newVersionRelData(DynamicObject from, DynamicObject to, Object tplPkId,
			String entitykey, Object fromEntryPk, Object toEntryPk) {
		DynamicObject relObj = null;
		// The relation entity is chosen from the source type's route key; an unmapped key throws
		// instead of returning a relation.
		String dbRouteKey = from.getDynamicObjectType().getDBRouteKey();
		if (KEY_TPL_MAP.containsKey(dbRouteKey)) {
			relObj = BusinessDataServiceHelper.newDynamicObject(KEY_TPL_MAP.get(dbRouteKey));
			relObj.set("yem_tplid", tplPkId);
			// yem_masterid and yem_xmasterid hold the top-level source and change bills;
			// yem_entitykey with yem_pkid and yem_xpkid identify the row pair on the source side
			// and the change side.
			relObj.set("yem_masterid", from.getPkValue());
			relObj.set("yem_xmasterid", to.getPkValue());
			relObj.set("yem_vno", to.get("yem_version"));
			relObj.set("yem_entitykey", entitykey);
			relObj.set("yem_pkid", fromEntryPk);
			relObj.set("yem_xpkid", toEntryPk);
			return relObj;
		} else {
			throw new KDBizException("当前模块分库未配置版本关联追踪表，请联系管理员。");
		}
	}

	/**
	 * Recursively copies the change side ("from") into the source side ("to"); srcEntity and
	 * changeEntity stay the top-level bills so relation rows created at any depth point at them.
	 * Only properties present on both types are visited.
	 */
	private static void copyChange2SrcByVersionRelData(DynamicObject srcEntity, DynamicObject changeEntity,
			DynamicObject from, DynamicObject to, DynamicObject[] rels, List<DynamicObject> relObjList, Object tplPkId) {
		// 目标单
		DynamicObjectType toType = to.getDynamicObjectType();
		DataEntityPropertyCollection toProperties = toType.getProperties();
		// 来源单
		DynamicObjectType fromType = from.getDynamicObjectType();
		DataEntityPropertyCollection fromProperties = fromType.getProperties();

		for (IDataEntityProperty toProperty : toProperties) {
			String name = toProperty.getName();
			if (!fromProperties.containsKey(name))
				continue;

			if (toProperty instanceof EntryProp) {
				List<String> fromEntryPks = new ArrayList<>();
				List<String> toEntryPks = new ArrayList<>();
				DynamicObjectCollection toDynamicObjectCollection = to.getDynamicObjectCollection(name);
				DynamicObjectCollection fromDynamicObjectCollection = from.getDynamicObjectCollection(name);
				for (DynamicObject fromObj : fromDynamicObjectCollection) {
					// Keys are compared as strings, with "" standing for a row that has no key.
					String fromEntryPk = (fromObj.getPkValue() == null) ? "" : fromObj.getPkValue().toString();

					DynamicObject dynamicObject = null;
					boolean isadd = false;
					if (fromEntryPk.length() > 0) {
						fromEntryPks.add(fromEntryPk);
						// A source row is reused only when a relation with this entry name links
						// it (yem_pkid) to this change row (yem_xpkid); the labelled break stops
						// at the first such row.
						out: for (DynamicObject toObj : toDynamicObjectCollection) {
							String toEntryPk = (toObj.getPkValue() == null) ? "" : toObj.getPkValue().toString();
							if (toEntryPk.length() > 0) {
								for (DynamicObject rel : rels) {
									String yem_entitykey = rel.getString("yem_entitykey");
									String yem_pkid = rel.getString("yem_pkid");
									String yem_xpkid = rel.getString("yem_xpkid");
									if (name.equals(yem_entitykey) && toEntryPk.equals(yem_pkid)
											&& fromEntryPk.equals(yem_xpkid)) {
										dynamicObject = toObj;
										break out;
									}
								}
							}
						}
					}
					DynamicObjectType toObjType = toDynamicObjectCollection.getDynamicObjectType();
					// A change row with no related source row, or with no key, becomes a new
					// source row.
					if (dynamicObject == null) {
						dynamicObject = new DynamicObject(toObjType);
						isadd = true;
					}
					// The recursive call copies the row's own fields, nested entries and
					// multi-value fields before the row is added.
					copyChange2SrcByVersionRelData(srcEntity, changeEntity, fromObj, dynamicObject, rels, relObjList,
							tplPkId);
					if (isadd) {
						// The new row's id is generated now so its relation, stored with yem_pkid
						// as the new source id and yem_xpkid as the change row key, can be saved
						// before the source itself.
						long genLongId = ORM.create().genLongId(toObjType);
						toEntryPks.add(String.valueOf(genLongId));
						dynamicObject.set("id", genLongId);
						toDynamicObjectCollection.add(dynamicObject);

						DynamicObject relObj = newVersionRelData(srcEntity, changeEntity, tplPkId, toObjType.getName(),
								genLongId, fromObj.getPkValue());
						relObjList.add(relObj);
					}
				}
				// 将目标单分录copy源单后，目标单中有，源单中无的行（新增及修改后）移除
				for (DynamicObject rel : rels) {
					String yem_entitykey = rel.getString("yem_entitykey");
					String yem_pkid = rel.getString("yem_pkid");
					String yem_xpkid = rel.getString("yem_xpkid");
					if (name.equals(yem_entitykey) && fromEntryPks.contains(yem_xpkid)) {
						toEntryPks.add(yem_pkid);
					}
				}
				// The index is stepped back after each removal so the row that shifts into its
				// place is still checked; rows without a key count as "0" and stay.
				for (int i = 0; i < toDynamicObjectCollection.size(); i++) {
					DynamicObject toObj = (DynamicObject) toDynamicObjectCollection.get(i);
					String toEntryPk = (toObj.getPkValue() == null) ? "0" : toObj.getPkValue().toString();
					if (!"0".equals(toEntryPk) && !toEntryPks.contains(toEntryPk)) {
						toDynamicObjectCollection.remove(i--);
						continue;
					}
				}
			} else if (toProperty instanceof MulBasedataProp) {
				// Multi-basedata values are rebuilt entirely from the change side, and the primary
				// key is reset so each item is stored as a new row.
				MulBasedataProp mulBasedataProp = (MulBasedataProp) toProperty;
				IDataEntityType itemType = mulBasedataProp.getItemType();
				ISimpleProperty primaryKey = itemType.getPrimaryKey();
				DynamicObjectCollection toColls = (DynamicObjectCollection) to.get(name);
				toColls.clear();
				DynamicObjectType toDynamicObjectType = toColls.getDynamicObjectType();
				
				DynamicObjectCollection fromColls = (DynamicObjectCollection) from.get(name);
				for (DynamicObject coll : fromColls) {
					DynamicObject mulBaseData = new DynamicObject(toDynamicObjectType);
					copyChange2SrcByVersionRelData(srcEntity, changeEntity, coll, mulBaseData, rels, relObjList,
							tplPkId);
					primaryKey.resetValue(mulBaseData);
					toColls.add(mulBaseData);
				}
			} else if (toProperty instanceof DynamicLocaleProperty) {
				// Multi-language values are rebuilt the same way as multi-basedata values,
				// replacing all existing locale rows.
				DynamicLocaleProperty localeProperty = (DynamicLocaleProperty) toProperty;
				IDataEntityType itemType = localeProperty.getItemType();
				ISimpleProperty primaryKey = itemType.getPrimaryKey();
				DynamicObjectCollection toColls = (DynamicObjectCollection) to.get(name);
				toColls.clear();
				DynamicObjectType toDynamicObjectType = toColls.getDynamicObjectType();
				
				DynamicObjectCollection fromColls = (DynamicObjectCollection) from.get(name);
				for (DynamicObject coll : fromColls) {
					DynamicObject mulBaseData = new DynamicObject(toDynamicObjectType);
					copyChange2SrcByVersionRelData(srcEntity, changeEntity, coll, mulBaseData, rels, relObjList,
							tplPkId);
					primaryKey.resetValue(mulBaseData);
					toColls.add(mulBaseData);
				}
			} else {
				// Null values on the change side leave the source value unchanged, and id, billno
				// and yem_nosign are never overwritten.
				if (from.get(name) == null)
					continue;
				if ("id".equals(name))
					continue;
				if ("billno".equals(name))
					continue;
				if ("yem_nosign".equals(name))
					continue;
				to.set(name, from.get(name));
			}
		}
	}

	/**
	 * 校验操作结果，失败时抛出异常；单据被占用时改为直接保存
	 * 
	 * @throws KDBizException
	 */
	public static void checkResult(OperationResult result, String errMsgTitle, DynamicObject dataEntity) {
		// The error text combines the title, the overall message and each error or validation
		// message, one per line.
		if (!result.isSuccess()) {
			StringBuffer buffer = new StringBuffer(errMsgTitle);
			buffer.append("\r\n").append("Message:").append(result.getMessage()).append("\r\n").append("Details:");
			List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
			for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
				buffer.append("\r\n");
				String message = iOperateInfo.getMessage();
				// When a message says the record is being edited on the PC client or is open in
				// another tab, the entity is saved directly and no exception is raised; messages
				// after that one are not examined.
				if (message.contains("正在PC端编辑该记录") || message.contains("当前单据已在其他页签中打开")) {
					SaveServiceHelper.save(new DynamicObject[] { dataEntity });
					return;
				}
				buffer.append(message);
			}
			throw new KDBizException(buffer.toString());
		}
	}
}
