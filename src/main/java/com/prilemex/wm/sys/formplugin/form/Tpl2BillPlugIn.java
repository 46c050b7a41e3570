/*
 * Fills a bill's base currency and exchange-rate table from the organization's accounting system,
 * then derives exchange rates through YEM.getExchangeRate. New data sets the currency and table
 * before the rates, because the rates read both. Changing the table, rate date, currency or base
 * currency recomputes the rates, and changing org reloads the currency and table.
 */
package com.prilemex.wm.sys.formplugin.form;

import com.prilemex.wm.utils.YEM;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// 单据样板，币别和汇率表
public class Tpl2BillPlugIn extends AbstractBillPlugIn {
	// 点击新增触发
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.setCurrencyAndExchangeTable();
		this.setExchangeRate();
	}

	// 设置币别和汇率表
	private void setCurrencyAndExchangeTable() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// With no org, the currency and table are left as they are.
		if (org != null) {
			// Loads the bd_accountingsys_base record whose baseacctorg is the org; if none is
			// found, the existing values stay.
			DynamicObject bd_accountingsys_base = BusinessDataServiceHelper.loadSingle(
					"bd_accountingsys_base", "id,basecurrrency,exratetable",
					new QFilter[] {
							new QFilter("baseacctorg", "=", org.getPkValue()) });
			if (bd_accountingsys_base != null) {
				DynamicObject basecurrrency = bd_accountingsys_base
						.getDynamicObject("basecurrrency");
				DynamicObject exratetable = bd_accountingsys_base
						.getDynamicObject("exratetable");
				this.getModel().setValue("yem_currencybase", basecurrrency);
				this.getModel().setValue("yem_exratetable", exratetable);
			}
		}
	}

	/**
	 * @Description 设置汇率
	 */
	private void setExchangeRate() {
		Object yem_exratetable = this.getModel().getValue("yem_exratetable");
		// 原币
		Object yem_currency = this.getModel().getValue("yem_currency");
		Object yem_currencybase = this.getModel().getValue("yem_currencybase");
		// 汇率日期
		Date yem_exratedate = (Date) this.getModel()
				.getValue("yem_exratedate");
		// Two rates use fixed currency ids passed as longs, and the third uses the bill's base
		// currency; that base-currency rate fills both yem_exchangerealrate and yem_exchangerate.
		BigDecimal exchangeRateCny = YEM.getExchangeRate(yem_exratetable,
				yem_currency, 1L, yem_exratedate);
		BigDecimal exchangeRateUsd = YEM.getExchangeRate(yem_exratetable,
				yem_currency, 6L, yem_exratedate);
		BigDecimal exchangeRate = YEM.getExchangeRate(yem_exratetable,
				yem_currency, yem_currencybase, yem_exratedate);
		this.getModel().setValue("yem_exchangeratermb", exchangeRateCny);
		this.getModel().setValue("yem_exchangerateusd", exchangeRateUsd);
		this.getModel().setValue("yem_exchangerealrate", exchangeRate);
		this.getModel().setValue("yem_exchangerate", exchangeRate);
	}

	// 改变字段值触发
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case "yem_exratetable":
		case "yem_exratedate":
		case "yem_currency":
		case "yem_currencybase":
			this.setExchangeRate();
			break;
		case "org":
			this.setCurrencyAndExchangeTable();
			break;
		default:
			break;
		}
	}
}
