/*
 * Scheduled task that hands its parameters to CallMarginUtil.execute for the sm_salorder entity.
 */
package com.prilemex.wm.sys.task;

import com.prilemex.wm.sys.utils.CallMarginUtil;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 销售订单计算保证金任务
 *
 */
public class SalorderCallMarginTask extends AbstractTask {

    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        // The arguments share their entry and currency keys with the purchase task and differ in
        // the last two positions.
        CallMarginUtil.execute(param, "sm_salorder", "billentry", "settlecurrency", "yem_undeliveryqty", "yem_sealmethod");
    }

}
