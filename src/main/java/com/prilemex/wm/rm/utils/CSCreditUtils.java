/*
 * Merges a credit-limit application into the trader credit files. For each historical credit row
 * it finds the matching non-voided files, using the historical application's org, quota type and
 * limit nature plus the trader. It records each trader's limit and used amount once, then voids
 * those files. It then builds one new file from the application, carrying forward used amounts for
 * traders still listed, and writes separate release files for dropped traders that still have
 * usage. Every generated file goes through saveCreditFile, which saves, submits and audits in that
 * order and throws on the first failed step.
 */
package com.prilemex.wm.rm.utils;

import com.prilemex.wm.utils.BigDecimalUtils;
import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description: 客商授信档案工具类
 */
public class CSCreditUtils {

    /**
     * Entity key used for every load, creation, save and operation in this class.
     */
    private static String yem_cs_credit_file ="yem_cs_credit_file";
    /** 汇率表(ERT-03) */
    public static Long exchangeRateTableId;
    static {
        // Runs once when the class loads; if no rate table has that number, the id becomes 0
        // rather than null.
        DynamicObject exchangeRateTable = BusinessDataServiceHelper.loadSingle("bd_exratetable", "id", new QFilter("number","=" , "ERT-03").toArray());
        exchangeRateTableId = exchangeRateTable==null?0L:exchangeRateTable.getLong("id");
    }



