/*
 * Spreads the amounts of rows added to the yem_materialentry entry over the yem_rapentry payment
 * rows of a bill. afterAddRow reads yem_exchangerate once and asks NewVersionHelper, built from
 * the data entity type name, whether the bill is a changed version. In a changed version each
 * added row's yem_amt goes to addOrderPayEntry, which tops up payment rows toward their percentage
 * share of yem_versionbeforeamt. Otherwise each payment row with a positive percentage is
 * rewritten from the bill total yem_amount. Both paths set yem_paymentbaseamt to yem_paymentamt
 * times the exchange rate.
 */
package com.prilemex.wm.is.formplugin.form;

import com.prilemex.wm.sys.utils.NewVersionHelper;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.property.EntryProp;

public class ArrivaldetailbillFormPlugin extends AbstractBillPlugIn {

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        IDataModel model = getModel();
        getView();

        // Only additions to yem_materialentry change payment amounts; rows added to any other
        // entry leave the bill untouched.
        if ("yem_materialentry".equals(name)) {
            //拿到本位币汇率，本位币金额=金额*汇率
            BigDecimal exchangeRate = (BigDecimal) model.getValue("yem_exchangerate");

            //创建一个版本帮助对象
            NewVersionHelper newVersionHelper = new NewVersionHelper(getModel().getDataEntityType().getName());
            //获取添加行的信息
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();

            // One event can carry several rows, and in the changed-version path each row's amount
            // is distributed on its own, so adding rows of 50 and 80 runs two distributions.
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                rowDataEntity.getRowIndex();
                // 采购订单信息
                DynamicObjectCollection orderpayEntrys = model.getEntryEntity("yem_rapentry");

                //若是此时版本为修改版本，按新增行金额分配付款金额
                if (newVersionHelper.isChanged()) {

                    //获取行数据
                    DynamicObject dataEntity = rowDataEntity.getDataEntity();
                    //获取金额
                    BigDecimal newaAmt = dataEntity.getBigDecimal("yem_amt");

                    //参数二：采购订单信息有几行。跟据金额分配付款金额
                    addOrderPayEntry(newaAmt, orderpayEntrys.size(),exchangeRate);
                } else {
                    //1.获取单据金额
                    BigDecimal yem_amount = (BigDecimal) getModel().getValue("yem_amount");
                    //遍历一下关联采购的订单信息
                    for (int i = 0; i < orderpayEntrys.size(); i++) {
                        // This loop rewrites from the bill total, so it gives the same values
                        // whichever row was added.
                        DynamicObject orderpayEntry = (DynamicObject) orderpayEntrys.get(i);
                        //遍历一下付款比例。同时赋值对应行上的付款金额
                        BigDecimal percentage = orderpayEntry.getBigDecimal("yem_percentage");
                        // Rows with zero or negative percentage keep their payment amounts.
                        // Example: yem_amount 2000 at 30 percent gives 2000*30/100 = 600, and with
                        // exchange rate 7 a base amount of 4200.
                        if (percentage.compareTo(BigDecimal.ZERO) > 0) {
                            getModel().setValue("yem_paymentamt", yem_amount.multiply(percentage).divide(new BigDecimal(100)), i);
                            getModel().setValue("yem_paymentbaseamt", yem_amount.multiply(percentage).divide(new BigDecimal(100)).multiply(exchangeRate), i);

                        }

                    }
                }
            }


        }


    }


    /**
     * @param poorValue     金额
     * @param entryRowCount 采购订单有几行
     * @param exchangeRate  本位币汇率
     */
    private void addOrderPayEntry(BigDecimal poorValue, int entryRowCount, BigDecimal exchangeRate) {
        // Distributes poorValue in up to four passes and stops once it reaches zero: checked rows
        // topped up to their target, then unchecked rows the same way, then the remainder onto the
        // last unchecked row, then onto the last checked row. A row's target is
        // yem_versionbeforeamt * percentage / 100 and its gap is target minus current
        // yem_paymentamt.
        IDataModel iDataModel = this.getModel();
        //获取变更前金额
        BigDecimal yem_versionbeforeamt = (BigDecimal) iDataModel.getValue("yem_versionbeforeamt");
        //1.优先分配勾选行
        for (int i = 0; i < entryRowCount; i++) {
            //判断是否勾选
            Boolean yem_whether = (Boolean) iDataModel.getValue("yem_whether", i);
            // Example: yem_versionbeforeamt 1000, row 0 checked at 30 with 200 paid, row 1
            // unchecked at 70 with 700 paid, poorValue 150. Row 0's gap is 100, so it becomes 300
            // and 50 remains; row 1's gap is 0, so pass 2 skips it and pass 3 makes it 750.
            if (yem_whether) {
                //获取付款比例
                BigDecimal percentAge = (BigDecimal) iDataModel.getValue("yem_percentage", i);
                //获取付款金额
                BigDecimal paymentamt = (BigDecimal) iDataModel.getValue("yem_paymentamt", i);
                //分摊金额
                BigDecimal amt = yem_versionbeforeamt.multiply(percentAge.divide(new BigDecimal(100)));
                //分摊金额差额
                BigDecimal amt1 = amt.subtract(paymentamt);
                //判断是否满足分摊要求
                if (amt1.compareTo(BigDecimal.ZERO) > 0) {
                    //累计处理金额-累计处理的百分比金额<0,一笔分摊不了
                    if ((poorValue.subtract(amt1).compareTo(BigDecimal.ZERO) < 0)) {
                        //直接赋值付款金额=之前的，加上多出来的poorValue
                        iDataModel.setValue("yem_paymentamt", poorValue.add(paymentamt), i);
                        // The remainder fits inside this row's gap, so all of it lands here. With
                        // poorValue 0 this branch is still taken and the amount stays the same; a
                        // negative poorValue is added here, and the later passes do nothing
                        // because they need a positive remainder.
                        iDataModel.setValue("yem_paymentbaseamt", poorValue.add(paymentamt).multiply(exchangeRate), i);
                        poorValue = BigDecimal.ZERO;
                        break;
                    } else {
                        //累计处理金额
                        poorValue = poorValue.subtract(amt1);
                        //设置付款金额
                        iDataModel.setValue("yem_paymentamt", amt, i);
                        //设置本位币金额
                        iDataModel.setValue("yem_paymentbaseamt", amt.multiply(exchangeRate), i);
                        //强制填满完成，跳出循环
                        if (poorValue.compareTo(BigDecimal.ZERO) == 0) {
                            // An exact fill ends the pass; a positive remainder moves on to the
                            // next checked row.
                            break;
                        }
                    }
                } else {
                    continue;
                }

            } else {
                continue;
            }

        }
        //2.非勾选的行，找一行放进去，满足百分比要求
        if (poorValue.compareTo(BigDecimal.ZERO) > 0) {
            // Same top-up rule as the first pass, applied only to rows left unchecked.
            for (int i = 0; i < entryRowCount; i++) {
                //判断是否勾选
                Boolean yem_whether = (Boolean) iDataModel.getValue("yem_whether", i);
                // 如果没有勾选，才进行分配
                if (!yem_whether) {
                    //获取付款比例
                    BigDecimal percentAge = (BigDecimal) iDataModel.getValue("yem_percentage", i);
                    //获取付款金额
                    BigDecimal paymentamt = (BigDecimal) iDataModel.getValue("yem_paymentamt", i);
                    //分摊金额
                    BigDecimal amt = yem_versionbeforeamt.multiply(percentAge.divide(new BigDecimal(100)));
                    //分摊金额差额
                    BigDecimal amt1 = amt.subtract(paymentamt);
                    //判断是否满足分摊要求
                    if (amt1.compareTo(BigDecimal.ZERO) > 0) {
                        //累计处理金额-累计处理的百分比金额<0,一笔分摊不了
                        if ((poorValue.subtract(amt1).compareTo(BigDecimal.ZERO) < 0)) {
                            //直接赋值付款金额=之前的，加上多出来的poorValue
                            iDataModel.setValue("yem_paymentamt", poorValue.add(paymentamt), i);
                            iDataModel.setValue("yem_paymentbaseamt", poorValue.add(paymentamt).multiply(exchangeRate), i);
                            poorValue = BigDecimal.ZERO;
                            break;
                        } else {
                            //累计处理金额
                            poorValue = poorValue.subtract(amt1);
                            //设置付款金额
                            iDataModel.setValue("yem_paymentamt", amt, i);
                            iDataModel.setValue("yem_paymentbaseamt", amt.multiply(exchangeRate), i);
                            //强制填满完成，跳出循环
                            if (poorValue.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                        }
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
        }
        //3.剩余金额一次性分配到最后一个非勾选行
        if (poorValue.compareTo(BigDecimal.ZERO) > 0) {
            // Scanning backward picks the last unchecked row, which takes the whole remainder even
            // past its target; if every row is checked, nothing changes here.
            for (int i = entryRowCount - 1; i >= 0; i--) {
                //判断是否勾选
                Boolean yem_whether = (Boolean) iDataModel.getValue("yem_whether", i);
                if (!yem_whether) {
                    //获取之前的金额
                    BigDecimal paymentamt = (BigDecimal) iDataModel.getValue("yem_paymentamt", i);
                    //直接赋值付款金额=之前的，加上多出来的poorValue
                    iDataModel.setValue("yem_paymentamt", poorValue.add(paymentamt), i);
                    iDataModel.setValue("yem_paymentbaseamt", poorValue.add(paymentamt).multiply(exchangeRate), i);
                    poorValue = BigDecimal.ZERO;
                    break;
                }
            }

        }
        //4.还有钱没分完，分配到最后一个勾选行
        if (poorValue.compareTo(BigDecimal.ZERO) > 0) {
            // Runs only when no row is unchecked, since pass 3 otherwise clears the remainder;
            // with no payment rows at all the remainder is never assigned.
            for (int i = entryRowCount - 1; i >= 0; i--) {
                //判断是否勾选
                Boolean yem_whether = (Boolean) iDataModel.getValue("yem_whether", i);
                if (yem_whether) {
                    //获取之前的金额
                    BigDecimal paymentamt = (BigDecimal) iDataModel.getValue("yem_paymentamt", i);
                    //直接赋值付款金额=之前的，加上多出来的poorValue
                    iDataModel.setValue("yem_paymentamt", poorValue.add(paymentamt), i);
                    // The base amount is recomputed from the new total, so it stays equal to the
                    // payment amount times exchangeRate.
                    iDataModel.setValue("yem_paymentbaseamt", poorValue.add(paymentamt).multiply(exchangeRate), i);
                    return;
                }
            }

        }
        return;
    }


}
