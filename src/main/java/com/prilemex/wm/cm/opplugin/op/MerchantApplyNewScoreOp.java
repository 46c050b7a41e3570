/*
 * Builds and maintains merchant rating bills from merchant application bills when those
 * applications are audited or when a new-version application is processed. On audit,
 * endOperationTransaction either creates a new version of the existing rating matched by merchant
 * name or pushes the application into a new rating through a bill conversion. createMerchantRating
 * copies header fields, picks a scoring scheme and calls score. score rebuilds the rating's
 * scoring rows, and the special-rule helpers deduct points and flag rows that need manual
 * judgement. A saved rating can then trigger notification messages and an automatic submit and
 * audit.
 */
package com.prilemex.wm.cm.opplugin.op;

import com.prilemex.wm.cm.opplugin.validator.MerchantautoScoreValidator;
import com.prilemex.wm.cm.utils.RatingUtil;
import com.prilemex.wm.sys.utils.NewVersionHelper;
import com.prilemex.wm.utils.DynamicObjectUtil;
import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MerchantApplyNewScoreOp extends AbstractOperationServicePlugIn {

    /**
     * Registers the validator that runs before this operation's service logic, so invalid
     * applications are rejected before any rating is created.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //添加校验器（插件）
        e.addValidator(new MerchantautoScoreValidator());
    }

    /**
     * Runs after the operation transaction. Each application is reloaded in full, then handled in
     * two independent steps: audit-only rating creation or versioning, and a re-save of the linked
     * rating that runs for any operation key whenever the entity is a new-version entity.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        String operationKey = e.getOperationKey(); //获取操作标识

        DynamicObject[] dataEntities = e.getDataEntities(); //获取单据数据包


        for (DynamicObject dataEntitie : dataEntities) {
            String name = dataEntitie.getDataEntityType().getName(); //获取实体编码
            Object id = dataEntitie.getPkValue();

            // The operation's data packages may hold only some fields, so the full bill is
            // reloaded by primary key before fields such as yem_merchantstname and yem_masterid
            // are read.
            dataEntitie = BusinessDataServiceHelper.loadSingle(id,name);

            if ("audit".equals(operationKey)) {

                // An existing rating is located by matching merchant name only. loadSingle returns
                // one rating or null, and a null result sends the flow to push.
                String merchantstname = dataEntitie.getString("yem_merchantstname");

                QFilter qFilter = new QFilter("yem_merchantstname", "=", merchantstname);

                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("yem_cm_merchantrating", new QFilter[]{qFilter});

                // When a rating already exists, a new version of it is made through the
                // "newversion" operation on the lifecycle entity yem_cm_merchantrating_inh. No new
                // bill is converted in this branch.
                if (dynamicObject != null) {
                //启用新版本功能
                    OperationResult newVersionResult = OperationServiceHelper.executeOperate("newversion", "yem_cm_merchantrating_inh",
                            new DynamicObject[] { dynamicObject }, OperateOption.create());
                    // A failed versioning throws, which aborts the rest of the loop for every
                    // remaining data entity.
                    if (!newVersionResult.isSuccess()) {
                        throw new KDBizException("客商评价启用新版本失败！");
                    }

                    // Matches lifecycle records with version 1 whose master id is this rating's
                    // primary key.
                    QFilter qFilters = new QFilter("yem_version", "=", 1).and(new QFilter("yem_masterid", "=", dynamicObject.getPkValue()));
                    // Deletes the version-1 yem_cm_merchantrating_inh record of the rating just versioned.
                    DeleteServiceHelper.delete("yem_cm_merchantrating_inh", new QFilter[] { qFilters });

                } else {
                    // No rating exists for this merchant name, so one is created by converting the
                    // application into a new yem_cm_merchantrating bill.
                    push(dataEntitie);
                }
            }

            //判断新版本
            NewVersionHelper newVersionHelper = new NewVersionHelper(name);
            // For a new-version application, the rating is found through the master bill id stored
            // in yem_masterid, not through the version's own id, because yem_corebillid points at
            // the master.
            if (newVersionHelper.isChanged()){
                //取主单据id
                id =  dataEntitie.getLong("yem_masterid");
                //获取商户评价
                DynamicObject merchantRating = BusinessDataServiceHelper.loadSingle("yem_cm_merchantrating","id,billstatus,yem_totalscore1",new QFilter("yem_corebillid","=",id).toArray());
                // Re-running "save" on the found rating lets that operation's own plugins
                // recompute it. If no rating references the master id, nothing happens.
                if (merchantRating != null){
                    OperationServiceHelper.executeOperate("save","yem_cm_merchantrating",new Object[]{merchantRating.getPkValue()},OperateOption.create());
                }
            }

        }
    }


    /**
     * 单据转换
     * @param dataEntitie
     */
    public static void push(DynamicObject dataEntitie) {

        // Converts one application into a yem_cm_merchantrating bill and then fills and saves each
        // converted target through createMerchantRating. For a new-version application, the
        // conversion source becomes the lifecycle entity given by getRequireKey and the selected
        // row becomes the master id, so the rating is derived from the master record and not from
        // the version row.
        PushArgs pushArgs = new PushArgs();
        String name = dataEntitie.getDataEntityType().getName();// 实体编码
        // The cast assumes the primary key is a Long. Any other key type throws ClassCastException
        // here.
        Long id = (Long) dataEntitie.getPkValue();//单据主键

        NewVersionHelper newVersionHelper = new NewVersionHelper(name);
        if (newVersionHelper.isChanged()){//是否有新版本状态
            name = newVersionHelper.getRequireKey();//生命周期实体编码
            id =  dataEntitie.getLong("yem_masterid");
        }

        pushArgs.setSourceEntityNumber(name);
        pushArgs.setTargetEntityNumber("yem_cm_merchantrating");
        // Skips the permission check and asks for a conversion report, so the push works for the
        // operator of the audit regardless of their rights on the target bill.
        pushArgs.setHasRight(true);
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();
        ListSelectedRow srcBill1 = new ListSelectedRow(id);

        selectedRows.add(srcBill1);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        MainEntityType targetMainType = EntityMetadataCache
                .getDataEntityType("yem_cm_merchantrating");
        // 加载目标单据数据包
        List<DynamicObject> targetBillObjs = (List)pushResult
                .loadTargetDataObjects(new IRefrencedataProvider() {
                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                        BusinessDataReader.loadRefence(objs, dType);
                    }
                }, targetMainType);

        // Each target is filled and saved with type true. Each one goes through scheme lookup,
        // scoring, messaging and possibly submit and audit, and a missing scheme throws
        // KDBizException.
        for (DynamicObject targetBillObj : targetBillObjs) {
            createMerchantRating(dataEntitie,targetBillObj,true);
        }

    }

    /**
     * 插入数据
     * @param merchantApply      商户申请数据包
     * @param merchantRating     商户评级数据包
     * @param type               true:需要保存 false 临时计算
     */
    public static void createMerchantRating(DynamicObject merchantApply, DynamicObject merchantRating,Boolean type) {

        // The helper is built from the rating's entity name, so isChanged tells whether the rating
        // itself is a lifecycle version entity. That choice decides where the initial score comes
        // from and how the bill is made effective.
        NewVersionHelper newVersionHelper = new NewVersionHelper(merchantRating.getDynamicObjectType().getName());

        //获取评级
        Map<Object, DynamicObject> gradingScaleMaps = DynamicObjectUtil.getFiledDynamicObject("yem_dt_gradingscale",
                null, "id");

        //设置表头
        merchantRating.set("org", merchantApply.getDynamicObject("org"));
        // Header fields are copied from the application before scoring, because getScoringScheme
        // and the special-rule helpers read the merchant type and client type from the
        // application.
        merchantRating.set("yem_department", merchantApply.getDynamicObject("yem_department"));
        merchantRating.set("yem_suppliertype", merchantApply.getString("yem_suppliertype"));

        String moreclienttype = merchantApply.getString("yem_moreclienttype");

        merchantRating.set("yem_moreclienttype", moreclienttype);
        merchantRating.set("yem_merchantstname", merchantApply.getString("yem_merchantstname"));

        String merchantsType = merchantApply.getString("yem_merchantstype");

        merchantRating.set("yem_merchantstype", merchantsType);

        // 根据客户分类和商户类型获取商户评分方案
        DynamicObject  scoringScheme = getScoringScheme(merchantsType, moreclienttype);

        // Without a scheme matching both merchant type and client type there are no metrics to
        // score, so the whole push or save is aborted with a business error.
        if (scoringScheme == null) {
            throw new KDBizException("该客商分类没有评分方案,请前往设置！");
        }

        //评分方案
        merchantRating.set("yem_scoringscheme", scoringScheme);

        //计算
        Map<String, Object> score = score(merchantApply, merchantRating, scoringScheme,false);
        // score returns flag true when at least one row was marked perceptual and needs manual
        // confirmation. The flag decides the message text and whether the bill is made effective
        // automatically.
        Boolean flag = (Boolean) score.get("flag");
        BigDecimal totalscore = (BigDecimal) score.get("totalscore");
        merchantRating.set("yem_initialscore", totalscore);


        // For a version entity, the initial score is overwritten with the previous version's final
        // score yem_totalscore1. For example, version 3 reads version 2 of the same master, while
        // version 2 reads the master record itself from the lifecycle entity.
        if (newVersionHelper.isChanged()){ //判断新版本
            DynamicObject upVersions = null;
            int yem_version =  merchantRating.getInt("yem_version");
            long yem_masterid =  merchantRating.getLong("yem_masterid");
            //判断版本
            if (yem_version == 2){

                // Version 2 has no earlier version row, so the previous state is the master
                // record, loaded by master id from the lifecycle entity named by getRequireKey.
                upVersions = BusinessDataServiceHelper.loadSingleFromCache(yem_masterid, newVersionHelper.getRequireKey());
            }else {
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("yem_version","=",yem_version-1));
                qFilters.add(new QFilter("yem_masterid","=",yem_masterid));
                //获取数据包
                upVersions =  BusinessDataServiceHelper.loadSingle(merchantRating.getDataEntityType().getName(),"id,yem_totalscore1",qFilters.toArray(new QFilter[]{}));
            }
            //判断版本数据
            if (upVersions != null){
                //重新加载上一版本的完整数据包
                upVersions = BusinessDataServiceHelper.loadSingleFromCache((Long) upVersions.getLong("id"), upVersions.getDataEntityType().getName());
                // If no previous version is found, yem_initialscore keeps the score computed just
                // above.
                merchantRating.set("yem_initialscore",upVersions.getBigDecimal("yem_totalscore1"));
            }
        }

        // Both total score fields receive the same computed value. yem_totalscore1 is the field a
        // later version reads back as its initial score.
        merchantRating.set("yem_totalscore",totalscore);//评分总分

        merchantRating.set("yem_totalscore1",totalscore);//评分总分

        //设置参考评分等级
        String setLevel = RatingUtil.setLevel(merchantApply, totalscore,"yem_level");
        // The reference level is worked out by RatingUtil from the application and the total
        // score.
        merchantRating.set("yem_level",setLevel);

        // Picks the first grading scale whose inclusive range [lower, upper] contains the total.
        // For example, a total of 85.00 matches a scale of 80 to 90, including both ends. If no
        // scale matches, yem_gradingscale is left as it was.
        Collection<DynamicObject> gradingScales = gradingScaleMaps.values();//规则
        for (DynamicObject gradingScale : gradingScales) {

            BigDecimal upperLimit = gradingScale.getBigDecimal("yem_upperlimit");

            BigDecimal lowerLimit = gradingScale.getBigDecimal("yem_lowerlimit");

            if (totalscore.compareTo(lowerLimit) >= 0 && totalscore.compareTo(upperLimit) <= 0) {
                //评级方案
                merchantRating.set("yem_gradingscale",gradingScale);
                break;
            }
        }

        //单据状态


        merchantRating.set("billstatus", "A");

        // The organisation is overwritten with a fixed id after being copied from the application
        // on the header step.
        merchantRating.set("org",100000L);

        String entityName = merchantRating.getDataEntityType().getName();

        // With type false, nothing is saved or sent; the caller only gets the rating object with
        // its scores and fields set.
        if (type){//保存，提交,审核
            OperationResult executeOperate = OperationServiceHelper.executeOperate("save",entityName , new DynamicObject[]{merchantRating}, OperateOption.create());

            String yem_merchantstype = merchantApply.getString("yem_merchantstype");

            // Messages and automatic effect happen only when the save succeeded and the
            // application's merchant type is "002". Any other type stops after the save.
            boolean notGlf = "002".equals(yem_merchantstype);

            //是否生成评价成功且客商类型为002
            if (executeOperate.isSuccess() && notGlf) {
                // The message values are read back from the rating after the save, so billno holds
                // whatever number the save operation assigned.
                String billno = merchantRating.getString("billno");//评级单号

                String merchantstName = merchantRating.getString("yem_merchantstname");//商户名称

                BigDecimal totalScore = merchantRating.getBigDecimal("yem_totalscore");//总评分

                String totalScores = totalScore.toString();

                DynamicObject gradingScale = merchantRating.getDynamicObject("yem_gradingscale");

                // An empty grading name is used in the message when no scale range contained the
                // total.
                String gradingScaleStr = "";

                if (gradingScale != null) {

                    gradingScaleStr = gradingScale.getString("name");//评级
                }

                //消息接收人
                List<Long> ids = new ArrayList<>();

                // Recipients are every user with an entry whose department number is "XYHG". An
                // empty result gives an empty recipient list.
                DynamicObject[] loads = BusinessDataServiceHelper.load("bos_user", "id,name,number",new QFilter[]{new QFilter("entryentity.dpt.number","=","XYHG")});

                for (DynamicObject load : loads) {
                    ids.add(load.getLong("id"));
                }

                // Version entities get a change-bill wording. When no row is perceptual,
                // effectChange is also applied right away, before the status update further down.
                if (newVersionHelper.isChanged()){//是否有新版本状态

                    // A perceptual row means the score needs manual legal confirmation, so the
                    // bill is left in its saved state and the message asks for action instead of
                    // only for review.
                    if (flag) {
                        String msg = String.format("【%s】客商评价变更单中%s客商评价发生改变，系统参考得分：%s，系统参考评分等级：%s，存在感性指标，需法务手动确认，请及时处理！",
                                billno, merchantstName, totalScores, gradingScaleStr);
                       YEM.sendMessage(ids,"message","客商评分",msg,"客商评分");
                    }else {
                        NewVersionHelper.effectChange("yem_cm_merchantrating",merchantRating);

                        String msg = String.format("【%s】客商评价中%s客商评价发生改变，系统参考得分：%s，系统参考评分等级：%s，请及时查阅！",
                                billno, merchantstName, totalScores, gradingScaleStr);
                        YEM.sendMessage(ids,"message","客商评分",msg,"客商评分");
                    }

                } else {

                    /**
                     * 发送消息
                     *      1.系统参考得分：商户评级单保存时刻记录的参考得分
                     *      2.系统参考评分登记：商户评级单保存时刻记录的参考登记
                     *   评分等级规则正常评分
                     *      【单号】客商评价中XXXX客商评级发生改变，系统参考得分：XX，系统参考评分等级：XX，请及时查阅。
                     *  评分等级规则感性评分
                     *      【单号】客商评价中XXXX客商评级发生改变，系统参考得分：XX，系统参考评分等级：XX，存在感性指标，需法务手动确认，请及时处理。
                     */

                    if (flag) {
                        String msg = String.format("【%s】客商评价中%s客商评价发生改变，系统参考得分：%s，系统参考评分等级：%s，存在感性指标，需法务手动确认，请及时处理！",
                                billno, merchantstName, totalScores, gradingScaleStr);
                        YEM.sendMessage(ids,"message","客商评分",msg,"客商评分");
                    } else {
                        String msg = String.format("【%s】客商评价中%s客商评价发生改变，系统参考得分：%s，系统参考评分等级：%s，请及时查阅！",
                                billno, merchantstName, totalScores, gradingScaleStr);
                        YEM.sendMessage(ids,"message","客商评分",msg,"客商评分");
                    }
                }

                /**
                 * flag为false时直接生效：新版本置为已审核，否则提交并审核；flag为true时保持暂存
                 */

                if (!flag){

                    if (newVersionHelper.isChanged()){//是否有新版本状态
                        // Version bills are set straight to status C and saved directly, without
                        // going through the submit and audit operations.
                        merchantRating.set("billstatus", "C");

                        SaveServiceHelper.save(new DynamicObject[]{merchantRating});
                    }else {

                        // Other bills go through submit and then audit, with ishasright set on the
                        // option so that the same permission-free behaviour as the push is
                        // requested. Audit runs only if submit succeeded.
                        if (type) {

                            OperateOption operateOption = OperateOption.create();
                            operateOption.setVariableValue("ishasright", "true");
                            OperationResult executeOperate2 = OperationServiceHelper.executeOperate("submit",entityName , new Object[]{merchantRating.getPkValue()}, operateOption);
                            if (executeOperate2.isSuccess()){
                                OperationResult executeOperate3 = OperationServiceHelper.executeOperate("audit",entityName , new Object[]{merchantRating.getPkValue()}, operateOption);
                                System.out.println(executeOperate3.isSuccess());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置评分细项,计算
     * @param merchantApply
     * @param merchantRating
     * @param scoringScheme
     * @return
     */
    public static Map<String, Object> score(DynamicObject merchantApply, DynamicObject merchantRating, DynamicObject scoringScheme,Boolean flag) {
        // Rebuilds the rating's scoring rows from the scheme's metrics and returns a map with
        // "totalscore" (BigDecimal) and "flag" (Boolean). Each row's raw score adds to the total,
        // the weighted score is stored on the row only, and the total is 100 plus the sum of raw
        // scores, capped at 100.
        Map<String, Object> map = new HashMap<>();
        //总得分
        BigDecimal totalscore = BigDecimal.ZERO;//总分

        //获取分录
        DynamicObjectCollection scoringbreakdos = merchantRating.getDynamicObjectCollection("yem_scoringbreakdo");
        //获取应用方案对象（后台维护方案）
        DynamicObjectCollection scoringmetrics = scoringScheme.getDynamicObjectCollection("yem_scoringmetrics");

        // Clearing first makes scoring repeatable: calling it again on the same rating replaces
        // the rows instead of adding duplicates, one row for each metric in scheme order.
        scoringbreakdos.clear();//清空已有分录
        for (DynamicObject scoringmetric : scoringmetrics) {
            //评分细则
            DynamicObject scoringrubrics = scoringmetric.getDynamicObject("yem_scoringrubrics");

            DynamicObject addNew = scoringbreakdos.addNew();
            addNew.set("yem_scoreindexgroup", scoringmetric.getDynamicObject("yem_scoreindexgroup"));//评分指标组
            addNew.set("yem_scoringrubrics", scoringmetric.getDynamicObject("yem_scoringrubrics"));//评分细则
            addNew.set("yem_weight", scoringmetric.getBigDecimal("yem_weight"));//权重
            addNew.set("yem_descindicator", scoringrubrics.getString("yem_indicator"));
            //定性处理
            String pointerType = scoringrubrics.getString("yem_pointertype");

            // Qualitative scores are keyed by whether a record exists. If two detail rows share
            // the same key, the later one overwrites the earlier.
            Map<Boolean, BigDecimal> contents = new HashMap<>();//存储该评分细项下对应的定性表里的对应分数

            //判断指标类型,为定性时加载数据
            if (pointerType.equals("B")) {
                //定性明细
                DynamicObjectCollection qualitatives = scoringrubrics.getDynamicObjectCollection("yem_qualitative");

                for (DynamicObject qualitative : qualitatives) {
                    //存入map当中
                    contents.put(qualitative.getBoolean("yem_isrecordexists"),qualitative.getBigDecimal("yem_corresponding"));
                }
            }

            BigDecimal score = BigDecimal.ZERO;

            //行特殊处理标识
            Map<String, Object> map1 = new HashMap<>();
            // Every row starts unflagged. Special-rule helpers or the perceptual checks below can
            // set flag_row to true.
            map1.put("flag_row", false);
            //关联字段
            DynamicObjectCollection companiesinvolvs = scoringrubrics.getDynamicObjectCollection("yem_companiesinvolv");
            /**
             * 是否感性指标
             */
            Boolean perceptualIndex = scoringrubrics.getBoolean("yem_perceptualindex");
            /**
             * 是否参与特殊规则
             */
            Boolean yem_flag = scoringrubrics.getBoolean("yem_flag");

            // Only types A and B with at least one related field are scored, and only the first
            // related field is used. Otherwise the row keeps no score and adds nothing to the
            // total.
            if ((pointerType.equals("A") || pointerType.equals("B")) && companiesinvolvs.size() > 0) {

                DynamicObject companiesinvolv = companiesinvolvs.get(0);//获取关联字段实体

                String filedkey = companiesinvolv.getString("yem_filedkey");//主体表字段

                // Special-rule rubrics ignore the qualitative and numerical tables and call a
                // fixed helper chosen by the related field key. An unlisted key leaves the score
                // at zero.
                if (yem_flag){//是否参与特殊规则
                    //根据特殊规则执行
                    switch (filedkey) {
                        case "yem_ap": //被告累计金额

                            score = getAp(merchantApply, addNew, score, map1);
                            break;

                        case "yem_ep"://执行案件列示累计金额

                            score = getEp(merchantApply, addNew, score, map1);
                            break;

                        case "yem_ja"://失信被执行人列示累计金额

                            score = getJa(merchantApply, addNew, score, map1);
                            break;

                        case "yem_executedpersonqty"://执行人累计金额

                            score = getEpc(merchantApply, addNew, score, map1);
                            break;

                        case "yem_addupoverdueamt"://累计逾期金额
                        // Both overdue keys go to the same helper, which reads both the amount and
                        // the time fields whichever key matched.
                        case "yem_longoverduetime"://最长逾期时间

                            score = getUpoverdue(merchantApply, addNew, score, map1);
                            break;

                        case "yem_subamt"://设立以来增资

                            score = getSubAmt(merchantApply, addNew, score, map1);
                            break;

                        case "yem_buysellqty"://买卖合同纠纷
                        case "yem_keepgrainqty"://仓储合同纠纷
                        case "yem_asdefendant"://身份为被告纠纷

                            score = getCivilAction(merchantApply, addNew, score, map1);
                            break;

                        case "yem_latelyyear"://企业年报--最近一年净资产，最近一年净利润

                            score = getLatelyYear(merchantApply, addNew, score, map1);
                            break;
                        default:
                            break;
                    }
                }else {

                    if (pointerType.equals("B")) {//定性

                        // The application field is read generically. An Integer above 0 or a
                        // Boolean true selects the score for "record exists", and any other value
                        // type, including null, adds nothing and leaves yem_specificoptions unset.
                        Object value = merchantApply.get(filedkey);

                        if (value instanceof Integer) {//若为数字型 0为否，大于0为是

                            Integer values = (Integer) value;

                            if (values.intValue() > 0) {
                                BigDecimal bigDecimal = contents.get(true);
                                if (bigDecimal != null) {
                                    score = score.add(bigDecimal);
                                    addNew.set("yem_specificoptions", "是");
                                }
                            } else {
                                BigDecimal bigDecimal = contents.get(false);
                                if (bigDecimal != null) {
                                    score = score.add(bigDecimal);
                                    addNew.set("yem_specificoptions", "否");
                                }
                            }
                        } else if (value instanceof Boolean) {//若为布尔型，true为是，否则为否
                            Boolean values = (Boolean) value;
                            if (values) {
                                BigDecimal bigDecimal = contents.get(true);
                                if (bigDecimal != null) {
                                    score = score.add(bigDecimal);
                                    addNew.set("yem_specificoptions", "是");
                                }
                            } else {
                                BigDecimal bigDecimal = contents.get(false);
                                if (bigDecimal != null) {
                                    score = score.add(bigDecimal);
                                    addNew.set("yem_specificoptions", "否");
                                }

                            }
                        }


                    }

                    // The first numerical band whose inclusive range contains the application
                    // value adds its score. For example, a value of 50 with bands 0 to 50 and 50
                    // to 100 matches only the first. A null value here throws NullPointerException
                    // on compareTo.
                    if (pointerType.equals("A")) {//定量

                        BigDecimal value = merchantApply.getBigDecimal(filedkey);

                        DynamicObjectCollection numericals = scoringrubrics.getDynamicObjectCollection("yem_numerical");//数值集合

                        for (DynamicObject numerical : numericals) {
                            BigDecimal upperLimit = numerical.getBigDecimal("yem_upperlimit");//上限

                            BigDecimal lowerLimit = numerical.getBigDecimal("yem_lowerlimit");

                            if (value.compareTo(lowerLimit) >= 0 && value.compareTo(upperLimit) <= 0) {
                                score = score.add(numerical.getBigDecimal("yem_score"));
                                addNew.set("yem_specificvalues", value + "");
                                break;
                            }
                        }
                    }
                }

                // The row's specific value ends up as the raw score, replacing the text set for a
                // matched quantitative band.
                addNew.set("yem_specificvalues",score);

                //感性指标且不参与特殊规则时，得分小于0则标记
                if (perceptualIndex && !yem_flag && score.compareTo(BigDecimal.ZERO) < 0) {
                    map1.put("flag_row", true);
                }

                //按权重折算得分
                BigDecimal finaScore = score.multiply(scoringmetric.getBigDecimal("yem_weight")).divide(new BigDecimal(100));

                addNew.set("yem_score",finaScore);

                // The total accumulates the raw, unweighted score. For example, rows of -15 and
                // -50 give -65, and the final total is 100 - 65 = 35.00.
                totalscore = totalscore.add(score);
            }

            //指标类型为C时直接标记为感性
            if (pointerType.equals("C")) {
                // Type C rubrics are never calculated and are always flagged for manual judgement.
                map1.put("flag_row", true);
            }

            if (map1.containsKey("flag_row")) {//存在
                //获取一行的结果
                Boolean flag_row = (Boolean) map1.get("flag_row");

                // Any flagged row marks itself as perceptual and turns the overall flag on. The
                // flag never goes back to false within one call.
                if (flag_row) { //是否感性指标
                    addNew.set("yem_isperson", true);
                    flag = true;// 感性得分标识
                }
            }
        }

        //总分数
        totalscore = totalscore.add(new BigDecimal(100));
        // Positive row scores can push the total above 100, so it is capped. For example, rows
        // summing to +10 give 110, which becomes 100.
        if (totalscore.compareTo(new BigDecimal(100)) > 0){
            totalscore = new BigDecimal(100);
        }

        // Rounded to two decimals, half-up, so totals such as 87.345 are stored as 87.35.
        totalscore = totalscore.setScale(2, BigDecimal.ROUND_HALF_UP);

        map.put("totalscore", totalscore);
        map.put("flag", flag);

        return map;
    }

    /**
     * 被告累计金额
     * @param merchantApply
     * @param addNew
     * @param score
     * @param map1
     * @return
     */
    public static BigDecimal getAp(DynamicObject merchantApply, DynamicObject addNew, BigDecimal score, Map<String, Object> map1) {

        // Deducts 5 points for each defendant record. For example, 3 records give -15. The row is
        // flagged when there are more than 5 records or the amount exceeds 2,000,000, and the
        // deduction still applies when flagged.
        int qty = merchantApply.getInt("yem_ap");
        BigDecimal amount = merchantApply.getBigDecimal("yem_ap_amount");

        // qty * 5 is an int product, and the subtraction starts from the score passed in, which is
        // zero from score.
        score = score.subtract(new BigDecimal(qty * 5));

        if (qty > 5 || amount.compareTo(new BigDecimal(2000000)) > 0) {
            map1.put("flag_row", true);
        }
        addNew.set("yem_specificoptions", String.format("存在%s条记录和所涉金额%s", qty, amount));
        return score;
    }

    /**
     * 执行案件列示累计金额
     * @param merchantApply
     * @param addNew
     * @param score
     * @param map1
     * @return
     */
    public static BigDecimal getEp(DynamicObject merchantApply, DynamicObject addNew, BigDecimal score, Map<String, Object> map1) {
        // Same rule as getAp, applied to the enforcement-case count and amount: -5 for each
        // record, flagged above 5 records or above 2,000,000.
        int qty = merchantApply.getInt("yem_ep");
        BigDecimal amount = merchantApply.getBigDecimal("yem_ep_amount");

        score = score.subtract(new BigDecimal(qty * 5));

        if (qty > 5 || amount.compareTo(new BigDecimal(2000000)) > 0) {
            map1.put("flag_row", true);
        }
        addNew.set("yem_specificoptions", String.format("存在%s条记录和所涉金额%s", qty, amount));
        return score;
    }

    /**
     * 失信被执行人
     * @param merchantApply
     * @param addNew
     * @param score
     * @param map1
     * @return
     */
    public static BigDecimal getJa(DynamicObject merchantApply, DynamicObject addNew, BigDecimal score, Map<String, Object> map1) {
        // Dishonest-debtor records are either flagged or deducted, not both. More than 2 records
        // or an amount above 5,000,000 flags the row and adds no deduction. Otherwise each record
        // costs 10 points, so 2 records give -20.
        int qty = merchantApply.getInt("yem_ja");
        BigDecimal amount = merchantApply.getBigDecimal("yem_ja_amount");

        if (qty > 2 || amount.compareTo(new BigDecimal(5000000)) > 0) {
            map1.put("flag_row", true);
        } else {
            score = score.subtract(new BigDecimal(qty * 10));
        }
        addNew.set("yem_specificoptions", String.format("存在%s条记录和所涉金额%s", qty, amount));
        return score;
    }

    /**
     * 执行人
     * @param merchantApply
     * @param addNew
     * @param score
     * @param map1
     * @return
     */
    public static BigDecimal getEpc(DynamicObject merchantApply, DynamicObject addNew, BigDecimal score, Map<String, Object> map1) {
        // The flag is set above 5 records or above 1,000,000. A deduction of 5 for each record
        // applies only from 2 records up. For example, 1 record gives 0, 2 give -10 and 6 give -30
        // and are also flagged.
        int qty = merchantApply.getInt("yem_executedpersonqty");
        BigDecimal amount = merchantApply.getBigDecimal("yem_executedpersonamt");

        //大于五或者金额大于100W
        if (qty > 5 || amount.compareTo(new BigDecimal(1000000)) > 0) {
            map1.put("flag_row", true);
        }

        if (qty >= 2) {
            score = score.subtract(new BigDecimal(qty * 5));
        }

        addNew.set("yem_specificoptions", String.format("存在%s条记录和所涉金额%s", qty, amount));
        return score;
    }

    /**
     * 累计逾期金额,最长逾期时间
     * @param merchantApply
     * @param addNew
     * @param score
     * @param map1
     * @return
     */
    public static BigDecimal getUpoverdue(DynamicObject merchantApply, DynamicObject addNew, BigDecimal score, Map<String, Object> map1) {
        // Two independent deductions are added together. An amount of at least 30,000,000 costs 40
        // and one from 10,000,000 up costs 20. An overdue time of at least 180 costs 40, 90 to 179
        // costs 30, 60 to 89 costs 20 and 30 to 59 costs 10. For example, 15,000,000 and 100 give
        // -50. This helper never flags the row.
        BigDecimal amount = merchantApply.getBigDecimal("yem_addupoverdueamt");//累计逾期金额

        int time = merchantApply.getInt("yem_longoverduetime");//最长逾期时间

        if (amount.compareTo(new BigDecimal(30000000)) >= 0) {

            score = score.subtract(new BigDecimal(40));

        } else if (amount.compareTo(new BigDecimal(10000000)) >= 0 && amount.compareTo(new BigDecimal(30000000)) < 0) {

            score = score.subtract(new BigDecimal(20));
        }

        if (time >= 180) {

            score = score.subtract(new BigDecimal(40));

        } else if (time >= 90 && time < 180) {

            score = score.subtract(new BigDecimal(30));

        } else if (time >= 60 && time < 90) {

            score = score.subtract(new BigDecimal(20));

        } else if (time >= 30 && time < 60) {

            score = score.subtract(new BigDecimal(10));
        }
        addNew.set("yem_specificoptions", String.format("逾期金额为%s和最长逾期时间为%s", amount, time));
        return score;
    }

    /**
     * 买卖合同纠纷,仓储合同纠纷,身份为被告纠纷
     * @param merchantApply
     * @param addNew
     * @param score
     * @param map1
     * @return
     */
    public static BigDecimal getCivilAction(DynamicObject merchantApply, DynamicObject addNew, BigDecimal score, Map<String, Object> map1) {
        // Only the defendant count reduces the score, by 5 for each record from 2 records up, so 4
        // gives -20. The buy-sell and storage counts only influence the flag, which is set above
        // 5, above 3 or above 5 respectively.
        int buysellqty = merchantApply.getInt("yem_buysellqty");//买卖合同纠纷
        int keepgrainqty = merchantApply.getInt("yem_keepgrainqty");//仓储合同纠纷
        int asdefendant = merchantApply.getInt("yem_asdefendant");//身份为被告纠纷

        if (buysellqty > 5 || keepgrainqty > 3 || asdefendant > 5) {
            map1.put("flag_row", true);
        }

        if (asdefendant >= 2) {

            score = score.subtract(new BigDecimal(5).multiply(new BigDecimal(asdefendant)));
        }

        addNew.set("yem_specificoptions", String.format("存在%s条买卖合同纠纷记录，存在%s条仓储合同纠纷记录，存在%s条身份为被告的记录", buysellqty, keepgrainqty, asdefendant));

        return score;
    }

    /**
     * 企业年报--最近一年净资产，最近一年净利润
     * @param merchantApply
     * @param addNew
     * @param score
     * @param map1
     * @return
     */
    private static BigDecimal getLatelyYear(DynamicObject merchantApply, DynamicObject addNew, BigDecimal score, Map<String, Object> map1) {
        // A year of 0 is treated as "no annual report found": the row is flagged and no points are
        // deducted.
        int yem_latelyyear = merchantApply.getInt("yem_latelyyear");//企业年报年份

        BigDecimal yem_latelynetassets = merchantApply.getBigDecimal("yem_latelynetassets");//企业年报--最近一年净资产

        BigDecimal yem_latelynetprofit = merchantApply.getBigDecimal("yem_latelynetprofit");//企业年报--最近一年净利润

        if (yem_latelyyear == 0){

            map1.put("flag_row", true);
            addNew.set("yem_specificoptions","未查询到往年企业年报");
        }else {
        //-100至0 负百
            if (yem_latelynetassets.compareTo(new BigDecimal("-100")) >= 0 && yem_latelynetassets.compareTo(BigDecimal.ZERO) < 0){
                // The net-asset bands replace the score instead of subtracting from it: -100 up to
                // 0 gives -20, -500 up to -100 gives -50 and flags the row, and below -500 gives
                // -70 and flags the row. Zero or positive assets leave the incoming score.
                score = new BigDecimal("-20");
            }else if(yem_latelynetassets.compareTo(new BigDecimal("-500")) >= 0 && yem_latelynetassets.compareTo(new BigDecimal("-100")) < 0){ //-500-100 负五百
                score = new BigDecimal("-50");
                map1.put("flag_row", true);
            }else if (yem_latelynetassets.compareTo(new BigDecimal("-500")) < 0){//小于负五百
                score = new BigDecimal("-70");
                map1.put("flag_row", true);
            }

            //不大于负两千
            if (yem_latelynetprofit.compareTo(new BigDecimal("-2000")) <= 0){
                score = score.add(new BigDecimal("-50"));
                map1.put("flag_row", true);
            }

            addNew.set("yem_specificoptions",String.format("企业年报最近年份%s年，净资产%s万元，净利润%s万元",yem_latelyyear,yem_latelynetassets,yem_latelynetprofit));

        }
        return score;
    }

    /**
     * 设立以来增资
     * @param merchantApply
     * @param addNew
     * @param score
     * @param map1
     * @return
     */
    public static BigDecimal getSubAmt(DynamicObject merchantApply, DynamicObject addNew, BigDecimal score, Map<String, Object> map1) {

        // Capital increases of at least 5000 cost 10 points. For example, 5000 gives -10 and 4999
        // gives 0. The row is never flagged.
        BigDecimal dcentryQty = merchantApply.getBigDecimal("yem_subamt");
        //金额不小于5000
        if (dcentryQty.compareTo(new BigDecimal(5000)) >= 0){
            score = score.subtract(new BigDecimal(10));
        }

        addNew.set("yem_specificoptions",dcentryQty + "");
        return score;
    }

    /**
     * 获取对应的商户评分方案
     * @param merchantsType
     * @param moreclienttype
     * @return
     */
    public static DynamicObject getScoringScheme(String merchantsType,String moreclienttype){

        // Returns the scheme for the given merchant type and client type, or null when none
        // exists. The newest scheme marked yem_default wins, and if none is marked default the
        // newest scheme is used.
        DynamicObject scoringScheme = null;

        String selectfields = DynamicObjectUtil.getSelectfields("yem_cm_scoringscheme",false);
        // The metric entry's fields are added to the selected fields so that score can iterate
        // yem_scoringmetrics on the returned object.
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields,"yem_cm_scoringscheme","yem_scoringmetrics",false);

        // The "createtime desc" order is what makes both the default search and the fallback pick
        // the most recently created scheme.
        DynamicObject[] scoringSchemes = BusinessDataServiceHelper.load("yem_cm_scoringscheme",selectfields, new QFilter[]{
                new QFilter("yem_merchantstype", "=", merchantsType),
                new QFilter("yem_moreclienttype", "=", moreclienttype)}, "createtime desc");

        for (DynamicObject scorinScheme : scoringSchemes) {
            if (scorinScheme.getBoolean("yem_default")){
                scoringScheme = scorinScheme;
                break;
            }
        }
        // The length check keeps an empty result from causing an index error. Null is then
        // returned and createMerchantRating throws.
        if (scoringScheme == null && scoringSchemes.length > 0){
            scoringScheme = scoringSchemes[0];
        }

        return scoringScheme;
    }


}
