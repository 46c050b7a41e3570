/*
 * Drives a purchase inbound bill. After a successful "allpurin" operation it stamps the operator,
 * the time and a stocked flag, saves the bill, then follows the source-bill id to the receive
 * notice and from there to the purchase order, setting and saving the same flag on each.
 * "allpurinback" walks the same chain and clears the flag. The header warehouse is pushed into
 * entry rows when it changes and when rows are added. The backfill button opens a modal broken-bag
 * form with the selected rows' values, and its close callback writes the returned quantities back
 * by row index and saves.
 */
package com.prilemex.wm.dt.formplugin.form;

import com.alibaba.druid.util.StringUtils;
import com.prilemex.wm.utils.YEM;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurinbillFormPlugin extends AbstractBillPlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Both branches first check the operation result, so nothing is stamped or propagated when
        // the platform operation failed.
        String key = e.getOperateKey();
        IDataModel model = this.getModel();
        //总入库
        if (key.equals("allpurin")) {
            //true成功
            boolean success = e.getOperationResult().isSuccess();
            if (!success) {
                return;
            }
            //赋值操作人和操作时间
            model.setValue("yem_useroperators", YEM.getCurrentUserId());
            model.setValue("yem_dateoperate", new Date());
            //赋值入库为已入库
            model.setValue("yem_warehousing", true);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Saved through the service helper rather than the form's save operation, so this save
            // does not come back through afterDoOperation.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            //源单id
            long purinbillSourcebillid = (long) model.getValue("yem_sourcebillid");
            // The chain stops at the first missing link. If the bill has no source id, or the
            // notice or order cannot be loaded, the bills already saved keep their new flag and
            // the rest are untouched.
            if (purinbillSourcebillid == 0L) {
                return;
            }
            QFilter qFilter = new QFilter("id", "=", purinbillSourcebillid);
            DynamicObject yemImPurreceivebillExt = BusinessDataServiceHelper.loadSingle("im_purreceivebill", new QFilter[]{qFilter});
            if (yemImPurreceivebillExt == null) {
                return;
            }
            // The receive notice is loaded by the source id, flagged and saved. Its own source id
            // then leads to the purchase order.
            yemImPurreceivebillExt.set("yem_warehousing", true);
            SaveServiceHelper.save(new DynamicObject[]{yemImPurreceivebillExt});


            //根据入库单查采购订单
            long purreceivebillSourcebillid = yemImPurreceivebillExt.getLong("yem_sourcebillid");
            if (purreceivebillSourcebillid == 0L) {
                return;
            }
            QFilter qFiltera = new QFilter("id", "=", purreceivebillSourcebillid);
            // The last step of the chain: the purchase order gets the same stocked flag.
            DynamicObject purorderbillPurreceivebillExt = BusinessDataServiceHelper.loadSingle("pm_purorderbill", new QFilter[]{qFiltera});
            if (purorderbillPurreceivebillExt == null) {
                return;
            }
            purorderbillPurreceivebillExt.set("yem_warehousing", true);
            SaveServiceHelper.save(new DynamicObject[]{purorderbillPurreceivebillExt});

            //总入库反审核
        } else if (key.equals("allpurinback")) {
            boolean success = e.getOperationResult().isSuccess();
            if (!success) {
                return;
            }
            //清空操作字段的数据
            model.setValue("yem_useroperators", null);
            model.setValue("yem_dateoperate", null);
            //判断有没有入库过，是否反审核
            Boolean yemWarehousing = (Boolean) model.getValue("yem_warehousing");
            // Only a bill currently flagged as stocked is reverted; the unstocking then runs the
            // same chain as above, with the flag set to false.
            if (!yemWarehousing) {//没入库
                return;
            }
            //赋值入库为未入库
            model.setValue("yem_warehousing", false);
            //保存采购入库单
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The bill is saved before its source bills, so a failure further along the chain
            // still leaves this bill unstocked.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            //根据采购入库单查入库通知单
            long purinbillSourcebillid = (long) model.getValue("yem_sourcebillid");
            if (purinbillSourcebillid == 0L) {
                return;
            }
            QFilter qFilter = new QFilter("id", "=", purinbillSourcebillid);
            DynamicObject yemImPurreceivebillExt = BusinessDataServiceHelper.loadSingle("im_purreceivebill", new QFilter[]{qFilter});
            if (yemImPurreceivebillExt == null) {
                return;
            }
            //赋值入库为未入库
            yemImPurreceivebillExt.set("yem_warehousing", false);
            SaveServiceHelper.save(new DynamicObject[]{yemImPurreceivebillExt});


            //根据入库单查采购订单
            long purreceivebillSourcebillid = yemImPurreceivebillExt.getLong("yem_sourcebillid");
            if (purreceivebillSourcebillid == 0L) {
                return;
            }
            QFilter qFiltera = new QFilter("id", "=", purreceivebillSourcebillid);
            DynamicObject purorderbillPurreceivebillExt = BusinessDataServiceHelper.loadSingle("pm_purorderbill", new QFilter[]{qFiltera});
            if (purorderbillPurreceivebillExt == null) {
                return;
            }
            //赋值入库为未入库
            purorderbillPurreceivebillExt.set("yem_warehousing", false);
            SaveServiceHelper.save(new DynamicObject[]{purorderbillPurreceivebillExt});
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData changeData = e.getChangeSet()[0];
        changeData.getRowIndex();
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        String name = e.getProperty().getName();
        switch (name) {
            // A change to the header warehouse overwrites the warehouse of every entry row,
            // including rows set by hand, and passes the id rather than the object.
            case "yem_warehouse":
                //表体仓库默认取表头仓库
                DynamicObject yemWarehouse = (DynamicObject) model.getValue("yem_warehouse");
                if (null != yemWarehouse) {
                    long id = yemWarehouse.getLong("id");
                    DynamicObjectCollection billentry = model.getEntryEntity("billentry");
                    for (int i = 0; i < billentry.size(); i++) {
                        model.setValue("warehouse", id, i);
                    }
                }
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        // The id starts at 0, so rows added while the header has no warehouse get 0 written into
        // their warehouse field.
        Long id = 0L;
        switch (name) {
            case "billentry":
                DynamicObject yemWarehouse = (DynamicObject) model.getValue("yem_warehouse");
                if (null != yemWarehouse) {
                    id = yemWarehouse.getLong("id");
                }
                // Only the newly added rows are filled, using the index each one reports; existing
                // rows keep their warehouse.
                RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                for (RowDataEntity rowDataEntitie : rowDataEntities) {
                    int rowIndex = rowDataEntitie.getRowIndex();
                    model.setValue("warehouse", id, rowIndex);
                }
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        //注册页面按钮
        this.addItemClickListeners(new String[]{"tbmain"});
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        this.addItemClickListeners(new String[]{"yem_backfill"});
        this.addClickListeners(new String[]{"advcontoolbarap"});
        this.addClickListeners(new String[]{"yem_backfill"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        //分录行单号(打开新的表单单据)
        if (StringUtils.equals("yem_backfill", key)) {
            // The selected row indexes of the entry grid determine which rows are sent to the
            // broken-bag form and which rows receive values back.
            EntryGrid billentry = this.getView().getControl("billentry");
            //选中的行数
            int[] selectRows = billentry.getSelectRows();
            // With no row selected, the user is told to pick rows and no form opens.
            if (selectRows.length == 0) {
                this.getView().showTipNotification("请选中要回填的分录具体行数");
                return;
            }
            //创建一个打开新的表单的参数
            FormShowParameter parameter = new FormShowParameter();
            // The child form is opened modally in add-new mode, with the per-row map as custom
            // parameters.
            parameter.setFormId("yem_brokenbag");
            //设置自定义参数
            Map<String, Object> map = showInfoForms(selectRows);
            // The map is keyed by row index, so the child form has to return its results under the
            // same keys for closedCallBack to write them to the right rows.
            parameter.setCustomParams(map);
            //设置为新增状态
            parameter.setStatus(OperationStatus.ADDNEW);
            //设置关闭回调
            parameter.setCloseCallBack(new CloseCallBack(this, "yem_backfill"));
            //设置窗口样式
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            //显示窗口
            this.getView().showForm(parameter);
        }
    }

    /**
     * 传参(传头)
     */
    private Map<String, Object> showInfoForm() {
        Map<String, Object> map = new HashMap<>();
        //操作人
        DynamicObject yemUseroperators = (DynamicObject) this.getModel().getValue("yem_useroperators");
        long id = (long) yemUseroperators.get("id");
        //操作时间
        Date yemDateoperate = (Date) this.getModel().getValue("yem_dateoperate");
        map.put("yem_useroperators", id);
        map.put("yem_dateoperate", yemDateoperate);

        return map;
    }

    /**
     * 传参(传表体)
     */
    private Map<String, Object> showInfoForms(int[] selectRows) {
        // For each selected row, builds an inner map and stores it under the row index as a
        // string; for example, selecting rows 0 and 2 gives keys "0" and "2". Lookup fields are
        // sent as ids and are left out when empty. The quantity and broken-bag quantity are sent
        // as raw values, even when null. Several keys differ from the source field names, for
        // example material becomes yem_material, qty becomes yem_qty and unit becomes yem_unit.
        Map<String, Object> map = new HashMap<>();
        for (int selectRow : selectRows) {
            Map<String, Object> mapRow = new HashMap<>();
            //商品名称
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", selectRow);
            if (material != null) {
                long materialId = (long) material.getLong("id");
                mapRow.put("yem_material", materialId);
            }
            //合同名称
            DynamicObject contractname = (DynamicObject) this.getModel().getValue("yem_contractname", selectRow);
            if (contractname != null) {
                long contractnameId = (long) contractname.get("id");
                mapRow.put("yem_contractname", contractnameId);
                System.out.println("marker1");
            }
            //发票名称
            DynamicObject invoicename = (DynamicObject) this.getModel().getValue("yem_invoicename", selectRow);
            if (invoicename != null) {
                long invoicenameId = (long) invoicename.getLong("id");
                mapRow.put("yem_invoicename", invoicenameId);
            }
            //规格
            DynamicObject materialspec = (DynamicObject) this.getModel().getValue("yem_materialspec", selectRow);
            if (materialspec != null) {
                long materialspecId = (long) materialspec.getLong("id");
                mapRow.put("yem_materialspec", materialspecId);
            }
            //材质
            DynamicObject texture = (DynamicObject) this.getModel().getValue("yem_texture", selectRow);
            if (texture != null) {
                long textureId = (long) texture.getLong("id");
                mapRow.put("yem_texture", textureId);
            }
            //产地生产商
            DynamicObject producingarea = (DynamicObject) this.getModel().getValue("yem_producingarea", selectRow);
            if (producingarea != null) {
                long producingareaId = (long) producingarea.getLong("id");
                mapRow.put("yem_producingarea", producingareaId);
            }
            //其他
            DynamicObject other = (DynamicObject) this.getModel().getValue("yem_other", selectRow);
            if (other != null) {
                long otherId = (long) other.getLong("id");
                mapRow.put("yem_other", otherId);
            }
            //数量
            mapRow.put("yem_qty", this.getModel().getValue("qty", selectRow));
            //破包数量
            mapRow.put("yem_brokenbagquantity", this.getModel().getValue("yem_brokenbagquantity", selectRow));
            //单位
            DynamicObject unit = (DynamicObject) this.getModel().getValue("unit", selectRow);
            if (unit != null) {
                long unitId = (long) unit.getLong("id");
                mapRow.put("yem_unit", unitId);
            }

            //按行号存入mapRow
            map.put(selectRow + "", mapRow);
        }
        return map;
    }

    /**
     * 赋值回填数量
     */
    private void setInwardInfos(Map<String, Object> values) {
        // Each key must be a decimal row index, since Integer.valueOf throws on anything else; its
        // value is written as that row's broken-bag quantity. After all rows are written, the
        // form's own save operation runs once.
        Iterator<String> iterator = values.keySet().iterator();
        while (iterator.hasNext()) {
            String recordRow = iterator.next();
            //回填破包数量
            this.getModel().setValue("yem_brokenbagquantity", values.get(recordRow), Integer.valueOf(recordRow).intValue());
        }
        //保存
        this.getView().invokeOperation("save");
    }

    /**
     * 监听弹出的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //获取到返回窗口的返回值
        Object returnData = closedCallBackEvent.getReturnData();
        //判断当前返回窗口的事件，保证事件的准确性
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "yem_backfill")) {
            //区分返回值，避免空指针
            if (null != closedCallBackEvent.getReturnData()) {
                // Runs only for the "yem_backfill" action and a non-null result. The child form
                // must return a HashMap from row-index strings to quantities, because any other
                // type fails this cast.
                HashMap<String, Object> values = (HashMap<String, Object>) returnData;
                // Writing the values also triggers a save of the bill through setInwardInfos.
                setInwardInfos(values);
            }
        }
    }
}
