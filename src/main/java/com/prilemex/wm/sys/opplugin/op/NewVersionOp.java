/*
 * Keeps change versions of a bill in step with a template that NewVersionHelper.queryTemplate
 * loads for the entity. The template names an original bill (yem_requirebill), a change bill
 * (yem_changebill), an effect option (yem_effectoption) and a list of check rules (yem_checkmap).
 * The validator runs first and checks each bill according to the operation key. While doing so it
 * stores the template and the target ids in the shared validateMsg object. endOperationTransaction
 * then reads validateMsg to create a change bill, make a change effective, return history info or
 * handle a deleted change bill, so it does nothing when validation stored nothing.
 */
package com.prilemex.wm.sys.opplugin.op;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilemex.wm.sys.utils.NewVersionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class NewVersionOp extends AbstractOperationServicePlugIn {
    /**
     * Carries tplObj, tplPkId, yem_requirebill, yem_changebill and pkId from the validator to
     * endOperationTransaction. Each instance of this plugin holds its own object.
     */
    private JSONObject validateMsg = new JSONObject();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the version fields to the loaded properties, so the data entities passed to the
        // validator and to endOperationTransaction carry yem_masterid, yem_effective, billstatus
        // and the others they read.
        super.onPreparePropertys(e);
        // 字段加载
        List<String> fieldKeys = e.getFieldKeys();
        // 创建 主版本ID/版本号/是否生效/
        fieldKeys.add("yem_masterid");
        fieldKeys.add("yem_version");
        fieldKeys.add("yem_effective");
        fieldKeys.add("billstatus");
        fieldKeys.add("yem_changing");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is registered per operation and writes into this plugin instance's
        // validateMsg, which endOperationTransaction reads later in the same operation.
        e.addValidator(new AbstractValidator() {
            // 校验
            @Override
            public void validate() {
                // Cleared first so values from an earlier run of this instance can't reach
                // endOperationTransaction; when no template exists the object stays empty and the
                // post-transaction step skips all work.
                validateMsg.clear();
                String operateKey = this.getOperateKey();
                String entityNumber = this.getEntityKey();
                // 单据配置
                DynamicObject tplObj = NewVersionHelper.queryTemplate(entityNumber);
                // 未配置单据模板则不校验
                if (tplObj == null) {return;}
                // 所有单据数据包
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // 批量单据校验一次
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                	// 缓存单据模板
                    validateMsg.put("tplObj", tplObj);
                	// 原单
                    boolean yem_requirebill = entityNumber.equals(tplObj.getString("yem_requirebill.number"));
                    // 变更单
                    boolean yem_changebill = entityNumber.equals(tplObj.getString("yem_changebill.number"));

                    // For newversion the single-selection check runs first and throws, aborting
                    // everything, when more than one bill is selected; only the original bill can
                    // go on, and any other entity gets an error.
                    if ("newversion".equals(operateKey))
                    {
                        // 只能选中一张单据进行操作
                        checkOnlyOneData();
                        // 是否为原单
                        if (yem_requirebill){
                            // 原单需已审核，且无未生效的变更单
                            newVersionValidate(extendedDataEntity,tplObj);
                        }else {
                            // 非原单，不允许创建变更
                            checkEnableOp(extendedDataEntity);
                        }
                    }
                    // 变更历史
                    if ("versionhistory".equals(operateKey))
                    {
                        // 只能选中一张单据进行操作
                        checkOnlyOneData();
                        // Both the original bill and its change bill may ask for history;
                        // historyValidate maps either one to the original bill's id.
                        historyValidate(extendedDataEntity,tplObj,entityNumber);
                    }
                    // 变更规则校验
                    if("submit".equals(operateKey) && yem_changebill){
                        // Rule checks only run when the change bill is submitted, not the original
                        // bill.
                        checkRuleValidate(extendedDataEntity,tplObj);
                    }

                    // 变更单审核时校验变更是否已生效
                    if("audit".equals(operateKey) && yem_changebill){
                        effectValidate(extendedDataEntity,tplObj);
                    }

                    // 变更已生效则不允许进行反审核操作
                    if("unaudit".equals(operateKey)){
                        // Unlike audit, this check applies to any entity that has a template,
                        // including the original bill.
                        unAuditValidate(extendedDataEntity,tplObj);
                    }

                    // 变更生效
                    if("effectchange".equals(operateKey)){
                        // effectchange is only allowed on the change bill, and only while it is
                        // not yet effective; any other entity gets an error.
                        if (yem_changebill){
                            effectValidate(extendedDataEntity,tplObj);
                        }else {
                            checkEnableOp(extendedDataEntity);
                        }
                    }


                }
            }

            private void checkEnableOp(ExtendedDataEntity extendedDataEntity) {
                addErrorMessage(extendedDataEntity, "不允许的操作。");
            }

            // 只允许选中一张单据进行操作
            private void checkOnlyOneData(){
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Throws instead of adding a message, so the whole operation stops rather than
                // only failing one bill.
                if (dataEntities.length > 1){
                    // 只能选中一张单据进行操作。
                    throw new KDBizException("只能选中一张单据进行操作。");
                }
            }

            private void effectValidate(ExtendedDataEntity extendedDataEntity,DynamicObject tplObj){
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // 是否生效
                boolean yem_effective = dataEntity.getBoolean("yem_effective");
                // Used by both audit and effectchange: a change bill whose yem_effective is
                // already true fails.
                if (yem_effective){
                    // 变更已生效，不允许再次生效。
                    addErrorMessage(extendedDataEntity, "变更已生效，不允许再次生效。");
                }
            }

            private void unAuditValidate(ExtendedDataEntity extendedDataEntity,DynamicObject tplObj){
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // 是否生效
                boolean yem_effective = dataEntity.getBoolean("yem_effective");
                if (yem_effective){
                    // 变更已生效不允许反审核
                    addErrorMessage(extendedDataEntity, "已变更生效不允许反审核。");
                }
            }


            // A bill whose billstatus is anything but C gets the "not audited" error. Otherwise it
            // looks for a change bill whose yem_masterid is this bill's id and yem_effective is
            // false. If one is found, its id is stored as pkId and a warning is added, and
            // createNewVersion then returns that bill instead of creating one.
            private void newVersionValidate(ExtendedDataEntity extendedDataEntity,DynamicObject tplObj){
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String billstatus = dataEntity.getString("billstatus");
                if (!"C".equals(billstatus)){
                    addErrorMessage(extendedDataEntity, "当前单据未审核，不允许变更。");
                }else {
                    String yem_requirebill = tplObj.getString("yem_requirebill.number");
                    String yem_changebill = tplObj.getString("yem_changebill.number");
                    // 检测是否有未生效的变更单
                    DynamicObject showBill = BusinessDataServiceHelper.loadSingle(yem_changebill,
                            "id", new QFilter[]{new QFilter("yem_masterid", "=",  dataEntity.getPkValue()),
                                    new QFilter("yem_effective", "=", false)
                            });
                    // These keys are stored whether or not an open change bill exists;
                    // createNewVersion sends them back in the result message.
                    validateMsg.put("tplPkId", tplObj.getPkValue());
                    validateMsg.put("yem_requirebill", yem_requirebill);
                    validateMsg.put("yem_changebill", yem_changebill);

                    if (showBill != null){
                        validateMsg.put("pkId", showBill.getPkValue().toString());
                        // 未生效的变更单
                        addWarningMessage(extendedDataEntity, "检测到有未生效的变更单，无法创建新的变更单，是否前往查看？");
                    }

                }
            }

            // For the original bill pkId is its own id, and for a change bill it is the
            // yem_masterid it points to, so both lead to the same history. Any other entity leaves
            // pkId null and gets neither a check nor a message.
            private void historyValidate(ExtendedDataEntity extendedDataEntity,DynamicObject tplObj,String entityNumber){
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String yem_requirebill = tplObj.getString("yem_requirebill.number");
                String yem_changebill = tplObj.getString("yem_changebill.number");
                Object pkId = null;
                if (entityNumber.equals(yem_requirebill)){
                    pkId = dataEntity.getPkValue();
                }else if (entityNumber.equals(yem_changebill)){
                    pkId = dataEntity.get("yem_masterid");
                }
                // 查询历史变更记录
                if (pkId != null){
                    // Loads every change bill linked to the original. None gives the "no change
                    // records" error; otherwise the keys are stored for versionHistory.
                    DynamicObject[] bills = BusinessDataServiceHelper.load(yem_changebill, "id",
                            new QFilter[]{new QFilter("yem_masterid", "=",  pkId)});
                    if (bills.length == 0){
                        addErrorMessage(extendedDataEntity, "无变更记录。");
                    }else {
                        validateMsg.put("tplPkId", tplObj.getPkValue());
                        validateMsg.put("yem_requirebill", yem_requirebill);
                        validateMsg.put("yem_changebill", yem_changebill);
                        validateMsg.put("pkId", pkId);
                    }
                }
            }

            // Saves the change bill first, so the database queries below see its current values.
            // Then each enabled rule in yem_checkmap is applied. A rule's JSON gives
            // yem_truethrow, the message and a serialized filter. The query is limited to the
            // current bill's id plus that filter. The ids it returns are compared with the bill's
            // own header, entry or sub-entry rows.
            private void checkRuleValidate(ExtendedDataEntity extendedDataEntity,DynamicObject tplObj){
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // 变更单据
                String yem_changebill = tplObj.getString("yem_changebill.number");
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(yem_changebill);
                // 先进行保存单据
                SaveServiceHelper.saveOperate(yem_changebill, new DynamicObject[]{dataEntity}, OperateOption.create());
                // 检查单据变更规则
                DynamicObjectCollection yem_checkmap = tplObj.getDynamicObjectCollection("yem_checkmap");

                for (DynamicObject row : yem_checkmap) {
                    // 是否启用规则
                    if (!row.getBoolean("yem_isused")){continue;}
                    // 校验规则等级
                    String yem_checklevel = row.getString("yem_checklevel");
                    // 检查实体
                    String yem_checkentity = row.getString("yem_checkentity");
                    // 全局配置 js(json)
                    String yem_checkjson = row.getString("yem_checkjson");
                    // Rules with an empty JSON config are skipped, as are those whose JSON parses
                    // to null below.
                    if(yem_checkjson.isEmpty()){continue;}
                    // 全局配置:条件多选+校验提示+动态表单标识符

                    JSONObject parseObject = JSON.parseObject(yem_checkjson);
                    if(parseObject == null){continue;}

                    // true means rows that match the filter raise the message; false means rows
                    // that do not match raise it.
                    boolean yem_truethrow = parseObject.getBoolean("yem_truethrow");
                    String yem_message = parseObject.getString("yem_message");
                    String yem_filtergridap = parseObject.getString("yem_filtergridap");
                    // 获取过滤条件后的数据包
                    // 单据头/子单据 a.抛出单据segment所有内码  b.抛出单据分录内码
                    List<QFilter> qFilters = new ArrayList<>();
                    // 第一个是当前单据过滤
                    qFilters.add(new QFilter("id","=",dataEntity.getPkValue()));
                    // 第二个是用户配置的过滤条件
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(yem_filtergridap, FilterCondition.class);
                    // Without a filter only the id condition remains, so the saved bill always
                    // matches. With yem_truethrow true the message is always raised; with false it
                    // never is.
                    if(filterCondition != null){
                        FilterBuilder fBuilder = new FilterBuilder(dataType, filterCondition);
                        fBuilder.buildFilter();
                        // 过滤条件
                        qFilters.addAll(fBuilder.getQFilters());
                    }
                    // 单据头的查询 是内码 分录的查询是分录的内码 子单据的查询是子录单据的内码 提取值要根据实际情况来
                    if (yem_changebill.equals(yem_checkentity)) {
                        // 查询数据包
                        DynamicObjectCollection query = QueryServiceHelper.query(yem_changebill,
                                "id",
                                qFilters.toArray(new QFilter[0]));
                        // Header check: the bill fails if its id is in the result and
                        // yem_truethrow is true, or is missing and yem_truethrow is false. For
                        // example, with truethrow false and a filter the bill does not meet, the
                        // query is empty, the id is missing and the message is added.
                        List<Object> pkIds = new ArrayList<>();
                        query.forEach(v -> {
                            pkIds.add(v.get("id"));
                        });

                        // true throw exception 判断ID集合中是否包含当前的ID，如果有 且 truethrow 则抛出异常
                        // false throw exception 判断ID集合中是否包含当前的ID，如果不存在 且 非truethrow 则抛出异常
                        if ((pkIds.contains(dataEntity.getPkValue()) && yem_truethrow) ||
                                (!pkIds.contains(dataEntity.getPkValue()) && !yem_truethrow)
                        ) {
                            String errorMsg = String.format("【单据头】%s", yem_message);
                            addLevelMessage(extendedDataEntity, yem_checklevel, errorMsg);
                        }

                    } else {
                        // 获取表单类型，类型判断不同的数据类型使用不同的数据查询
                        // 对当前单据进行遍历 遍历条目ID，与结果集中的ID进行比对
                        Map<String, EntityType> allEntities = dataType.getAllEntities();
                        // If yem_checkentity names no entity of the change bill, the lookup gives
                        // null, neither branch below matches, and the rule has no effect.
                        EntityType entityType = allEntities.get(yem_checkentity);
                        // Plain entry (not a sub-entry): the query selects the entry key, and its
                        // values are compared with the primary keys of the current bill's rows in
                        // that entry, one message per failing row.
                        if(entityType instanceof EntryType && !(entityType instanceof SubEntryType)){
                            // 查询数据包
                            DynamicObjectCollection query = QueryServiceHelper.query(yem_changebill,
                                    yem_checkentity,
                                    qFilters.toArray(new QFilter[0]));
                            List<Object> pkIds = new ArrayList<>();
                            query.forEach(v -> {
                                pkIds.add(v.get(yem_checkentity));
                            });
                            DynamicObjectCollection dyObjCollection = dataEntity.getDynamicObjectCollection(yem_checkentity);
                            for (DynamicObject dyObj:dyObjCollection){
                                if ((pkIds.contains(dyObj.getPkValue()) && yem_truethrow) ||
                                        (!pkIds.contains(dyObj.getPkValue()) && !yem_truethrow)
                                ) {
                                    String seq = dyObj.getString("seq");
                                    String displayName = entityType.getDisplayName().getLocaleValue();
                                    // The message names the entry and the row, e.g. entry shown as
                                    // 明细 with seq 3 gives "【明细】第3行，" followed by the rule message.
                                    String errorMsg = String.format("【%s】第%s行，%s", displayName, seq, yem_message);
                                    addLevelMessage(extendedDataEntity, yem_checklevel, errorMsg);
                                }
                            }
                        }else if(entityType instanceof SubEntryType){
                            // 获取相关子单据数据包
                            IDataEntityType parent = entityType.getParent();
                            // A sub-entry is queried through its parent entry as
                            // "parent.subentry". Each parent row's sub-rows are then checked, and
                            // the message gives both row numbers.
                            String parentKey = parent.getName();
                            // 查询主单据组装成键值作为键名，且组合关联子单据集合
                            String selectId = parentKey + "." + yem_checkentity;
                            // 查询数据包
                            DynamicObjectCollection query = QueryServiceHelper.query(yem_changebill,
                                    selectId,
                                    qFilters.toArray(new QFilter[0]));
                            List<Object> pkIds = new ArrayList<>();
                            query.forEach(v -> {
                                pkIds.add(v.get(selectId));
                            });

                            DynamicObjectCollection dyObjCollection = dataEntity.getDynamicObjectCollection(parentKey);
                            for (DynamicObject dyObj:dyObjCollection){
                                String seq = dyObj.getString("seq");
                                String displayName = parent.getDisplayName().getLocaleValue();
                                DynamicObjectCollection subDyObjCollection = dyObj.getDynamicObjectCollection(yem_checkentity);
                                for(DynamicObject subDyObj:subDyObjCollection){
                                    if ((pkIds.contains(subDyObj.getPkValue()) && yem_truethrow) ||
                                            (!pkIds.contains(subDyObj.getPkValue()) && !yem_truethrow)
                                    ) {
                                        String subSeq = subDyObj.getString("seq");
                                        String subDisplayName = entityType.getDisplayName().getLocaleValue();
                                        String errorMsg = String.format("【%s】第%s行【%s】第%s行，%s", displayName, seq, subDisplayName, subSeq, yem_message);
                                        addLevelMessage(extendedDataEntity, yem_checklevel, errorMsg);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            private void addLevelMessage(ExtendedDataEntity extendedDataEntity, String yem_checklevel, String errorMsg) {
                // A adds a warning the user may ignore, B an error and C a fatal error. Any other
                // level, including null, adds nothing, so the rule is silently ignored.
                if ("A".equals(yem_checklevel)) {
                    addMessage(extendedDataEntity, "警告，允许忽略：" + errorMsg, ErrorLevel.Warning);
                } else if ("B".equals(yem_checklevel)) {
                    addMessage(extendedDataEntity, "错误，立即终止：" + errorMsg, ErrorLevel.Error);
                } else if ("C".equals(yem_checklevel)) {
                    addMessage(extendedDataEntity, "错误，立即终止：" + errorMsg, ErrorLevel.FatalError);
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Empty means the validator found no template, so there is nothing to create, make
        // effective or return.
        if (validateMsg.isEmpty()){return;}
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Only these keys have a post-transaction step; submit and unaudit are checked in the
            // validator only.
            switch (operationKey) {
                case "newversion":
                    // 创建新变更单，并返回单据信息
                    createNewVersion(dataEntity);
                    break;
                case "audit":
                case "effectchange":
                    // 按配置的生效方式使变更生效
                    effectNewVersion(dataEntity,operationKey);
                    break;
                case "versionhistory":
                    versionHistory(dataEntity,operationKey);
                    break;
                case "delete":
                    deleteNewVersion(dataEntity);
                    break;

            }
        }
    }

    private void deleteNewVersion(DynamicObject dataEntity){
        
    	// The validator stores tplObj for every operation once a template exists and bills are
    	// selected, so delete can use it even though it has no validation branch.
    	DynamicObject tplObj = (DynamicObject) validateMsg.get("tplObj");
        String entityNumber = dataEntity.getDynamicObjectType().getName();
        
        // 判断是否为变更单
        boolean yem_changebill = entityNumber.equals(tplObj.getString("yem_changebill.number"));
        // 变更单则进行删除处理
        if (yem_changebill){
            NewVersionHelper.deleteChange(tplObj,dataEntity);
        }
    }

    private void versionHistory(DynamicObject dataEntity, String operationKey) {
        // tplObj is removed from a copy, so the message holds only tplPkId, the two bill numbers
        // and pkId, while validateMsg itself stays intact.
        JSONObject clone = (JSONObject) validateMsg.clone();
        clone.remove("tplObj");
        // 直接打开单据
        this.getOperationResult().setMessage(clone.toJSONString());
    }

    private void createNewVersion(DynamicObject dataEntity){
        // 单据不存在变更单，创建并前往，
        // 存在变更单，且不是当前变更单
        DynamicObject tplObj = (DynamicObject) validateMsg.get("tplObj");
        // No pkId means the validator found no open change bill, so a new one is created. Its id
        // is then stored so the returned message points to it either way.
        String pkId = (String) validateMsg.getString("pkId");
        if(pkId == null){
            DynamicObject newVersion = NewVersionHelper.newVersion(tplObj, dataEntity.getPkValue());
            changeShowTreeHierarchy(newVersion);
            this.validateMsg.put("pkId",newVersion.getPkValue());
        }
        // 直接打开单据
        JSONObject clone = (JSONObject)validateMsg.clone();
        clone.remove("tplObj");
        this.getOperationResult().setMessage(clone.toJSONString());
    }

    /**
     * For the listed entity types, rebuilds the yem_tradechain tree after rows get new ids. Before
     * this runs, yem_id holds each row's old id and pid points at an old yem_id. For example, a
     * row with yem_id 11 that is now id 101 turns a child's pid 11 into 101, and then yem_id and
     * yem_pid take the new values. Duplicate yem_id values make Collectors.toMap throw
     * IllegalStateException.
     */
    public static void changeShowTreeHierarchy(DynamicObject entity){
        String type = entity.getDynamicObjectType().getName();
        // 采购合同- 销售合同- 采购订单 - 销售订单
        if(
                "yem_is_impcontract".equals(type) ||
                        "yem_es_salecontract".equals(type) ||
                        "sm_salorder".equals(type) ||
                        "pm_purorderbill".equals(type) ||
                        "yem_is_impcontract_inh".equals(type) ||
                        "yem_es_salecontract_inh".equals(type) ||
                        "yem_pm_purorderbill_inh".equals(type) ||
                        "yem_sm_salorder_inh".equals(type)
        ){
            DynamicObjectCollection tradeChains = entity.getDynamicObjectCollection("yem_tradechain");
            // yem_id : id
            Map<Long,Long> collect = tradeChains.stream().collect(
                    Collectors.toMap(
                            x -> x.getLong("yem_id"),
                            y -> y.getLong("id")
                    ));
            for (DynamicObject tradeChain : tradeChains) {
                // 父节点关系
                Long pid = tradeChain.getLong("pid");
                // pid 0 marks a root row and stays 0; a pid with no matching yem_id in the map
                // becomes null below.
                if(pid == 0){
                    tradeChain.set("pid",0L);
                    continue;
                }
                // yem_id  => id  pid => id
                Long aLong = collect.get(pid);
                tradeChain.set("pid",aLong);
            }
            // Runs only after every pid has been remapped, so yem_pid copies the new parent id.
            for (DynamicObject tradeChain : tradeChains) {
                tradeChain.set("yem_id",tradeChain.getPkValue());
                tradeChain.set("yem_pid",tradeChain.getLong("pid"));
            }
            // Writes the rewritten tree back, since the entity came from
            // NewVersionHelper.newVersion and the changes here are made after that.
            SaveServiceHelper.update(entity);
        }
    }


    /**
     * A change is made effective only when the operation key equals the template's
     * yem_effectoption and the bill is the change bill. With the option set to audit, auditing the
     * change bill makes it effective, and effectchange does nothing here; the reverse holds when
     * the option is effectchange.
     */
    private void effectNewVersion(DynamicObject dataEntity,String operationKey){
        DynamicObject tplObj = (DynamicObject) validateMsg.get("tplObj");
        String entityNumber = dataEntity.getDynamicObjectType().getName();
        // 判断是否是变更表单
        boolean yem_changebill = entityNumber.equals(tplObj.getString("yem_changebill.number"));
        String effectOption = tplObj.getString("yem_effectoption");
        // 生效方式（审核生效/变更生效）
        if(operationKey.equals(effectOption) && yem_changebill){
            // 审核 覆盖/生效
            NewVersionHelper.effectChange(tplObj,dataEntity);
        }
    }
}
