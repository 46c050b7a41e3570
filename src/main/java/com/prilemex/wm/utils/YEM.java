/*
 * Static helpers built on the platform's request context, metadata cache, base-data services and
 * client view. They read the current user and org, build operate options and error text, convert
 * unit and exchange rates, recolor controls, grid rows and cells, send messages, test values for
 * emptiness and read combo items. The larger part keeps a "bos_assistantdata_detail" record in
 * step with bills, matched by contract (the bill's billno) and the batch type from getBatchType.
 * createData dispatches on the operation key: audit calls sourceCreateData for version 1 bills,
 * and delete removes the matching record. alterationUpdateData does the same through a change
 * bill's master bill, and no state is shared between calls.
 */
package com.prilemex.wm.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cas.helper.OperateServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 通用方法
 * @desc 通用方法
 */
public class YEM {

    /**
     * 上下文
     */
    public static RequestContext requestContext() {
        // Every helper below that needs the current user, org or user name gets it through this
        // call, so they all read the same request context.
        return RequestContext.get();
    }

    /**
     * 当前登录人
     */
    public static long getCurrentUserId() {
        RequestContext ctx = YEM.requestContext();
        return ctx.getCurrUserId();
    }

    /**
     * 当前登录人组织
     */
    public static long getCurrentOrgId() {
        RequestContext ctx = YEM.requestContext();
        return ctx.getOrgId();
    }

    /**
     * 获取用户可切换的授权组织
     */
    public static HasPermOrgResult getUserChangeAbleOrg() {
        // The result's permitted org ids are what getUserChangeAbleOrgIds returns.
        return UserServiceHelper.getUserChangeAbleOrg(getCurrentUserId(), true);
    }

    /**
     * 获取用户可切换的授权组织id集合
     */
    public static List<Long> getUserChangeAbleOrgIds() {
        return getUserChangeAbleOrg().getHasPermOrgs();
    }

    /**
     * 获取实体元数据
     */
    public static MainEntityType getDataEntityType(String entityKey) {
        return EntityMetadataCache.getDataEntityType(entityKey);
    }

    /**
     * 操作参数
     */
    public static OperateOption getOption() {
        // Each call creates a new option, so variables set on one result never affect another.
        return OperateOption.create();
    }

    /**
     * 操作参数（不显示消息）
     */
    public static OperateOption getOptionNoMsg() {
        OperateOption option = getOption();
        // Option variables are stored as strings, so the boolean is passed as the text "false"
        // under the "isshowmessage" key.
        option.setVariableValue("isshowmessage", Boolean.toString(false));
        return option;
    }

    /**
     * 拼接错误信息以供显示
     */
    public static String getOpMsg(OperationResult opResult) {
        // A null result gives an empty string rather than null, so callers can concatenate it or
        // pass it to an exception directly.
        if (opResult == null) {
            return "";
        }
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        String msg = opResult.getMessage();
        // Appends "原因:" before the first item and numbers each item. For example, summary "保存失败"
        // with infos "A" and "B" gives "保存失败原因:1、A 2、B ", and with no infos the summary is
        // returned unchanged.
        for (int i = 0; i < allErrorOrValidateInfo.size(); i++) {
            IOperateInfo iOperateInfo = allErrorOrValidateInfo.get(i);
            msg = i == 0 ? msg + "原因:" : msg;
            msg = msg + String.format("%s、%s ", i + 1, iOperateInfo.getMessage());
        }
        return msg;
    }

    /**
     * Prints the full stack trace, including any cause chain, into an in-memory writer so it can
     * be logged or shown as one string.
     */
    public static String exceptionToStr(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        //将出错的栈信息输出到打印流中
        e.printStackTrace(pw);
        String error = sw.toString();
        return error;
    }

