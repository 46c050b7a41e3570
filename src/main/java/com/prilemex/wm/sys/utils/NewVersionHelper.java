/*
 * Manages versioned change bills. A template, found by either its requiring-bill or change-bill
 * entity number, pairs a source bill with a change bill. newVersion copies a saved source into a
 * new change bill with the next version number. It stores row links between the two in a relation
 * table chosen by the source's database route key, and marks the source as changing. effectChange
 * later writes the change bill back into the source through those links, adding and removing entry
 * rows, and saves both. deleteChange clears the changing flag. Bill type fields are mapped across
 * in either direction by the template's bill type entry.
 */
package com.prilemex.wm.sys.utils;

import com.prilemex.wm.utils.DynamicObjectUtil;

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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Title:NewVersionHelper
 * Description:单据版本变更辅助类
 */
public class NewVersionHelper {
	public static final String KEY_REL = "yem_tpl_versionsrel";
	/**
	 * Entity holding the version change templates that queryTemplate loads.
	 */
	public static final String KEY_TPL = "yem_tpl_versionsetting";
	public static final String KEY_LIST = "yem_tpl_versionresume";
	//key:模块分库标识,value:版本关联追踪表
	public static final Map<String,String> KEY_TPL_MAP = new HashMap<String,String>();
	static {
		// A HashMap accepts a null key, so a source whose route key is null still resolves to the
		// default relation table.
		KEY_TPL_MAP.put(null, "yem_tpl_versionsrel");
		KEY_TPL_MAP.put("secd", "yem_tpl_versionsrel");
		KEY_TPL_MAP.put("scm", "yem_tpl_versionsrel_scm");
	}
	/**
	 * Set only by the constructor: when a template is found, exactly one of these two flags
	 * becomes true; when none is found, both stay false.
	 */
	private boolean isRequired = false;
	private boolean isChanged = false;
	private DynamicObject tplObj;
	private String requireKey;
	private  String changeKey;
	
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
	 * Loads the template for the entity and records which side of it the entity is on; tplObj
	 * stays null when no enabled template matches.
	 */
	public NewVersionHelper(String entityNumber){
		tplObj = NewVersionHelper.queryTemplate(entityNumber);
		if(tplObj != null) {
			requireKey = tplObj.getString("yem_requirebill.number");
			changeKey = tplObj.getString("yem_changebill.number");
			// The query matched either number, so any entity that is not the change bill is
			// treated as the requiring side.
			if(entityNumber.equals(changeKey)) {
				isChanged = true;
			}else {
				isRequired = true;
			}
		}
	}
	
	
	/**
	 * Returns the enabled template whose requiring bill or change bill number equals entityNumber.
	 * The selection includes the header fields plus the field map, check map, row deletion check
	 * and bill type entries. Callers guard against a null result, either directly or through
	 * noSettings.
	 */
	public static DynamicObject queryTemplate(String entityNumber){			
		QFilter qFilter = new QFilter("enable","=","1");
		qFilter.and(new QFilter("yem_requirebill.number","=",entityNumber)
				.or(new QFilter("yem_changebill.number","=",entityNumber)));
		String selectFields = DynamicObjectUtil.getSelectfields(NewVersionHelper.KEY_TPL, false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, NewVersionHelper.KEY_TPL, "yem_colsmap", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, NewVersionHelper.KEY_TPL, "yem_checkmap", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, NewVersionHelper.KEY_TPL, "yem_checkdelrow", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, NewVersionHelper.KEY_TPL, "yem_billtypes", false);

		return BusinessDataServiceHelper.loadSingleFromCache(NewVersionHelper.KEY_TPL,selectFields,new QFilter[] {qFilter});
	}
	
	/** 
	* @Description:新单据版本变更时的数据复制
	* @param entityNumber
	* @param fromPkId
	* @return
	*/
	public static DynamicObject newVersion(String entityNumber ,Object fromPkId) {
		return newVersion(NewVersionHelper.queryTemplate(entityNumber), fromPkId) ;
	}
	
