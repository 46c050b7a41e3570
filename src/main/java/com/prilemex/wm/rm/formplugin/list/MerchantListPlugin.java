/*
 * Lets a user mark the merchant application chosen in this list as graylisted or blacklisted, or
 * clear either mark. Clicking a row loads that record and its localized name into two fields,
 * which every toolbar handler then reads. The gray and black buttons open a modal reason form,
 * tagged with the button key as the callback id. When that form closes, closedCallBack writes the
 * returned reason, sets the flag and saves the record. The two removal buttons clear the flag and
 * reason and save at once.
 */
package com.prilemex.wm.rm.formplugin.list;

import com.alibaba.nacos.common.utils.StringUtils;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MerchantListPlugin extends AbstractListPlugin {
    /**
     * Set only in listRowClick, and every button handler reads it, so a row must be clicked before
     * any button is used; the buttons show a notice and do nothing until then.
     */
    private DynamicObject currentBill;
    /**
     * Localized merchant name, cached with currentBill in getCurrentBill and used in every
     * notification text.
     */
    private ILocaleString merchantstname;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These four keys must match the case labels in itemClick; a key not registered here never
        // reaches the switch.
        this.addItemClickListeners("yem_blacklisted");
        this.addItemClickListeners("yem_cancelblacklist");
        this.addItemClickListeners("yem_graylisted");

        this.addItemClickListeners("yem_ungraylisted");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "yem_graylisted":
                // The first argument is the reason form to open; the second becomes the callback
                // action id that closedCallBack compares against.
                showReasonForm("yem_cm_regigreting", "yem_graylisted");
                break;
            case "yem_blacklisted":
                showReasonForm("yem_cm_blacklists", "yem_blacklisted");
                break;
            case "yem_ungraylisted": {
                if (noBill()) {
                    break;
                }
                // The flag and its reason are cleared together, so a record that is not graylisted
                // never keeps a leftover reason.
                currentBill.set("yem_grey", false);
                currentBill.set("yem_greyreson", "");
                this.getView().showTipNotification("客商" + merchantstname.getLocaleValue() + "已从灰名单移除");

                SaveServiceHelper.save(new DynamicObject[]{currentBill});
                break;
            }
            case "yem_cancelblacklist": {
                if (noBill()) {
                    break;
                }
                // The blacklist flag and its reason are cleared together, like the graylist
                // removal above.
                currentBill.set("yem_blacklistcusorsup", false);
                currentBill.set("yem_bleakreson", "");
                this.getView().invokeOperation("save");
                this.getView().showTipNotification("客商" + merchantstname.getLocaleValue() + "已从黑名单移除");
                SaveServiceHelper.save(new DynamicObject[]{currentBill});

                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true after showing a prompt when no row has been clicked yet; each caller then
     * returns without touching currentBill.
     */
    private boolean noBill() {
        if (currentBill == null) {
            this.getView().showTipNotification("请先选择一行");
            return true;
        }
        return false;
    }

    public void showReasonForm(String dynamicform, String button) {
        if (noBill()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(dynamicform);
        // Existing reasons are passed in, so the reason form can start from the record's current
        // text.
        Map<String, Object> map = showInfoForm();
        showParameter.setCustomParams(map);

        // Passing the button key as the action id is the only way closedCallBack can tell which of
        // the two reason forms has closed.
        showParameter.setCloseCallBack(new CloseCallBack(this, button));
        this.getView().showForm(showParameter);
    }

    /**
     * Puts each reason field into the map unless it equals the empty string. A null reason is not
     * equal to "" and so is put in as null.
     */
    private Map<String, Object> showInfoForm() {
        Map<String, Object> map = new HashMap<>();
        String yem_greyreson = currentBill.getString("yem_greyreson");
        String yem_bleakreson = currentBill.getString("yem_bleakreson");

        if (!"".equals(yem_greyreson)) {
            map.put("yem_greyreson", yem_greyreson);
        }
        if (!"".equals(yem_bleakreson)) {
            map.put("yem_bleakreson", yem_bleakreson);
        }
        return map;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        Object returnData = closedCallBackEvent.getReturnData();
        // Acts only when the form returned data, and expects that data to be a HashMap; either
        // reason form closing without data skips the update.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "yem_graylisted") && null != closedCallBackEvent.getReturnData()) {
            HashMap<String, Object> values = (HashMap<String, Object>) returnData;
            setInwardInfo(values);
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "yem_blacklisted") && null != closedCallBackEvent.getReturnData()) {

            HashMap<String, Object> values = (HashMap<String, Object>) returnData;
            setInwardInfos(values);
        }
        // Saves currentBill after any closed form, whether or not a reason was applied above.
        SaveServiceHelper.save(new DynamicObject[]{currentBill});
    }

    private void setInwardInfo(HashMap<String, Object> values) {
        // The reason text is read from the form's yem_largetextfield entry in the returned map.
        currentBill.set("yem_greyreson", values.get("yem_largetextfield"));
        currentBill.set("yem_grey", true);
        this.getView().showTipNotification("客商" + merchantstname.getLocaleValue() + "已列入灰名单");

    }

    private void setInwardInfos(HashMap<String, Object> values) {
        currentBill.set("yem_bleakreson", values.get("yem_largetextfield"));
        currentBill.set("yem_blacklistcusorsup", true);
        // Blacklisting uses an error notification, while graylisting uses a tip notification.
        this.getView().showErrorNotification("客商" + merchantstname.getLocaleValue() + "已列入黑名单");
    }

    /**
     * 列表行点击方法
     *
     * @param evt 事件对象
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        ListSelectedRow selectedRow = evt.getCurrentListSelectedRow();
        // With no selected row, the record from the previous click stays current.
        if (selectedRow != null) {
            getCurrentBill(selectedRow.getPrimaryKeyValue());
        }
    }

    /**
     * 获取当前单据
     *
     * @param primaryKeyValue 行主键
     */
    private void getCurrentBill(Object primaryKeyValue) {
        // Loads the full merchant application by the row's primary key, replacing any record
        // loaded by an earlier click.
        currentBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "yem_cm_merchantapply");
        // The cast requires the merchant name field to hold a localized string.
        merchantstname = (ILocaleString) currentBill.get("yem_merchantstname");
    }
}