    /**
     * 获取物料单位换算率
     * 从srcUnit的单位到desUnit的单位
     */
    public static BigDecimal getUnitRate(Object material, Object srcUnit, Object desUnit) {

        // Zero is the result for any missing argument or missing conversion, so callers must check
        // for zero before multiplying by the rate.
        BigDecimal unitRate = BigDecimal.ZERO;
        if (material == null || srcUnit == null || desUnit == null) {
            return unitRate;
        }

        // Each argument may be a DynamicObject, whose "id" is read, or a numeric string, which is
        // parsed as Long; anything else is cast to Long.
        Long materialId = material instanceof DynamicObject ? ((DynamicObject) material).getLong("id") : (material instanceof String ? Long.valueOf((String) material) : (Long) material);
        Long srcUnitId = srcUnit instanceof DynamicObject ? ((DynamicObject) srcUnit).getLong("id") : (srcUnit instanceof String ? Long.valueOf((String) srcUnit) : (Long) srcUnit);
        Long desUnitId = desUnit instanceof DynamicObject ? ((DynamicObject) desUnit).getLong("id") : (desUnit instanceof String ? Long.valueOf((String) desUnit) : (Long) desUnit);

        // Identical units return one without a lookup, even when no conversion record exists for
        // the material.
        if (srcUnitId.longValue() == desUnitId.longValue()) {
            return BigDecimal.ONE;
        }

        DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);

        // A missing conversion record or a zero numerator returns zero instead of a rate.
        if (muConv == null || muConv.getInt("numerator") == 0) {
            return unitRate;
        }

        // The rate is numerator divided by denominator, rounded half up to 10 decimals. For
        // example, 1 over 3 gives 0.3333333333, and 12 over 1 gives 12.0000000000.
        unitRate = new BigDecimal(muConv.getInt("numerator")).divide(new BigDecimal(muConv.getInt("denominator")), 10, BigDecimal.ROUND_HALF_UP);