	/** 
	* @Description:新单据版本变更时的数据复制
	* @param tplObj
	* @param fromPkId
	* @return
	*/
	public static DynamicObject newVersion(DynamicObject tplObj,Object fromPkId) {
		noSettings(tplObj);
		String fromKey = tplObj.getString("yem_requirebill.number");
		String toKey = tplObj.getString("yem_changebill.number");
		DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(fromPkId,fromKey);
		DynamicObject newDataEntity = BusinessDataServiceHelper.newDynamicObject(toKey);
		DynamicObjectUtil.copyDynamicObject(oldDataEntity, newDataEntity, 2, false, true, true);
		
		// The new change bill starts with billstatus A. It points back to the source through
		// yem_masterid and is not yet effective.
		newDataEntity.set("billstatus", "A");
		newDataEntity.set("yem_masterid", fromPkId);
		// Example: a source at version 1 yields version 2. With billno SO001, the change bill gets
		// billno SO001_V2.
		int vno = oldDataEntity.getInt("yem_version") + 1;
		newDataEntity.set("yem_version",vno);
		newDataEntity.set("yem_effective",false);
		
		newDataEntity.set("billno", oldDataEntity.getString("billno").concat("_V").concat(String.valueOf(vno)));
		// The change audit fields are stamped, and any effector data carried over by the copy is
		// cleared.
		newDataEntity.set("yem_changeman",UserServiceHelper.getCurrentUser("name"));
		newDataEntity.set("yem_changedate", new Date());
		newDataEntity.set("yem_effector", null);
		newDataEntity.set("yem_effectdate", null);
		
		// With change=true, each bill type field on the copy is moved from its source type to the
		// mapped change type.
		setBillTypes(newDataEntity, tplObj.getDynamicObjectCollection("yem_billtypes"),true);
		// The save comes before matchVersions, which records the primary keys of the change bill
		// and its entry rows. checkResult throws on failure, so neither the links nor the changing
		// flag are written for a failed save.
		OperationResult result = SaveServiceHelper.saveOperate(toKey, new DynamicObject[] {newDataEntity},OperateOption.create());
		checkResult(result,"变更单保存失败。",newDataEntity);
		matchVersions(oldDataEntity,newDataEntity,tplObj.getPkValue());
		// Marks the source as having an open change; deleteChange and effectChange rely on
		// yem_masterid to reach it again.
		oldDataEntity.set("yem_changing", true);
		SaveServiceHelper.update(oldDataEntity);
		
		return newDataEntity;
	}
	
	/** 
	* @Description:删除变更单时重置源单的变更中标识
	* @param tplObj
	* @param dataEntity
	*/
	public static void deleteChange(DynamicObject tplObj,DynamicObject dataEntity) {

		// Acts only when the deleted bill is this template's change bill and carries a positive
		// master id. In every other case the source is left untouched.
		String entityNumber = dataEntity.getDynamicObjectType().getName();
		String yem_requirebill = tplObj.getString("yem_requirebill.number");
		String yem_changebill = tplObj.getString("yem_changebill.number");
		
		long masterid = dataEntity.getLong("yem_masterid");

		if(masterid > 0 && entityNumber.equals(yem_changebill)) {
			DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(masterid,yem_requirebill);
			oldDataEntity.set("yem_changing", false);
			SaveServiceHelper.update(oldDataEntity);
		}
	}
	
	/** 
	* @Description:新版本单据生效处理
	* @param entityNumber
	* @param dataEntity
	*/
	public static void effectChange(String entityNumber,DynamicObject dataEntity) {
		effectChange(NewVersionHelper.queryTemplate(entityNumber), dataEntity);
	}
	
