/*
 * Marks the entry rows of the upstream bill that a purchase inbound bill came from as finished or
 * not finished, and saves that upstream bill. The upstream bill is found through srcbillid and
 * srcbillentity on the inbound bill's first entry row. Only two source entity types are mapped.
 * allpurin sets yem_instockend to true on every upstream row, while unaudit and allpurinback set
 * it to false. A failed save becomes a business exception that lists every error message.
 */
package com.prilemex.wm.dt.opplugin.op;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * FileName: PickAllPurInOp
 * Description：采购入库全入操作插件
 */
public class PickAllPurInOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make the entry collection and its source fields part of the loaded data
        // entities. Without them, the rows read in allPurIn would lack srcbillid and
        // srcbillentity.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billentry");
        fieldKeys.add("srcbillid");
        fieldKeys.add("srcbillentity");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // unaudit shares the false branch with allpurinback, so undoing an audit also clears
            // the finished flags on the upstream rows.
            switch (operationKey) {
                case "allpurin":
                    allPurIn(dataEntity, true);
                    break;

                case "unaudit":
                case "allpurinback":
                    allPurIn(dataEntity, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 采购入库全入
     *
     * @param dataEntity 采购入库单动态对象
     * @param allpurin   入库标识 true-签收 false-其它
     */
    private void allPurIn(DynamicObject dataEntity, boolean allpurin) {

        //采购入库单分录
        DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
        // An inbound bill with no entry rows changes nothing. Only the first row's source fields
        // are read, so every row is treated as coming from that one upstream bill.
        if (billentry.size() > 0) {
            long srcbillid = ((DynamicObject) billentry.get(0)).getLong("srcbillid");
            String srcbillentity = ((DynamicObject) billentry.get(0)).getString("srcbillentity");
            String entryKey;
            String qtyKey;
            String inKey;
            // Each supported source type has its own entry collection and field keys. For example,
            // im_purreceivebill uses billentry, qty and yem_instockqty, while
            // yem_is_arrivaldetailbill uses yem_materialentry, yem_qty and yem_decisionqty. Any
            // other source type returns without loading or saving anything.
            if ("im_purreceivebill".equals(srcbillentity)) {
                entryKey = "billentry";
                qtyKey = "qty";
                inKey = "yem_instockqty";
            } else if ("yem_is_arrivaldetailbill".equals(srcbillentity)) {
                entryKey = "yem_materialentry";
                qtyKey = "yem_qty";
                inKey = "yem_decisionqty";
            } else {
                return;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(srcbillid, srcbillentity);
            //采购单单分录
            DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject row : entry) {
                BigDecimal qty = row.getBigDecimal(qtyKey);
                BigDecimal inQty = row.getBigDecimal(inKey);
                // With allpurin true, each row is set to true and the loop moves on. Otherwise
                // each row reaches the assignment of false below.
                if (allpurin) {
                    row.set("yem_instockend", true);
                    continue;
                }
                if (qty.compareTo(inQty) > 0) {
                }
                row.set("yem_instockend", false);
            }

            //更新单据
            OperationResult result = SaveServiceHelper.saveOperate("save", srcbillentity, new DynamicObject[]{bill}, OperateOption.create());
            if (!result.isSuccess()) {
                showErrorMsg(result, String.format("采购单据【%s】反写失败，请检查。", bill.getString("billno")));
            }
        }
    }

    /**
     * 循环遍历错误信息，显示到客户端
     *
     * @param result      操作结果
     * @param errMsgTitle 错误标题
     */
    private static void showErrorMsg(OperationResult result, String errMsgTitle) {
        // The check is repeated here, so passing a successful result does nothing.
        if (!result.isSuccess()) {
            // 如果操作没成功，拼接错误信息
            StringBuffer buffer = new StringBuffer(errMsgTitle);
            // The text is built as: the title, a CRLF line break, "Message:" followed by the
            // result message, a line break, "Details:", and then one line per error or validation
            // message.
            buffer.append("\r\n").append("Message:").append(result.getMessage()).append("\r\n").append("Details:");
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                buffer.append("\r\n");
                String message = iOperateInfo.getMessage();
                buffer.append(message);
            }

            // Throwing inside the loop over data entities stops the remaining entities from being
            // processed.
            throw new KDBizException(buffer.toString());
        }
    }
}
