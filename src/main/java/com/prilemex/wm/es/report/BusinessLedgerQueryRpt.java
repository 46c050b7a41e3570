/*
 * Builds the business-ledger report rows from five bill types, each limited to billstatus C.
 * Customs declaration entries link through their source id to transfer bills, which link to sales
 * contracts. Sales outbound bills attach by the transfer id they name as their source, and
 * purchase inbound bills matched by lot number supply the supplier names. The joined rows are
 * grouped so that supplier names merge into one comma list. The rows are then copied into a plain
 * collection to relabel business numbers and rebuilt as a new DataSet.
 */
package com.prilemex.wm.es.report;

import com.prilemex.wm.utils.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
* @Description：业务台账查询报表
*/
public class BusinessLedgerQueryRpt extends AbstractReportListDataPlugin {
	/**
	 * Serves as the algo key for every query and for the final DataSet.
	 */
	private static final String algoKey=BusinessLedgerQueryRpt.class.getName();
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object arg) throws Throwable {
		// One filter is shared by all five queries, so only bills whose billstatus equals C reach
		// the report.
		QFilter filter = new QFilter("billstatus","=","C");
		//报关单
		DataSet declaredoc = ORM.create().queryDataSet(algoKey,"yem_es_declaredoc","yem_exinvoicenum,yem_customername,yem_exportcustnum,yem_arrival,yem_materialentry.yem_material.number,yem_materialentry.yem_material.name,yem_materialentry.yem_texture.name,yem_materialentry.yem_producingarea.name,yem_materialentry.yem_unit,yem_materialentry.yem_qty,yem_materialentry.yem_materialspec.name,yem_materialentry.yem_fobamt,yem_fobtotal,yem_priceterms.name,yem_portdeparture,yem_portdestination,yem_decdate,yem_forwarder,yem_materialentry.yem_srcbillid,yem_materialentry", new QFilter[] { filter });
		//调拨单
		DataSet storagetrans = ORM.create().queryDataSet(algoKey,"yem_es_storagetrans","id,yem_sourcebillid", new QFilter[] { filter });
		//销售合同
		DataSet salecontract = ORM.create().queryDataSet(algoKey,"yem_es_salecontract","id,billno", new QFilter[] { filter });
		//销售出库单
		DataSet salOutBill = ORM.create().queryDataSet(algoKey,"im_saloutbill","billentry.warehouse.name,billentry.lotnumber,yem_sourcebillid,billno,id", new QFilter[] { filter });
		//采购入库单
		DataSet purInBill = ORM.create().queryDataSet(algoKey,"im_purinbill","billentry.lotnumber,supplier.name", new QFilter[] { filter });

		//通过批次号获取供应商名称
		DataSet finished = salOutBill.copy().leftJoin(purInBill).on("billentry.lotnumber","billentry.lotnumber").select(new String[]{"yem_sourcebillid","supplier.name"}).finish();
		//调拨单连接销售合同
		DataSet connectDataSet = storagetrans.leftJoin(salecontract).on("yem_sourcebillid","id").select(new String[]{"billno yem_salebillno","id","yem_sourcebillid"}).finish();


		// Each declaration entry links by yem_srcbillid to a transfer id, and its columns are
		// renamed to report field keys. The declaration date becomes yem_businessnum, and the rows
		// are sorted by it. Entries with no matching transfer are kept, with null transfer
		// columns.
		DataSet joinDataSet1 = declaredoc.leftJoin(connectDataSet).on("yem_materialentry.yem_srcbillid","id").select(new String[]{"yem_exinvoicenum yem_salecontractnum","yem_customername","yem_exportcustnum","yem_arrival","yem_materialentry.yem_texture.name yem_texture","yem_materialentry.yem_material.number yem_exportid","yem_materialentry.yem_material.name yem_materialname","yem_materialentry.yem_materialspec.name yem_materialspec","yem_materialentry.yem_producingarea.name yem_producingarea","yem_materialentry.yem_unit yem_unit","yem_materialentry mainID","yem_materialentry.yem_qty yem_exportnum","yem_decdate yem_businessnum","yem_materialentry.yem_fobamt yem_fobamt","yem_fobtotal","yem_priceterms.name yem_deliverymethod","yem_portdeparture","yem_portdestination","yem_forwarder","yem_salebillno","id"}).finish().orderBy(new String[]{"yem_businessnum asc"});
		// Each matching outbound entry row adds a row, so one declaration entry can repeat.
		JoinDataSet joinDataSet2 = joinDataSet1.leftJoin(salOutBill).on("id","yem_sourcebillid");


		DataSet finish = joinDataSet2.select(new String[]{"mainID", "yem_salecontractnum", "yem_customername", "yem_exportcustnum", "yem_arrival", "yem_texture", "yem_materialname", "yem_exportid", "yem_producingarea", "yem_unit", "yem_exportnum", "yem_businessnum", "yem_fobamt", "yem_fobtotal", "yem_portdeparture", "yem_deliverymethod", "yem_portdestination", "yem_forwarder","yem_materialspec","billentry.warehouse.name yem_kdwarehouse", "yem_salebillno", "billno", "id"}).finish();
		// Supplier names join on the same transfer id, which repeats rows again when several lots
		// match. The outbound billno is renamed yem_outstorebill.
		DataSet dataSet = finish.leftJoin(finished).on("id","yem_sourcebillid").select(new String[]{"mainID", "yem_salecontractnum", "yem_customername", "yem_exportcustnum", "yem_arrival", "yem_texture", "yem_salebillno", "yem_exportid", "yem_producingarea", "yem_unit", "yem_exportnum", "yem_businessnum", "yem_fobamt", "yem_fobtotal", "yem_portdeparture", "yem_materialname","yem_materialspec", "yem_portdestination", "yem_deliverymethod", "yem_forwarder", "yem_kdwarehouse", "billno yem_outstorebill", "id","supplier.name yem_suppliername"}).finish();

		// Groups on every column except id and supplier, so rows that differ only in supplier
		// collapse into one. GROUP_CONCAT joins their supplier names with commas, and null
		// suppliers become empty strings instead of dropping out. This can leave a leading comma:
		// a null plus A gives ,A.
		DataSet distinct = dataSet.distinct().executeSql("select mainID,yem_salecontractnum,yem_customername,yem_exportcustnum,yem_arrival,yem_texture,yem_exportid,yem_producingarea,yem_unit,yem_exportnum,yem_fobamt,yem_portdeparture,yem_outstorebill,yem_fobtotal,yem_portdestination,yem_forwarder,yem_kdwarehouse,yem_businessnum,yem_salebillno,yem_deliverymethod,yem_materialname,yem_materialspec," +
				"GROUP_CONCAT(CASE WHEN yem_suppliername IS NULL THEN '' ELSE yem_suppliername END, ',') AS yem_suppliername " +
				"group by yem_deliverymethod," +
				"yem_materialname," +
				"yem_materialspec," +
				"yem_fobtotal," +
				"mainID," +
				"yem_salecontractnum," +
				"yem_customername," +
				"yem_exportcustnum," +
				"yem_arrival," +
				"yem_texture," +
				"yem_businessnum," +
				"yem_salebillno," +
				"yem_outstorebill," +
				"yem_exportid," +
				"yem_producingarea," +
				"yem_unit," +
				"yem_exportnum," +
				"yem_fobamt," +
				"yem_portdeparture," +
				"yem_portdestination," +
				"yem_forwarder," +
				"yem_kdwarehouse");
		distinct.print(true);

		// Turns the grouped rows into plain objects so that single values can be rewritten.
		DynamicObjectCollection col_s = ORM.create().toPlainDynamicObjectCollection(distinct);

		// The counter advances only on rows that have a yem_businessnum date.
		int num=1;
		for(int i=0;i<col_s.size();i++){
			Date date = ((DynamicObject) col_s.get(i)).getDate("yem_businessnum");
			if(date!=null) {
				// If rows one and three have dates and row two has none, they are labelled 1 and
				// 2, and row two stays null.
				String formatDate = DateUtil.formatDate(date, "yyyy-MM-dd");
				formatDate = "业务序号-" + num + "/" + formatDate;
				((DynamicObject) col_s.get(i)).set("yem_businessnum", formatDate);
				num++;
			}
			String suppliername = ((DynamicObject) col_s.get(i)).getString("yem_suppliername");
			// Removes a single leading comma, so ,A becomes A and an empty string is left
			// unchanged.
			if (!suppliername.isEmpty() && suppliername.charAt(0) == ',') {
				((DynamicObject) col_s.get(i)).set("yem_suppliername",suppliername.substring(1));
			}
		}

		// Values are copied by position using the grouped RowMeta, so field j of each row must
		// match column j. The rows are then wrapped in a CollectionInput to form the returned
		// DataSet.
		RowMeta rowMeta = distinct.getRowMeta();
		int fieldCount = rowMeta.getFieldCount();
		Collection<Object[]> collection = new ArrayList<>();
		for (int i = 0; i < col_s.size(); i++) {
			DynamicObject col = col_s.get(i);
			Object[] obj = new Object[fieldCount];
			for (int j = 0; j < fieldCount; j++) {
				obj[j] = col.get(j);
			}
			collection.add(obj);
		}
		CollectionInput inputs = new CollectionInput(rowMeta, collection);
		DataSet createDataSet = Algo.create(algoKey).createDataSet(new Input[]{inputs});

		return createDataSet;
	}

}
