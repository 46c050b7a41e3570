/*
 * Stops a framework agreement from being unaudited while a yem_oem_joborder record still
 * references it. During unaudit, a validator collects the bill number of every record's
 * yem_refbillfield. Each agreement whose own billno is in that list receives an error message.
 * Other operation keys produce no messages.
 */
package com.prilemex.wm.dt.opplugin.op;

import com.prilemex.wm.utils.DynamicObjectUtil;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * FileName: ProcagreemOp
 * Description：框架协议操作插件
 */
public class ProcagreemOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // addMessage records an error against the specific bill. The message is tied to that bill
        // rather than to the whole batch.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                ExtendedDataEntity[] bills = this.getDataEntities();
                String key = this.getOperateKey();

                for (int i = 0; i < bills.length; i++) {
                    ExtendedDataEntity bill = bills[i];
                    switch (key) {
                        case "unaudit": {
                            //获取框架协议单据对象
                            DynamicObject dataEntity = bill.getDataEntity();
                            //获取协议单单号
                            String billno = dataEntity.getString("billno");
                            //获取dy表的所有数据
                            String selectfields = DynamicObjectUtil.getSelectfields("yem_oem_joborder", false);

                            // A null filter array means no condition, so every yem_oem_joborder
                            // record is loaded. This load is repeated for each bill being
                            // unaudited.
                            DynamicObject[] load = BusinessDataServiceHelper.load("yem_oem_joborder", selectfields, null);

                            List<String> objects = new ArrayList<>();
                            for (DynamicObject dynamicObject : load) {
                                DynamicObject yemRefbillfield = dynamicObject.getDynamicObject("yem_refbillfield");
                                // Records with no referenced bill are skipped. Duplicate bill
                                // numbers in the list do not matter, because only membership is
                                // tested.
                                if (yemRefbillfield != null) {
                                    String yemRefbillno = yemRefbillfield.getString("billno");
                                    objects.add(yemRefbillno);
                                }
                            }

                            // Matching is by bill number string, not by id. Any referencing record
                            // with an equal billno blocks the unaudit.
                            if (objects.contains(billno)) {
                                addMessage(bill, "该协议已被下游引用，不允许反审核！");
                            }
                            break;
                        }
                        default:
                            break;
                    }

                }

            }
        });

    }
}
