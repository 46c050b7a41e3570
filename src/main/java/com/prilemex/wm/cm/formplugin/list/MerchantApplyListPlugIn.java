/*
 * Replaces the default hyperlink action on the merchant name column of a bill list. It reloads the
 * clicked row and opens the matching customer record, supplier record, or both, in view mode. The
 * client type decides which: code A looks up a customer, and any of B through G looks up a
 * supplier. A row holding both kinds therefore opens two tabs.
 */
package com.prilemex.wm.cm.formplugin.list;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *  联表单据转F7
 */
public class MerchantApplyListPlugIn extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        switch (fieldName){
            case "yem_merchantstname":
                showKsF7(args);
                break;
        }
    }

    private void showKsF7(HyperLinkClickArgs args) {
        // Cancelling stops the list from opening the bill itself in place of the looked-up
        // records.
        args.setCancel(true);
        IListView listView = (IListView) this.getView();
        long rowPkId  = (Long)listView.getFocusRowPkId();
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache(rowPkId, listView.getBillFormId());
        String merchantstname = dataEntity.getString("yem_merchantstname");
        String yem_moreclienttype = dataEntity.getString("yem_moreclienttype");
        // The two checks are separate ifs, not else-if, so both lookups can run for one click.
        if(yem_moreclienttype.contains("A")){
            showForm(merchantstname,"bd_customer");
        }
        if(yem_moreclienttype.contains("B")||yem_moreclienttype.contains("C")||yem_moreclienttype.contains("D") ||
                yem_moreclienttype.contains("E")||yem_moreclienttype.contains("F")||yem_moreclienttype.contains("G")){
            showForm(merchantstname,"bd_supplier");
        }


    }

    /**
     * Looks up the record whose name exactly equals the merchant name in the given form. When none
     * is found, nothing opens for that form.
     */
    private void showForm(String merchantstname,String formId) {
        //单据转F7
        QFilter filter = new QFilter("name", "=", merchantstname);
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(formId, filter.toArray());
        if (bill != null) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(formId);
            billShowParameter.setPkId(bill.getPkValue());
            // Opens in a new main tab and read-only, so the list stays open behind it.
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }
}