	/** 
	* @Description:新版本单据生效处理
	* @param tplObj
	* @param dataEntity
	*/
	public static void effectChange(DynamicObject tplObj,DynamicObject dataEntity) {
		// Throws when there is no template. It then returns quietly unless dataEntity is the
		// change bill.
		noSettings(tplObj);
		String entityNumber = dataEntity.getDynamicObjectType().getName();
		String yem_requirebill = tplObj.getString("yem_requirebill.number");
		String yem_changebill = tplObj.getString("yem_changebill.number");
		if (!entityNumber.equals(yem_changebill))
			return;
		// Reloads the change bill by its primary key, so the write-back works on its stored state
		// rather than the caller's instance.
		dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),yem_changebill);
		int vno = dataEntity.getInt("yem_version");
		long masterid = dataEntity.getLong("yem_masterid");
		
		if(masterid > 0 && entityNumber.equals(yem_changebill)) {
			DynamicObject oldDataEntity = BusinessDataServiceHelper.loadSingle(masterid,yem_requirebill);
			// Version 2 is the first change of a version-1 source. Before the source is
			// overwritten, its current state is kept as an effective version-1 change bill with
			// its own relation rows.
			if(vno == 2) {//生效操作（备份生成一个版本号为1的原始版）
				DynamicObject newDataEntity = BusinessDataServiceHelper.newDynamicObject(yem_changebill);
				DynamicObjectUtil.copyDynamicObject(oldDataEntity, newDataEntity,2, false, true, true);
				newDataEntity.set("yem_version",1);
				newDataEntity.set("yem_masterid", masterid);
				newDataEntity.set("billno", oldDataEntity.getString("billno").concat("_V").concat("1"));
				newDataEntity.set("yem_effective", true);
				
				setBillTypes(newDataEntity, tplObj.getDynamicObjectCollection("yem_billtypes"),true);
				OperationResult result1 = SaveServiceHelper.saveOperate(yem_changebill, new DynamicObject[] {newDataEntity},OperateOption.create());
				checkResult(result1,"一版本变更单保存失败。",newDataEntity);
				
				matchVersions(oldDataEntity,newDataEntity,tplObj.getPkValue());
			}
			
			// The same route key lookup newVersionRelData uses to choose the relation table.
			String dbRouteKey = oldDataEntity.getDynamicObjectType().getDBRouteKey();

			//获取关联信息
			QFilter qFilter = new QFilter("yem_tplid","=",tplObj.getPkValue());
			// Only the links of this template between this source and this particular change bill
			// are used for the write-back.
			qFilter.and(new QFilter("yem_masterid","=",oldDataEntity.getPkValue()));
			qFilter.and(new QFilter("yem_xmasterid","=",dataEntity.getPkValue()));
			String selectFields = DynamicObjectUtil.getSelectfields(KEY_TPL_MAP.get(dbRouteKey), false);
			DynamicObject[] rels = BusinessDataServiceHelper.load(KEY_TPL_MAP.get(dbRouteKey),selectFields,new QFilter[] {qFilter});
			
			dataEntity.set("yem_effector", UserServiceHelper.getCurrentUser("name"));
			dataEntity.set("yem_effectdate", new Date());
			dataEntity.set("yem_effective", true);
			List<DynamicObject> relObjList = new ArrayList<DynamicObject>();
			// Here from is the change bill and to is the source. The recursion may add rows to
			// relObjList for entry rows it creates in the source.
			copyChange2SrcByVersionRelData(oldDataEntity,dataEntity, dataEntity, oldDataEntity, rels, relObjList,tplObj.getPkValue());
			
			if(dataEntity.getDataEntityType().getProperties().containsKey("yem_attachmentcon")) {
				NewVersionHelper.fileSynchronization(dataEntity,oldDataEntity);
			}
			
			// Saves the links for newly created source rows before the bills themselves are saved.
			if(relObjList.size() > 0) {
				SaveServiceHelper.save(relObjList.toArray(new DynamicObject[0]));
			}
			
			// With change=false, the source's bill type fields are mapped back from change types
			// to source types.
			setBillTypes(oldDataEntity, tplObj.getDynamicObjectCollection("yem_billtypes"),false);
			
			//变更单的保存
			OperationResult result2 = SaveServiceHelper.saveOperate(yem_changebill, new DynamicObject[]{dataEntity},OperateOption.create());
			// The change bill is saved before the source. A failure here throws, so the source is
			// not saved.
			checkResult(result2,"变更单生效保存失败。",dataEntity);

			OperationResult result3 = SaveServiceHelper.saveOperate(yem_requirebill, new DynamicObject[]{oldDataEntity},OperateOption.create());
			checkResult(result3,"源单生效保存失败。",oldDataEntity);
		}
	}
	
	/** 
	* @Description:文件同步
	* @param formObj
	* @param toObj
	*/
	public static void fileSynchronization(DynamicObject formObj,DynamicObject toObj) {
		
	}
	
	/**
	 * Guards every entry point that dereferences the template.
	 */
	private static void noSettings(DynamicObject tplObj) {
		if(tplObj == null) {
			throw new KDBizException("未设置版本变更方案。");
		}
	}
	
	/**
	 * Builds an error text from the result's message and every error or validation message, then
	 * throws it. If one of those messages says the record is being edited on PC or is open in
	 * another tab, it instead saves dataEntity directly and returns without throwing. Any messages
	 * gathered before that one are dropped.
	 */
	public static void checkResult(OperationResult result,String errMsgTitle,DynamicObject dataEntity) {
		if(!result.isSuccess()) {
			StringBuffer buffer = new StringBuffer(errMsgTitle);
			buffer.append("\r\n").append("Message:").append(result.getMessage()).append("\r\n").append("Details:");
			List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
			for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
				buffer.append("\r\n");
				String message = iOperateInfo.getMessage();
				if(message.contains("正在PC端编辑该记录") || 
						message.contains("当前单据已在其他页签中打开")) {
					SaveServiceHelper.save(new DynamicObject[] {dataEntity});
					return;
				}
				
				buffer.append(message);
			}
			throw new KDBizException(buffer.toString());
		}
	}
	
	
	/**
	 * Walks the object and recurses into every entry row. Each bill type field is replaced by the
	 * mapped type from yem_billtypes, read from the from-column to the to-column selected by
	 * change.
	 */
	public static void setBillTypes(DynamicObject newDataEntity,DynamicObjectCollection yem_billtypes ,boolean change) {
		String fromBilltype = change ? "yem_srcbilltype" : "yem_changebilltype";
		String toBilltype = change ? "yem_changebilltype" : "yem_srcbilltype";
		DataEntityPropertyCollection properties = newDataEntity.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property : properties) {
			String name = property.getName();
			if(property instanceof EntryProp) {
				DynamicObjectCollection dyObjCollection = newDataEntity.getDynamicObjectCollection(name);
				for (DynamicObject row : dyObjCollection) {
					setBillTypes(row, yem_billtypes, change);
				}
			}else if(property instanceof BillTypeProp) {
				DynamicObject newBillType = null;
				// An empty field gives an empty id that matches no row, so it stays null after the
				// set below.
				String billTypeId = newDataEntity.getDynamicObject(name) == null ? "" : newDataEntity.getDynamicObject(name).getPkValue().toString();
				for (DynamicObject row : yem_billtypes) {
					DynamicObject yem_srcbilltype = row.getDynamicObject(fromBilltype);
					// There is no break, so if several rows map the same type, the last one wins.
					// If nothing matches, the field is set to null.
					if(yem_srcbilltype != null && yem_srcbilltype.getString("id").equals(billTypeId)) {
						newBillType = row.getDynamicObject(toBilltype);
					}
				}
				newDataEntity.set(name, newBillType);
			}
		}
	}

	
	/** 
	* @Description:版本关联数据
	* @param from
	* @param to
	*/
	private static void matchVersions(DynamicObject from,DynamicObject to,Object tplPkId) {
		// Writes one header link plus one link per matched entry row pair, all in a single save.
		// Entry rows pair up by equal seq within entries present on both sides, and rows without a
		// primary key are skipped.
		List<DynamicObject> relObjList = new ArrayList<DynamicObject>();
		DynamicObjectType toType = to.getDynamicObjectType();
		DataEntityPropertyCollection toProperties = toType.getProperties();
		DynamicObjectType fromType = from.getDynamicObjectType();
		DataEntityPropertyCollection fromProperties = fromType.getProperties();
		
		DynamicObject relObj = newVersionRelData(from, to, tplPkId, fromType.getName(), from.getPkValue(), to.getPkValue());
		relObjList.add(relObj);
		
		for (IDataEntityProperty toProperty : toProperties) {
			if(toProperty instanceof EntryProp) {
				String name = toProperty.getName();
				if(!fromProperties.containsKey(name)) {
					continue;
				}
				DynamicObjectCollection toDynamicObjectCollection = to.getDynamicObjectCollection(name);
				DynamicObjectCollection fromDynamicObjectCollection = from.getDynamicObjectCollection(name);
				for (DynamicObject fromObj : fromDynamicObjectCollection) {
					if(fromObj.getPkValue() == null) {
						continue;
					}
					Object fromEntryPk = fromObj.getPkValue();
					String fromEntrySeq = fromObj.getString("seq");
					for (DynamicObject toObj : toDynamicObjectCollection) {
						if(toObj.getPkValue() == null) {
							continue;
						}
						Object toEntryPk = toObj.getPkValue();
						String toEntrySeq = toObj.getString("seq");
						// Example: source row seq 3 links to the change row with seq 3. The break
						// keeps each source row to its first match.
						if(fromEntrySeq.equals(toEntrySeq)) {
							
							DynamicObject relEntryObj = newVersionRelData(from, to, tplPkId, fromDynamicObjectCollection.getDynamicObjectType().getName(), fromEntryPk, toEntryPk);
							relObjList.add(relEntryObj);
							break;
						}
					}
				}
			}
		}
		SaveServiceHelper.save(relObjList.toArray(new DynamicObject[0]));
	}
	
	/** 
	* @Description:版本关联数据
	* @param from
	* @param to
	* @param entitykey 实体标识
	* @param fromEntryPk 源数据的主键
	* @param toEntryPk 变更数据的主键
	*/
	private static DynamicObject newVersionRelData(DynamicObject from,DynamicObject to,Object tplPkId,String entitykey,Object fromEntryPk ,Object toEntryPk) {
		// Builds one unsaved relation row. yem_pkid holds the source-side key and yem_xpkid the
		// change-side key. The table is chosen by the route key of from, which is the source bill
		// in every call.
		DynamicObject relObj = null;
		String dbRouteKey = from.getDynamicObjectType().getDBRouteKey();
		if(KEY_TPL_MAP.containsKey(dbRouteKey)) {
			relObj = BusinessDataServiceHelper.newDynamicObject(KEY_TPL_MAP.get(dbRouteKey));
			relObj.set("yem_tplid", tplPkId);
			relObj.set("yem_masterid", from.getPkValue());
			relObj.set("yem_xmasterid", to.getPkValue());
			relObj.set("yem_vno", to.get("yem_version"));
			relObj.set("yem_entitykey", entitykey);
			relObj.set("yem_pkid", fromEntryPk);
			relObj.set("yem_xpkid", toEntryPk);
		}else {
			// Thrown when the source's route key has no relation table in KEY_TPL_MAP.
			throw new KDBizException("当前模块分库未配置版本关联追踪表，请联系管理员。");
		}
		return relObj;
	}
	
	/** 
	* @Description:生效后变更单数据回写源单
	* @param from
	* @param to
	* @param tplPkId
	*/
	private static void copyChange2SrcByVersionRelData(DynamicObject srcEntity,DynamicObject changeEntity,DynamicObject from,DynamicObject to,DynamicObject[] rels,List<DynamicObject> relObjList,Object tplPkId) {

		// Copies from (change side) into to (source side) recursively, for properties present on
		// both. Entry rows are matched through rels, where yem_pkid is the to-row and yem_xpkid
		// the from-row. Multi-basedata and locale collections are rebuilt. Other fields are copied
		// unless null, id or billno.
		DynamicObjectType toType = to.getDynamicObjectType();
		DataEntityPropertyCollection toProperties = toType.getProperties();
		DynamicObjectType fromType = from.getDynamicObjectType();
		DataEntityPropertyCollection fromProperties = fromType.getProperties();
		
		for (IDataEntityProperty toProperty : toProperties) {
			String name = toProperty.getName();
			if(!fromProperties.containsKey(name)) {
				continue;
			}
			if(toProperty instanceof EntryProp) {
				List<String> fromEntryPks = new ArrayList<>();
				List<String> toEntryPks = new ArrayList<>();
				DynamicObjectCollection toDynamicObjectCollection = to.getDynamicObjectCollection(name);
				DynamicObjectCollection fromDynamicObjectCollection = from.getDynamicObjectCollection(name);
				for (DynamicObject fromObj : fromDynamicObjectCollection) {
					String fromEntryPk = fromObj.getPkValue() == null ? "" : fromObj.getPkValue().toString();
					
					DynamicObject dynamicObject = null;
					
					boolean isadd = false;
					if(fromEntryPk.length() > 0) {
						fromEntryPks.add(fromEntryPk);
						l2: for (DynamicObject toObj : toDynamicObjectCollection) {
							String toEntryPk = toObj.getPkValue() == null ? "" : toObj.getPkValue().toString();
							if(toEntryPk.length() > 0) {
								for (DynamicObject rel : rels) {
									String yem_entitykey = rel.getString("yem_entitykey");
									String yem_pkid = rel.getString("yem_pkid");
									String yem_xpkid = rel.getString("yem_xpkid");
									// A to-row matches when a link for this entry names it as the
									// source key and the current from-row as the change key.
									if(name.equals(yem_entitykey) && toEntryPk.equals(yem_pkid) && fromEntryPk.equals(yem_xpkid)) {
										dynamicObject = toObj;
										break l2;
									}
								}
							}	
						}
					}
					DynamicObjectType toObjType = toDynamicObjectCollection.getDynamicObjectType();
					if(dynamicObject == null) {
						// An unlinked change row, or one without a key, gets a blank source row
						// that the recursive copy then fills.
						dynamicObject = new DynamicObject(toObjType);
						isadd = true;
					}
					copyChange2SrcByVersionRelData(srcEntity,changeEntity,fromObj,dynamicObject,rels,relObjList,tplPkId);

					if(isadd) {
						// The id is generated before saving so the new link can reference the
						// source row. That link is stored with the source row first and the change
						// row second, the same order newVersionRelData uses.
						long genLongId = ORM.create().genLongId(toObjType);
						toEntryPks.add(String.valueOf(genLongId));
						dynamicObject.set("id", genLongId);
						toDynamicObjectCollection.add(dynamicObject);
						DynamicObject relObj = newVersionRelData(srcEntity,changeEntity, tplPkId, toObjType.getName(), genLongId, fromObj.getPkValue());
						relObjList.add(relObj);
					}
				}
				
				// Adds the source rows linked to change rows that still exist. Together with the
				// newly generated ids, these are the source rows to keep.
				for (DynamicObject rel : rels) {
					String yem_entitykey = rel.getString("yem_entitykey");
					String yem_pkid = rel.getString("yem_pkid");
					String yem_xpkid = rel.getString("yem_xpkid");
					if(name.equals(yem_entitykey) && fromEntryPks.contains(yem_xpkid)) {
						toEntryPks.add(yem_pkid);
					}
				}
				// Removes source rows whose change counterpart was deleted. The i-- offsets the
				// index shift after a removal. Example: B is linked to deleted change row b, so B
				// is not listed and is removed. Rows with no key count as "0" and are kept.
				for (int i =0;i<toDynamicObjectCollection.size();i++) {
					DynamicObject toObj = toDynamicObjectCollection.get(i);
					String toEntryPk = toObj.getPkValue() == null ? "0" : toObj.getPkValue().toString();
					if(!"0".equals(toEntryPk) && !toEntryPks.contains(toEntryPk)) {
						toDynamicObjectCollection.remove(i--);
					}
				}
			} else if (toProperty instanceof MulBasedataProp) {
				MulBasedataProp mulBasedataProp = (MulBasedataProp)toProperty;
				IDataEntityType itemType = mulBasedataProp.getItemType();
				ISimpleProperty primaryKey = itemType.getPrimaryKey();

                // The source collection is emptied and rebuilt from the change side. Each item's
                // own primary key is reset after copying so it does not keep the change item's
                // key.
                DynamicObjectCollection toColls = (DynamicObjectCollection)to.get(name);
                toColls.clear();
                DynamicObjectType toDynamicObjectType = toColls.getDynamicObjectType();
                DynamicObjectCollection fromColls = (DynamicObjectCollection)from.get(name);
                for (DynamicObject coll : fromColls) {
                    DynamicObject mulBaseData = new DynamicObject(toDynamicObjectType);
                    copyChange2SrcByVersionRelData(srcEntity,changeEntity,coll,mulBaseData,rels,relObjList,tplPkId);
                    primaryKey.resetValue(mulBaseData);

                    toColls.add(mulBaseData);
                }
			} else if (toProperty instanceof DynamicLocaleProperty) {
				DynamicLocaleProperty localeProperty = (DynamicLocaleProperty)toProperty;
				IDataEntityType itemType = localeProperty.getItemType();
                ISimpleProperty primaryKey = itemType.getPrimaryKey();

                DynamicObjectCollection toColls = (DynamicObjectCollection)to.get(name);
                toColls.clear();
                DynamicObjectType toDynamicObjectType = toColls.getDynamicObjectType();
                
                DynamicObjectCollection fromColls = (DynamicObjectCollection)from.get(name);
                for (DynamicObject coll : fromColls) {
                    DynamicObject localeData = new DynamicObject(toDynamicObjectType);
                    copyChange2SrcByVersionRelData(srcEntity,changeEntity,coll,localeData,rels,relObjList,tplPkId);
                    primaryKey.resetValue(localeData);
                    toColls.add(localeData);
                }
			} else {
				// Null values never overwrite the source, and the source keeps its own id and
				// billno.
				if(from.get(name) != null && !"id".equals(name) && !"billno".equals(name)) {//主键和单据编号不覆盖
					to.set(name, from.get(name));
				}
			}
		}
	}

}
