/*
 * Builds a report of approved type-B purchase order lines, each with the quantity already sold
 * against it, the sales regions and the remaining quantity. query turns the front-end filter into
 * an expression string, and mainDataSet reads the order lines into a fixed column layout and
 * applies that expression. It then walks every row to set the contract month and look up linked
 * sales orders. The adjusted rows are copied by column position into a new in-memory DataSet with
 * the same row metadata, which is what the report shows.
 */
package com.prilemex.wm.dt.report;

import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class HoardingreRptQuery extends AbstractReportListDataPlugin {

    /**
     * Used as the algorithm key for both the ORM query and the final Algo data set.
     */
    private static final String algoKey = HoardingreRptQuery.class.getName();//标记

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // 解析前端传递过来的过滤条件
        String whereFilter = createWhereStr(reportQueryParam);
        // 按照过滤条件查询数据
        DataSet query = this.query(whereFilter);
        return query;
    }

    /**
     * 数据查询
     *
     * @param whereFilter 过滤条件
     * @return
     */
    public DataSet query(String whereFilter) {
        // 生成MainDataSet
        DataSet mainDataSet = mainDataSet(whereFilter);
        return mainDataSet;
    }

    /**
     * Reads the lines, computes derived columns in Java and rebuilds a DataSet; one sales-order
     * load runs per purchase line, so cost grows with the number of rows.
     */
    private DataSet mainDataSet(String whereFilter) {
        // 查询单据状态为已审核，订单类型为B的数据
        QFilter qFilter1 = new QFilter("billstatus", "=", "C");
        qFilter1.and("yem_ordertype", "=", "B");
        // 查询采购合同数据
        DataSet pmPurorderbill = ORM.create().queryDataSet(algoKey, "pm_purorderbill",
                "id yem_purchaseorderid," // 采购订单id
                        + "biztime yem_hidedate,"// 单据日期
                        + "billno yem_purchasenumber,"// 订单号
                        + "billno yem_contractmonth,"// 合同月份
                        + "yem_supplier,"// 供应商
                        + "billentry.material yem_material,"// 产品
                        + "billentry.yem_materialspec yem_materialspec,"// 规格
                        + "billentry.yem_texture yem_texture,"// 材质
                        + "billentry.yem_producingarea yem_producingarea,"// 产地
                        + "billentry.yem_other yem_other,"// 其他
                        + "billentry.unit yem_baseunit,"// 单位
                        + "billentry.baseqty yem_baseqty,"// 数量
                        + "billentry.baseqty yem_remainingquantity,"// 剩余数量
                        + "billentry.baseqty yem_salesvolume,"// 已销售量
                        + "billentry.yem_daq yem_daq,"// 销售地区
                        + "billno yem_salesterritory,"// 去向
                        + "billentry.amount yem_amount,"// 金额
                        + "settlecurrency yem_currency,"// 币别
                        + "yem_closestatus,"//关闭状态
                        + "billentry.id rowid",
                qFilter1.toArray());//采购合同数据
        // This list fixes the column order of rowMeta, and the row copy below reads values by
        // index, so a new column must be added both to the query aliases and here, in the intended
        // position.
        DataSet dataSet = pmPurorderbill.select(new String[]{
                "yem_hidedate",
                "yem_remainingquantity",
                "yem_salesvolume",
                "yem_salesterritory",
                "yem_contractmonth",
                "yem_purchaseorderid",
                "yem_purchasenumber",
                "yem_supplier",
                "yem_material",
                "yem_materialspec",
                "yem_texture",
                "yem_producingarea",
                "yem_other",
                "yem_baseunit",
                "yem_baseqty",
                "yem_daq",
                "yem_amount",
                "yem_currency",
                "yem_closestatus",
                "rowid"
        });
        //解析前端过滤条件
        if (YEM.isNotEmpty(whereFilter)) {
            // The expression is applied after the select, so it must name the aliases such as
            // yem_hidedate and yem_supplier, not the bill's own field names.
            dataSet = dataSet.where(whereFilter);
        }
        // 将其转为普通集合DynamicObjectCollection
        DynamicObjectCollection col_s = ORM.create().toPlainDynamicObjectCollection(dataSet);
        // Row metadata of the filtered set; its field count sizes each output row array.
        RowMeta rowMeta = dataSet.getRowMeta();
        int fieldCount = rowMeta.getFieldCount();
        Collection<Object[]> collection = new ArrayList<>();
        for (int i = 0; i < col_s.size(); i++) {
            DynamicObject col = (DynamicObject) col_s.get(i);
            // 合同月份：取单据日期的月份
            Date yemHidedate = col.getDate("yem_hidedate");
            // 单据日期为空时不设置合同月份
            if (null != yemHidedate) {
                // "MM" yields a two-digit month, e.g. a March date becomes "03".
                SimpleDateFormat sdf = new SimpleDateFormat("MM");
                col.set("yem_contractmonth", sdf.format(yemHidedate));
            }
            // 已销售量、去向  关联订单的销售
            long purchaseOrderId = col.getLong("yem_purchaseorderid"); // 采购订单id
            long rowid = col.getLong("rowid"); //采购订单明细id
            // Loads every sales order that has any entry sourced from this purchase order; entries
            // are then narrowed to this purchase line by source entry id.
            DynamicObject[] bdCustomerName = BusinessDataServiceHelper.load("sm_salorder",
                    "id,billentry,billentry.srcbillid,billentry.qty,billentry.yem_daq,billentry.srcbillentryid",
                    new QFilter("billentry.srcbillid", "=", purchaseOrderId).toArray());
            BigDecimal qty = BigDecimal.ZERO;// 已销售量
            Set<String> shore = new HashSet<>();// 销售地区
            // No linked sales orders means nothing sold and no region.
            if(bdCustomerName.length>0){
                for (DynamicObject dynamicObject : bdCustomerName) {
                    DynamicObjectCollection billentry = dynamicObject.getDynamicObjectCollection("billentry");
                    if (!billentry.isEmpty()) {
                        for (DynamicObject object : billentry) {
                            long salesLineId = (long) object.getLong("srcbillentryid"); // 销售订单分录-源单分录id
                            // 判断销售订单分录-源单分录id是否等于采购订单的分录id
                            if (salesLineId == rowid) {
                                qty = qty.add(object.getBigDecimal("qty"));
                                DynamicObject daq = object.getDynamicObject("yem_daq");
                                if (null != daq) {
                                    shore.add(daq.getString("name"));
                                }
                            }
                        }
                        // qty and shore accumulate across all loaded sales orders, so the values
                        // written after the last one are the totals, e.g. entries of 30 and 20
                        // give 50 and the two region names joined by commas.
                        col.set("yem_salesvolume", qty);
                        String join = String.join(",", shore);
                        col.set("yem_salesterritory", join);
                    }
                }
            }else {
                col.set("yem_salesvolume", BigDecimal.ZERO);
                col.set("yem_salesterritory", null);
            }
            // 剩余数量 = 数量 - 已销售量
            //判断如果是关闭，剩余数量=0
            if(col.getString("yem_closestatus").equals("B")){
                col.set("yem_remainingquantity", BigDecimal.ZERO);
            }else {
                col.set("yem_remainingquantity", col.getBigDecimal("yem_baseqty").subtract(col.getBigDecimal("yem_salesvolume")));
            }
            // 组建行数据
            Object[] obj = new Object[fieldCount];
            for (int j = 0; j < fieldCount; j++) {
                // Relies on the plain collection's property order matching rowMeta's field order.
                obj[j] = col.get(j);//按列顺序取值
            }
            collection.add(obj);
        }
        CollectionInput inputs = new CollectionInput(rowMeta, collection);
        // Wraps the adjusted rows into a new DataSet under the same metadata, so the report sees
        // the original columns with the computed values.
        DataSet createDataSet = Algo.create(algoKey).createDataSet(new Input[]{inputs});
        return createDataSet;
    }

    /**
     * Returns an expression for DataSet.where; it starts from "1 = 1" so every condition can be
     * appended as " and ...", and with no filter set the expression matches all rows.
     */
    private String createWhereStr(ReportQueryParam param) {
        // 解析前端传递过来的过滤条件
        FilterInfo filterInfo = param.getFilter();
        // 按照"特定表达式"拼接过滤条件
        String whereFilter = "1 = 1";
        // 处理日期范围
        Date yemDaterangestart = filterInfo.getDate("yem_daterangestart");
        Date yemDaterangeend = filterInfo.getDate("yem_daterangeend");
        // The date range is applied only when both ends are set; a single end is ignored.
        if (null != yemDaterangestart && null != yemDaterangeend) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startDateStr = sdf.format(yemDaterangestart);
            String endDateStr = sdf.format(yemDaterangeend);
            whereFilter = String.format("%s and yem_hidedate >= to_date('" + startDateStr + "','yyyy-MM-dd HH:mm:ss') ", whereFilter);
            whereFilter = String.format("%s and yem_hidedate <= to_date('" + endDateStr + "','yyyy-MM-dd HH:mm:ss') ", whereFilter);
        }
        // 供应商
        DynamicObject yemVendor = (DynamicObject) filterInfo.getDynamicObject("yem_vendor");
        if (null != yemVendor) {
            // Base data filters compare the alias with the selected object's primary key, e.g. a
            // supplier with key 123 adds "and yem_supplier = 123".
            whereFilter = String.format("%s and yem_supplier = %s", whereFilter, yemVendor.getPkValue());
        }
        // 筛选-采购订单
        String yemFiltrationprocurement = filterInfo.getString("yem_filtrationprocurement");
        // Wrapping the text in % on both sides makes it a contains match on the order number.
        if (StringUtils.isNotEmpty(yemFiltrationprocurement)) {
            // 转义单引号，避免用户输入改变过滤表达式
            whereFilter = String.format("%s and yem_purchasenumber like %s", whereFilter, "'%" + yemFiltrationprocurement.replace("'", "''") + "%'");
        }
        // 商品
        DynamicObject yemCommodity = (DynamicObject) filterInfo.getDynamicObject("yem_commodity");
        if (null != yemCommodity) {
            whereFilter = String.format("%s and yem_material = %s", whereFilter, yemCommodity.getPkValue());
        }
        // 规格
        DynamicObject yemSpecification = (DynamicObject) filterInfo.getDynamicObject("yem_specification");
        if (null != yemSpecification) {
            whereFilter = String.format("%s and yem_materialspec = %s", whereFilter, yemSpecification.getPkValue());
        }
        // 材质
        DynamicObject yemMaterials = (DynamicObject) filterInfo.getDynamicObject("yem_materials");
        if (null != yemMaterials) {
            whereFilter = String.format("%s and yem_texture = %s", whereFilter, yemMaterials.getPkValue());
        }
        // 产地
        DynamicObject yemOrigins = (DynamicObject) filterInfo.getDynamicObject("yem_origins");
        if (null != yemOrigins) {
            whereFilter = String.format("%s and yem_producingarea = %s", whereFilter, yemOrigins.getPkValue());
        }
        return whereFilter;
    }
}
