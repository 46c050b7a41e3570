/*
 * Scheduled task that hands its parameters to CallMarginUtil.execute for the pm_purorderbill
 * entity.
 */
package com.prilemex.wm.sys.task;

import com.prilemex.wm.sys.utils.CallMarginUtil;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 采购订单计算保证金任务
 *
 */
public class PurchaseCallMarginTask extends AbstractTask {

    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        // The five identifiers are positional, the quantity key here is yem_unshippedqty, and the
        // context argument is not used.
        CallMarginUtil.execute(param, "pm_purorderbill", "billentry", "settlecurrency", "yem_unshippedqty", "purbillentry_pay");
    }

}