    /**
     * 合并客商授信档案单
     * @param limit_application 授信额度申请单
     */
    public static void merge_cs_credit_file(DynamicObject limit_application) {

        DynamicObject yem_group =  limit_application.getDynamicObject("yem_group");
        // 取得本次授信的基本信息
        DynamicObject org = limit_application.getDynamicObject("yem_department");//授信主体
        DynamicObject yem_currency = limit_application.getDynamicObject("yem_limitcurrency");//币别
        String yem_quota_type = limit_application.getString("yem_controltype");//额度类型
        String yem_limit_nature = limit_application.getString("yem_limitnatures");//额度性质
        Date yem_date_limit = limit_application.getDate("yem_termofvalidity");//有效期
        BigDecimal yem_amount_s = limit_application.getBigDecimal("yem_newcreditlimit");//新增额度,额度总量
        // Starts at zero and only grows by used amounts carried over from old files for traders
        // that the new application still lists.
        BigDecimal yem_used_amount_s = BigDecimal.ZERO;//授信总额已用
        BigDecimal yem_available_amount_s = BigDecimal.ZERO;//授信总额可用

        // 取得客商明细中 各个客商额度使用信息
        Map<String,List<Object>> map = new HashMap<>();

        // Each row here drives a lookup of old files. The map above keys each old trader entry as
        // type_id and holds, in order, type, trader object, individual limit and used amount. The
        // later get(0) to get(3) reads depend on that order.
        DynamicObjectCollection entry_s = limit_application.getDynamicObjectCollection("yem_historicreditpr");//历史授信明细
        // 循环历史授信明细
        for (int i = 0; i < entry_s.size(); i++) {
            DynamicObject entry = (DynamicObject) entry_s.get(i);
            // 取得历史授信明细的基本信息
            String yem_quota_type_his = "";//额度类型
            String yem_limit_nature_his = "";//额度性质
            Long orgId = 0L;//授信主体
            // 取得历史授信记录
            DynamicObject newhistorycredit = entry.getDynamicObject("yem_newhistorycredit");
            // A row without a history reference yields id 0; the null check below covers the case
            // where nothing is loaded for the id.
            Long newhistorycreditId = YEM.isNotEmpty(newhistorycredit) ?newhistorycredit.getLong("id"):0L;
            // 查询历史授信额度申请信息
            DynamicObject creditapp = BusinessDataServiceHelper.loadSingle(newhistorycreditId,"yem_creditapp");
            if(creditapp != null){
                yem_quota_type_his =creditapp.getString("yem_controltype");//额度类型
                yem_limit_nature_his = creditapp.getString("yem_limitnatures");//额度性质
                DynamicObject department = creditapp.getDynamicObject("yem_department");//授信主体
                orgId = YEM.isNotEmpty(department)?department.getLong("id"):0L;
            }

            String type = entry.getString("yem_cusorsup"); //客商类型
            DynamicObject obj = entry.getDynamicObject("yem_tradername");
            // 查询客商授信档案，构造过滤条件
            QFilter qFilter = new QFilter("org", "=", orgId);//授信主体
            qFilter.and(new QFilter("yem_isvoided", "=", false));//作废
            qFilter.and(new QFilter("yem_cscf_cs_entry.yem_cs_type", "=", type));
            // The row must have a trader, otherwise getPkValue is called on null.
            qFilter.and(new QFilter("yem_cscf_cs_entry.yem_cs_value", "=", obj.getPkValue()));
            // Quota type and nature come from the historical application, not the current one, so
            // the matched files are those the history row belongs to.
            qFilter.and(new QFilter("yem_quota_type", "=", yem_quota_type_his));//额度类型
            qFilter.and(new QFilter("yem_limit_nature", "=", yem_limit_nature_his));//额度性质

            // Only a few header fields are loaded here, which is why each hit is reloaded in full
            // before its entries are read.
            DynamicObject[] bill_s = BusinessDataServiceHelper.load(yem_cs_credit_file, "id,billno,billstatus,yem_isvoided", new QFilter[] {qFilter});

            for (int j = 0; j < bill_s.length; j++) {
                // 取得客商授信档案信息
                DynamicObject bill = bill_s[j];
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),bill.getDynamicObjectType().getName());

                DynamicObjectCollection yem_cscf_cs_entry_s = bill.getDynamicObjectCollection("yem_cscf_cs_entry");
                for (int k = 0; k < yem_cscf_cs_entry_s.size(); k++) {
                    // 取得客商档案基本信息
                    DynamicObject yem_cscf_cs_entry = (DynamicObject)yem_cscf_cs_entry_s.get(k);
                    String yem_cs_type = yem_cscf_cs_entry.getString("yem_cs_type");
                    DynamicObject yem_cs_value = yem_cscf_cs_entry.getDynamicObject("yem_cs_value");
                    // An entry with an empty trader throws here.
                    long yem_cs_value_id = yem_cs_value.getLong("id");
                    BigDecimal yem_cs_individual_limit = yem_cscf_cs_entry.getBigDecimal("yem_cs_individual_limit");
                    BigDecimal yem_cs_used_amount = yem_cscf_cs_entry.getBigDecimal("yem_cs_used_amount");
                    // 记录客商已使用额度，以被后续本次授信客商合并
                    String key = yem_cs_type +"_"+ yem_cs_value_id;
                    // The first occurrence wins. If one trader appears in several matched files,
                    // or two history rows match the same file, later limits and used amounts are
                    // ignored.
                    if(!map.containsKey(key)){
                        List<Object> list = new ArrayList<>();
                        list.add(yem_cs_type);
                        list.add(yem_cs_value);
                        list.add(yem_cs_individual_limit);
                        list.add(yem_cs_used_amount);
                        map.put(key,list);
                    }
                }
                // 作废
                bill.set("yem_isvoided",true);
                // Voiding uses a plain save, with no submit or audit. It runs before the new file
                // is built, so it has already happened if the total check further down throws.
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }

        }

        // 创建一张新的客商授信档案
        DynamicObject newbill = BusinessDataServiceHelper.newDynamicObject(yem_cs_credit_file);
        // Links the new file back to the application by its primary key.
        newbill.set("yem_creditappid", limit_application.getPkValue());
        newbill.set("org",org);
        newbill.set("yem_group",yem_group);
        newbill.set("yem_currency",yem_currency);
        newbill.set("yem_quota_type",yem_quota_type);
        newbill.set("yem_limit_nature",yem_limit_nature);
        newbill.set("yem_amount_s",yem_amount_s);
        newbill.set("yem_date_limit",yem_date_limit);
        DynamicObjectCollection yem_cscf_cs_entry_s = newbill.getDynamicObjectCollection("yem_cscf_cs_entry");
        DynamicObjectCollection cycleentryfiles = newbill.getDynamicObjectCollection("yem_cycleentryfile");
        DynamicObjectCollection traderInfors = limit_application.getDynamicObjectCollection("yem_traderinfor");//授信客商
        DynamicObjectCollection cycleentrys = limit_application.getDynamicObjectCollection("yem_cycleentry");//周期明细


        // 循环授信客商信息
        for (DynamicObject traderInfor : traderInfors) {
            // 取得客商类型
            String type = traderInfor.getString("yem_cusorsupn_n");
            // 取得客商，用其id与map中记录匹配
            DynamicObject obj = traderInfor.getDynamicObject("yem_tradername_n");
            // Each trader row must have a trader object.
            long id = obj.getLong("id");
            // Same key format as the map, so a kept trader finds its old entry; for example, type
            // t with trader id 42 gives "t_42".
            String key = type +"_"+ id;
            // 取得合并前客商已使用额度 来与传入的对应客商合并
            List<Object> list = map.get(key);
            // 没有记录，该客商当前额未使用
            BigDecimal yem_cs_used_amount = BigDecimal.ZERO;
            if(list != null){
                // 找到先删除
                map.remove(key);
                yem_cs_used_amount = BigDecimalUtils.toBigDecimal(list.get(3));
                // Running total at scale 10; for example, kept traders with old used amounts 300
                // and 200 give 500.
                yem_used_amount_s = BigDecimalUtils.add(yem_used_amount_s, yem_cs_used_amount, 10);
            }
            // 取得 个体额度
            BigDecimal individuallimit = traderInfor.getBigDecimal("yem_individuallimit");
            // 取得当前客商类型
            String yem_cs_type = traderInfor.getString("yem_cusorsupn_n");
            // 取得当前客商
            DynamicObject yem_cs_value = traderInfor.getDynamicObject("yem_tradername_n");
            // 记录当前客商的个体额度、已使用额度信息
            DynamicObject yem_cscf_cs_entry = yem_cscf_cs_entry_s.addNew();
            yem_cscf_cs_entry.set("yem_cs_type",yem_cs_type);
            yem_cscf_cs_entry.set("yem_cs_value",yem_cs_value);
            yem_cscf_cs_entry.set("yem_cs_individual_limit",individuallimit);
            // The individual limit comes from the new application, while the used amount comes
            // from the old file or is zero.
            yem_cscf_cs_entry.set("yem_cs_used_amount",yem_cs_used_amount);
        }


        // 取得周期明细信息，保存到档案的周期明细中
        for (DynamicObject cycleentry : cycleentrys) {
            // Copies the seven cycle columns from each application cycle row as they are.
            DynamicObject addNew = cycleentryfiles.addNew();
            addNew.set("yem_material_c",cycleentry.get("yem_material_c"));
            addNew.set("yem_spot_c",cycleentry.get("yem_spot_c"));
            addNew.set("yem_longterm_c",cycleentry.get("yem_longterm_c"));
            addNew.set("yem_marginratio_c",cycleentry.get("yem_marginratio_c"));
            addNew.set("yem_spot_s_c",cycleentry.get("yem_spot_s_c"));
            addNew.set("yem_longterm_s_c",cycleentry.get("yem_longterm_s_c"));
            addNew.set("yem_sellcreditscale_c",cycleentry.get("yem_sellcreditscale_c"));
        }




        // 校验并计算授信总额已用、可用
        if(yem_amount_s.compareTo(yem_used_amount_s)<0){
            // For example, a total of 1000 with 500 used passes and leaves 500 available. A total
            // of 400 with 500 used throws before any new file is saved.
            throw new KDBizException("授信总额小于已用授信，请检查。");
        }
        // Available is total minus used at scale 10, so it is never negative after the check
        // above.
        yem_available_amount_s = BigDecimalUtils.sub(yem_amount_s,yem_used_amount_s, 10);
        newbill.set("yem_used_amount_s",yem_used_amount_s);
        newbill.set("yem_available_amount_s",yem_available_amount_s);





        // 针对前端界面未授信客商进行记录（意味着在客商档案里，删除了一些授信客商）
        Iterator<String> iterator = map.keySet().iterator();
        // Only traders left over from the matching loop remain, meaning those in old files but
        // absent from this application.
        while (iterator.hasNext()){
            // 取得授信客商
            String key = iterator.next().toString();
            List<Object> list = map.get(key);
            // Reads the list by position; the order must match how the list was filled in the
            // matching loop.
            String yem_cs_type = list.get(0).toString();
            DynamicObject yem_cs_value = (DynamicObject)list.get(1);
            BigDecimal yem_cs_individual_limit = BigDecimalUtils.toBigDecimal(list.get(2));
            BigDecimal yem_cs_used_amount = BigDecimalUtils.toBigDecimal(list.get(3));

            // 只有已用大于0才进行保存、提交、审核的记录
            if(yem_cs_used_amount.compareTo(BigDecimal.ZERO)>0){
                // 新建释放单据
                DynamicObject newRepealbill = BusinessDataServiceHelper.newDynamicObject(yem_cs_credit_file);
                // The release file copies the current application's header and the new file's
                // totals, but not the group or the application id.
                newRepealbill.set("org",org);//授信主体
                newRepealbill.set("yem_currency",yem_currency);//币别
                newRepealbill.set("yem_quota_type",yem_quota_type);//额度类型
                newRepealbill.set("yem_limit_nature",yem_limit_nature);//额度性质
                newRepealbill.set("yem_amount_s",yem_amount_s);//授信总额
                newRepealbill.set("yem_used_amount_s",yem_used_amount_s);//授信总额已用
                newRepealbill.set("yem_available_amount_s",yem_available_amount_s);//授信总额可用
                newRepealbill.set("yem_date_limit",yem_date_limit);//有效期


                DynamicObjectCollection yem_cscf_cs_entry_s_repeal = newRepealbill.getDynamicObjectCollection("yem_cscf_cs_entry");
                DynamicObject yem_cscf_cs_entry = yem_cscf_cs_entry_s_repeal.addNew();
                yem_cscf_cs_entry.set("yem_cs_type",yem_cs_type);//客商类型
                yem_cscf_cs_entry.set("yem_cs_value",yem_cs_value);//客商
                yem_cscf_cs_entry.set("yem_cs_individual_limit",yem_cs_individual_limit);//授信额度
                yem_cscf_cs_entry.set("yem_cs_used_amount",yem_cs_used_amount);//已用授信

                newRepealbill.set("billstatus","A");// 暂存
                // This flag is what distinguishes a release file from the main merged file.
                newRepealbill.set("yem_releaserepeal",true);// 标记为释放单据

                // 保存自动生成的客商授信档案
                saveCreditFile(newRepealbill);
            }
        }

        // 保存及提交审核
        newbill.set("billstatus","A");// 暂存
        // The main merged file is saved last, after all release files.
        saveCreditFile(newbill);
    }


    /**
     * 保存及提交审核
     * @param newBill 客商授信档案单
     */
    public static void saveCreditFile(DynamicObject newBill){

        // The current user is set as creator, modifier and auditor. Each new Date is taken
        // separately, so the three times may differ slightly.
        newBill.set("creator",RequestContext.get().getCurrUserId());
        newBill.set("modifier",RequestContext.get().getCurrUserId());
        newBill.set("auditor",RequestContext.get().getCurrUserId());
        newBill.set("createtime",new Date());
        newBill.set("modifytime",new Date());
        newBill.set("auditdate",new Date());

        // The same option set, with each flag passed as the string "true", is used for the save,
        // submit and audit steps.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("strictvalidation", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));

        // 保存
        OperationResult result_save = SaveServiceHelper.saveOperate(yem_cs_credit_file,new DynamicObject[]{newBill},option);
        if(!result_save.isSuccess()){
            String errMessage = result_save.getMessage();
            List<IOperateInfo> operateInfo = result_save.getAllErrorOrValidateInfo();
            for (IOperateInfo tempOperateInfo : operateInfo){
                // The error text is the top message followed by each error or validation message
                // joined with ";", for example "msg;e1;e2".
                errMessage = errMessage + ";" + tempOperateInfo.getMessage();
            }
            throw new KDBizException("合并客商授信档案单时保存失败："+errMessage);
        }

        // 提交
        OperationResult result_submit = OperationServiceHelper.executeOperate("submit", yem_cs_credit_file, new Object[]{result_save.getSuccessPkIds().get(0)},option);// 客商档案提交
        if(!result_submit.isSuccess()){
            String errMessage = result_submit.getMessage();
            List<IOperateInfo> operateInfo = result_submit.getAllErrorOrValidateInfo();
            for (IOperateInfo tempOperateInfo : operateInfo){
                errMessage = errMessage + ";" + tempOperateInfo.getMessage();
            }
            throw new KDBizException("合并客商授信档案单时提交失败："+errMessage);
        }

        // 审核
        OperationResult result_audit = OperationServiceHelper.executeOperate("audit", yem_cs_credit_file, new Object[]{result_submit.getSuccessPkIds().get(0)},option);// 客商档案审核
        if(!result_audit.isSuccess()){
            String errMessage = result_audit.getMessage();
            List<IOperateInfo> operateInfo = result_audit.getAllErrorOrValidateInfo();
            for (IOperateInfo tempOperateInfo : operateInfo){
                errMessage = errMessage + ";" + tempOperateInfo.getMessage();
            }
            throw new KDBizException("合并客商授信档案单时审核失败："+errMessage);
        }

    }

}