        return unitRate;
    }

    /**
     * 获取币别汇率
     */
    public static BigDecimal getExchangeRate(Object exchangeRateTable, Object sourceCurrency, Object targetCurrency, Date date) {

        // Zero signals missing input here, just as it does in getUnitRate.
        BigDecimal exchangeRate = BigDecimal.ZERO;
        if (exchangeRateTable == null || sourceCurrency == null || targetCurrency == null) {
            return exchangeRate;
        }
        // A null date is replaced by the current time, so the rate in effect now is used.
        date = date == null ? new Date() : date;

        // The table and the two currencies accept the same DynamicObject, string or Long forms as
        // getUnitRate.
        Long exchangeRateTableId = exchangeRateTable instanceof DynamicObject ? ((DynamicObject) exchangeRateTable).getLong("id") : (exchangeRateTable instanceof String ? Long.valueOf((String) exchangeRateTable) : (Long) exchangeRateTable);
        Long sourceCurrencyId = sourceCurrency instanceof DynamicObject ? ((DynamicObject) sourceCurrency).getLong("id") : (sourceCurrency instanceof String ? Long.valueOf((String) sourceCurrency) : (Long) sourceCurrency);
        Long targetCurrencyId = targetCurrency instanceof DynamicObject ? ((DynamicObject) targetCurrency).getLong("id") : (targetCurrency instanceof String ? Long.valueOf((String) targetCurrency) : (Long) targetCurrency);

        // sourceCurrency和targetCurrency币别一样时
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }

        // Looks up the rate in the given table for the date; a null answer is turned into zero on
        // return.
        exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, date);

        return exchangeRate == null ? BigDecimal.ZERO : exchangeRate;
    }

    /**
     * 更改控件背景及字体颜色
     *
     * @param view
     * @param key       更改的控件
     * @param backColor 背景色
     * @param foreColor 字体颜色
     */
    public static void changeCtlColor(IFormView view, String key, String backColor, String foreColor) {
        // The "bc" and "fc" keys carry the background and font colors that updateControlMetadata
        // applies to the control named by key.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("bc", backColor);
        paramMap.put("fc",foreColor);
        view.updateControlMetadata(key, paramMap);
    }

    /**
     * 更改控件背景颜色
     *
     * @param view
     * @param key       更改的控件
     * @param backColor 背景色
     */
    public static void changeCtlColor(IFormView view, String key, String backColor ) {
        // Only "bc" is sent, so the control's font color is left as it was.
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("bc", backColor);
        view.updateControlMetadata(key, paramMap);
    }

    /**
     * 更改分录行颜色
     *
     * @param view
     * @param entryKey 分录字段标识
     * @param index 行号
     * @param backColor 背景色
     * @param foreColor 字体颜色
     */
    public static void changeRowColor(IFormView view, String entryKey,int index, String backColor,String foreColor) {
        // Wraps the single row index in an array and delegates, so both overloads send the same
        // client action.
        changeRowColor(view,entryKey,new int[]{index},backColor,foreColor);
    }

    /**
     * 更改分录行颜色
     *
     * @param view
     * @param entryKey 分录字段标识
     * @param indexs 行号
     * @param backColor 背景色
     * @param foreColor 字体颜色
     */
    public static void changeRowColor(IFormView view, String entryKey,int[] indexs, String backColor,String foreColor) {
        // The row style is sent through the view's client proxy as a control method on the grid
        // named entryKey, giving every listed row the same back and fore colors.
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);

        ClientActions.createRowStyleBuilder().setRows(indexs)
               .setBackColor(backColor)
                .setForeColor(foreColor)
                .buildStyle()
                .build()
                .invokeControlMethod(proxy, entryKey);
    }

    /**
     * 更改分录单元格颜色
     *
     * @param view
     * @param entryKey 分录字段标识
     * @param fieldKey 字段标识
     * @param index 行号
     * @param backColor 背景色
     * @param foreColor 字体颜色
     */
    public static void changeCellColor(IFormView view, String entryKey,String fieldKey,int index, String backColor,String foreColor) {
        // Builds one CellStyle for the cell at fieldKey and row index, then sends it through the
        // client proxy to the grid named entryKey.
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        List<CellStyle> cellStyles = new ArrayList<>();
        CellStyle cs = new CellStyle();
        cs.setBackColor(backColor);
        cs.setForeColor(foreColor);
        cs.setFieldKey(fieldKey);
        cs.setRow(index);
        cellStyles.add(cs);
        ClientActions.createCellStyle()
                .addAll(cellStyles)
                .invokeControlMethod(proxy, entryKey);

    }

    /**
     * 更改分录单元格颜色
     *
     * @param view
     * @param entryKey 分录字段标识
     * @param fieldKey 字段标识
     * @param index 行号
     * @param backColor 背景色
     */
    public static void changeCellColor(IFormView view, String entryKey,String fieldKey,int index, String backColor) {
        // Same as the overload above but without a fore color, so only the cell background
        // changes.
        IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        List<CellStyle> cellStyles = new ArrayList<>();
        CellStyle cs = new CellStyle();
        cs.setBackColor(backColor);
        cs.setFieldKey(fieldKey);
        cs.setRow(index);
        cellStyles.add(cs);
        ClientActions.createCellStyle()
                .addAll(cellStyles)
                .invokeControlMethod(proxy, entryKey);
    }

    /**
     * 发送业务数据消息
     *
     * @param receiverslist 接受人id
     * @param type          类型
     * @param title         标题
     * @param msg           内容
     * @param tag           标签
     */
    public static long sendMessage(List<Long> receiverslist, String type, String title, String msg, String tag) {

        // The sender name comes from the current request's user. Receivers, type, title, content
        // and tag are taken from the arguments, and the message center's returned id is passed
        // back.
        RequestContext requestContext = YEM.requestContext();
        String userName = requestContext.getUserName();

        MessageInfo message = new MessageInfo();
        message.setUserIds(receiverslist);
        message.setSenderName(userName);
        message.setType(type);
        message.setTitle(title);
        message.setContent(msg);
        message.setTag(tag);
        return MessageCenterServiceHelper.sendMessage(message);
    }

    /**
     * 判断对象是否为空
     *
     * @param o 要判断的对象
     * @return true, 空，否则false
     */
    public static boolean isEmpty(Object o) {

        // Emptiness depends on type: null, a blank or whitespace-only string, a Long zero, a
        // BigDecimal numerically zero (0.00 too), a zero-length object array, an empty collection,
        // or a DynamicObject whose primary key is null or zero.
        if (o == null) {
            return true;
        }

        if (o instanceof String) {
            return o.toString().trim().length() == 0;
        }

        if (o instanceof Long) {
            return ((Long) o) == 0L;
        }

        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).compareTo(BigDecimal.ZERO) == 0;
        }

        if (o instanceof Object[]) {
            return (((Object[]) o)).length == 0;
        }

        if (!(o instanceof DynamicObject)) {
            // Any other type, such as an Integer zero, counts as not empty, because o is known to
            // be non-null at this point.
            return o instanceof Collection ? ((Collection) o).isEmpty() : o == null;
        }
        DynamicObject obj = (DynamicObject) o;
        return obj.getPkValue() == null || ((Long) obj.getPkValue()) == 0L;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static String substringAfterLast(String str, String symbol) {
        // Returns the text after the last occurrence of symbol, or an empty string when symbol is
        // absent; "a.b.c" with "." gives "c".
        return StringUtils.substringAfterLast(str, symbol);
    }

    public static String substringBeforeLast(String str, String symbol) {
        // Returns the text before the last occurrence of symbol, or the whole string when symbol
        // is absent; "a.b.c" with "." gives "a.b".
        return StringUtils.substringBeforeLast(str, symbol);
    }

    public static String formatInteger(String format, Integer seq) {
        // Applies a printf pattern to the number; "%03d" with 7 gives "007".
        return String.format(format, seq);
    }

    /**
     * 获取下拉字段的选项集合
     *
     * @param dataEntityType 实体类型
     * @param fieldKey       字段标识
     * @param flag           false-主实体类型,true-分录实体类型
     * @param straight       false-以value为键返回name,true-以name为键返回value
     */
    public static Map<String, String> getComboProp(Object dataEntityType, String fieldKey, Boolean flag, Boolean straight) {
        // flag selects whether dataEntityType is cast to MainEntityType (false) or EntryType
        // (true). The field must be a combo field in that type's properties.
        Map<String, String> comboItemMap = new HashMap<>();
        MainEntityType entity = null;
        EntryType entry = null;
        DataEntityPropertyCollection properties = null;
        if (!flag) {
            entity = (MainEntityType) dataEntityType;
            properties = entity.getProperties();
        } else {
            entry = (EntryType) dataEntityType;
            properties = entry.getProperties();
        }
        ComboProp comboProp = (ComboProp) properties.get(fieldKey);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem _comboItem : comboItems) {
            ValueMapItem comboItem = _comboItem;
            String name = comboItem.getName().toString();
            String value = comboItem.getValue();
            // straight decides the map direction. An item named "已审核" with value "C" gives
            // {"C":"已审核"} when false and {"已审核":"C"} when true, and a repeated key keeps only the
            // last item.
            if (!straight) {
                comboItemMap.put(value, name);
            } else {
                comboItemMap.put(name, value);
            }
        }
        return comboItemMap;
    }

    /**
     * 数据包同步辅助资料数据
     * @param dataEntities 数据包
     * @param operationKey 操作
     */
    public static void createData(DynamicObject[] dataEntities, String operationKey) {
        //执行审核
        if("audit".equals(operationKey)){
            // The default entry key changes to "billentry" when the bill is a purchase or sales
            // order.
            String entryKey ="yem_materialentry";
            // The "Lotnumber" assistant-data group is loaded once per call and attached as the
            // group of every detail record created during the loop.
            DynamicObject assistantDataGroup = BusinessDataServiceHelper.loadSingle("bos_assistantdatagroup", "id",
                    new QFilter[]{new QFilter("number", "=", "Lotnumber")});
            for (DynamicObject data : dataEntities) {

                String Number = data.getDataEntityType().getName();
                String billName = data.getDataEntityType().getDisplayName().toString();
                if(Number.equals("pm_purorderbill") || Number.equals("sm_salorder")){
                    entryKey ="billentry";
                }

                // Reloads the bill by primary key, so that billno, yem_contractno, org, id and
                // yem_version are read from the loaded bill rather than from the passed entity.
                data = BusinessDataServiceHelper.loadSingleFromCache(data.getPkValue(), Number);
                //版本为1时关联辅助资料
                if (data.getBigDecimal("yem_version").compareTo(BigDecimal.ONE) == 0) {
                    //源单关联辅助资料
                    sourceCreateData(data,Number,assistantDataGroup,entryKey,billName);
                }
            }
        }

        //执行删除
        if("delete".equals(operationKey)){
            // Only version 1 bills get filters on contract and batch type; for any other version
            // the filter list stays empty and the bill is skipped.
            for (DynamicObject data : dataEntities) {
                String Number = data.getDataEntityType().getName();

                List<QFilter> qFilters = new ArrayList<>();
                //版本为1时按合同和批次类型查找辅助资料
                if (data.getBigDecimal("yem_version").compareTo(BigDecimal.ONE) == 0) {
                    qFilters.add(new QFilter("yem_contract", "=", data.getString("billno")));
                    qFilters.add(new QFilter("yem_batchtype", "=", getBatchType(Number)));
                }
                if (qFilters.isEmpty()) continue;
                // The record's existence is checked first, and then the delete runs with the same
                // filters, so it removes every detail record that matches them.
                DynamicObject updateDynamicObject = BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail",
                        "id,yem_contract,name,yem_contractno,yem_billid",  qFilters.toArray(new QFilter[0]));
                if (updateDynamicObject != null ) {
                    DeleteServiceHelper.delete("bos_assistantdata_detail",  qFilters.toArray(new QFilter[0]));
                }

            }
        }

    }

    /**
     * 源单关联辅助资料
     * @param data 获取数据包
     * @param Number 实体标识
     * @param assistantDataGroup 组
     * @param entryKey 分录标识
     * @param billName 名称
     */
    public static void sourceCreateData(DynamicObject data, String Number, DynamicObject assistantDataGroup, String entryKey,String billName) {
        // Looks for an existing detail record with the same contract billno and batch type, which
        // decides whether to create or update.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_contract", "=", data.getString("billno")));
        qFilters.add(new QFilter("yem_batchtype", "=", getBatchType(Number)));
        DynamicObject updateDynamicObject = BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail",
                "id,yem_contract,name,yem_contractno,yem_billid", qFilters.toArray(new QFilter[0]));
        // The new object is created in both branches but is only filled and saved when no matching
        // record exists.
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
        // A new record is created only when the bill's contract number is non-empty; otherwise
        // nothing is saved and the bill stays unlinked.
        if (updateDynamicObject == null) {

            //合同号不为空时
            if (com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(data.getString("yem_contractno"))) {
                //合同号
                newDynamicObject.set("yem_contract", data.getString("billno"));
                //批次类型
                newDynamicObject.set("yem_batchtype", getBatchType(Number));
                //关联单据id
                newDynamicObject.set("yem_billid", data.getLong("id"));
                newDynamicObject.set("yem_contractno", data.getString("yem_contractno"));
                // The record's group, name (the billno) and creating org come from the bill, while
                // enable, status and ctrlstrategy are fixed values written as they stand.
                newDynamicObject.set("group", assistantDataGroup);
                newDynamicObject.set("name", data.getString("billno"));
                newDynamicObject.set("createorg", data.getDynamicObject("org"));
                newDynamicObject.set("enable", "1");
                newDynamicObject.set("status", "C");
                newDynamicObject.set("ctrlstrategy", "5");

                // Saving through the save operation means a failure throws KDBizException with
                // getOpMsg's text, which stops the method before the bill is linked.
                OperationResult saveResult = OperateServiceHelper.execOperate("save", "bos_assistantdata_detail", new DynamicObject[]{newDynamicObject}, OperateOption.create());
                if (saveResult == null || !saveResult.isSuccess()) {
                    throw new KDBizException(getOpMsg(saveResult));
                }
                // After a successful save the new record has its primary key, which is stored on
                // the bill as its yem_assistantdata link.
                data.set("yem_assistantdata", newDynamicObject.getPkValue());

                SaveServiceHelper.save(new DynamicObject[]{data});

            }
        } else {
            // An existing record gets its name, contract number and bill id refreshed whether or
            // not the contract number is empty, then is saved directly without an operation
            // result.
            updateDynamicObject.set("name", data.getString("billno"));
            updateDynamicObject.set("yem_contractno", data.getString("yem_contractno"));
            //关联单据id
            updateDynamicObject.set("yem_billid", data.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{updateDynamicObject});
            // The bill is linked to the existing record's id and saved, just as in the create
            // branch.
            data.set("yem_assistantdata", updateDynamicObject.getLong("id"));

            SaveServiceHelper.save(new DynamicObject[]{data});
        }
    }

    /**
     * 更新合同保存数据
     * @param data 数据包
     * @param entryKey 分录标识
     * @param assistantDataGroup 辅助资料组
     */
    public static void alterationUpdateData(DynamicObject data, String entryKey, DynamicObject assistantDataGroup) {

        //获取主单id
        long masterid = data.getLong("yem_masterid");
        // The change bill's entity name is given to NewVersionHelper, whose getRequireKey supplies
        // the entity key used to load the master bill from yem_masterid.
        String alterationName = data.getDataEntityType().getName();
        NewVersionHelper newVersionHelper = new NewVersionHelper(alterationName);

        //主单数据
        DynamicObject masterData = BusinessDataServiceHelper.loadSingleFromCache((Object) masterid, newVersionHelper.getRequireKey());
        String name = masterData.getDataEntityType().getName();
        if(name.equals("pm_purorderbill") || name.equals("sm_salorder")){
            entryKey ="billentry";
        }

        // Records are matched on the master bill's billno and the batch type of the master's
        // entity, not the change bill's.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_contract", "=", masterData.getString("billno")));
        qFilters.add(new QFilter("yem_batchtype", "=", getBatchType(name)));
        DynamicObject updateDynamicObject = BusinessDataServiceHelper.loadSingle("bos_assistantdata_detail",
                "id,yem_contractno,name,yem_contract", qFilters.toArray(new QFilter[0]));
        // An existing record is updated and linked only when the master's contract number is
        // non-empty; otherwise nothing changes.
        if (updateDynamicObject != null) {
            if( com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(masterData.getString("yem_contractno"))){
                updateDynamicObject.set("name", masterData.getString("billno"));
                updateDynamicObject.set("yem_contractno", masterData.getString("yem_contractno"));

                SaveServiceHelper.save(new DynamicObject[]{updateDynamicObject});
                // The link is stored on the change bill passed in, not on the master bill.
                data.set("yem_assistantdata", updateDynamicObject.getLong("id"));
                SaveServiceHelper.save(new DynamicObject[]{data});
            }

        }else{
            //合同号不为空时
            if( com.alibaba.dubbo.common.utils.StringUtils.isNotEmpty(masterData.getString("yem_contractno"))){

                // A new record takes its contract, batch type, org and contract number from the
                // master bill, and here its name is set to the master's contract number.
                DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_assistantdata_detail");
                newDynamicObject.set("yem_contract", masterData.getString("billno"));
                newDynamicObject.set("yem_batchtype", getBatchType(name));
                newDynamicObject.set("yem_contractno", masterData.getString("yem_contractno"));
                newDynamicObject.set("group", assistantDataGroup);
                newDynamicObject.set("name", masterData.getString("yem_contractno"));
                newDynamicObject.set("createorg", masterData.getDynamicObject("org"));
                newDynamicObject.set("enable", "1");
                newDynamicObject.set("status", "C");
                newDynamicObject.set("ctrlstrategy", "5");

                // A failed save throws KDBizException with the collected messages before the
                // change bill is linked.
                OperationResult saveResult = OperateServiceHelper.execOperate("save", "bos_assistantdata_detail", new DynamicObject[]{newDynamicObject}, OperateOption.create());
                if (saveResult == null || !saveResult.isSuccess()) {
                    throw new KDBizException(getOpMsg(saveResult));
                }
                // The new record's primary key, assigned by the successful save, becomes the
                // change bill's yem_assistantdata link.
                data.set("yem_assistantdata", newDynamicObject.getPkValue());

                SaveServiceHelper.save(new DynamicObject[]{data});

            }

        }

    }

    /**
     * 批次类型
     * @param name 实体类型
     * @return resultData 批次类型
     */
    public static String getBatchType(String name) {
        // Each of the four known entity names maps to itself, and any other name gives an empty
        // string, so callers then filter on an empty batch type. A null name throws
        // NullPointerException, as a switch on a String does.
        String resultData = "";
        switch (name){
            case "pm_purorderbill":
                resultData= "pm_purorderbill";
                break;
            case "sm_salorder":
                resultData= "sm_salorder";
                break;
            case "yem_es_salecontract":
                resultData= "yem_es_salecontract";
                break;
            case "yem_is_impcontract":
                resultData= "yem_is_impcontract";
                break;
        }
        return resultData;
    }


}
