/*
 * Scheduled task that hands its parameters to CallMarginUtil.execute for the yem_es_salecontract
 * entity.
 */
package com.prilemex.wm.sys.task;

import com.prilemex.wm.sys.utils.CallMarginUtil;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 销售合同计算保证金任务
 *
 */
public class ExportCallMarginTask extends AbstractTask {

    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {
        // The five identifiers are positional and follow the same order as the other margin tasks,
        // and the request context is not passed on.
        CallMarginUtil.execute(param, "yem_es_salecontract", "yem_materialentry", "yem_currency", "yem_unarrivalqty", "yem_paymentplan");
    }

}
