/*
 * Manages the company, supplier and customer "cards" on a bill form through BothCardHelper. A new
 * bill whose chosen org passes an org-pattern check gets its company details filled in, and all
 * three labels are set after binding. The registered buttons open an add or change page, picked by
 * the entity name's prefix. When that page closes, its action id decides which single label is
 * refreshed. Changing the operator passes its previous value to BothCardHelper.
 */
package com.prilemex.wm.sys.formplugin.form;

import com.prilemex.wm.sys.utils.BothCardHelper;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.helper.OrgHelper;

public class Tpl4BillPlugIn extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The status check limits the fill to forms opened in ADDNEW status, so bills opened in
        // other statuses keep their stored company details.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (status.equals(OperationStatus.ADDNEW) && org != null){
            // Both filters must match one bos_org record: its pattern is among
            // OrgHelper.getOrgPattern() and its id equals the chosen org. The fill is skipped when
            // no such record exists.
            QFilter[] qFilters = {new QFilter("orgpattern", "in", OrgHelper.getOrgPattern()), new QFilter("id", "=", org.getPkValue())};
            if (QueryServiceHelper.exists("bos_org",qFilters)){
                BothCardHelper.fillCoInfo(this.getModel(),org);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BothCardHelper.setCoLabel(this);//设置公司标签
        BothCardHelper.setSupplierLabel(this);//设置供应商标签
        BothCardHelper.setCustomerLabel(this);//设置客户标签
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these control keys reach click. A button added to the switch must also be listed
        // here.
        this.addClickListeners(new String[]{"yem_card_addgys", "yem_addgys1", "yem_addgys2", "yem_card_addco", "yem_addco1",
                "yem_addco2", "yem_card_addkh", "yem_addpayer", "yem_addpayer1", "yem_changegys", "yem_changeco",
                "yem_changepayer"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The entity type name's first three characters pick the page variant. A name starting
        // with "yem" opens the "wm" page, and any other name opens the "nm" page. For example,
        // "yem_xyz" leads to yem_tpl_addsupplierwm.
        String name = this.getModel().getDataEntityType().getName();
        switch (key) {
            case "yem_card_addgys":
            case "yem_addgys1":
            case "yem_addgys2":
            case "yem_changegys":
                if("yem".equals(name.substring(0,3))){
                    BothCardHelper.showChangePage(this,"yem_tpl_addsupplierwm");
                }else {
                    BothCardHelper.showChangePage(this,"yem_tpl_addsuppliernm");
                }
                break;
            case "yem_card_addkh":
            case "yem_addpayer":
            case "yem_addpayer1":
            case "yem_changepayer":
                if("yem".equals(name.substring(0,3))){
                    BothCardHelper.showChangePage(this,"yem_tpl_addcustomerwm");
                }else {
                    BothCardHelper.showChangePage(this,"yem_tpl_addcustomernm");
                }
                break;
            case "yem_card_addco":
            case "yem_addco1":
            case "yem_addco2":
            case "yem_changeco":
                if("yem".equals(name.substring(0,3))){
                    BothCardHelper.showChangePage(this,"yem_tpl_addcompanywm");
                }else {
                    BothCardHelper.showChangePage(this,"yem_tpl_addcompanynm");
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        switch (id) {
            case "yem_tpl_addcompany":
            case "yem_tpl_addcompanynm":
            case "yem_tpl_addcompanywm":
                BothCardHelper.setCoLabel(this);
                break;
            case "yem_tpl_addsupplier":
            case "yem_tpl_addsuppliernm":
            case "yem_tpl_addsupplierwm":
                BothCardHelper.setSupplierLabel(this);
                break;
            case "yem_tpl_addcustomer":
            case "yem_tpl_addcustomernm":
            case "yem_tpl_addcustomerwm":
                BothCardHelper.setCustomerLabel(this);

                break;
            default:
                break;

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry's old value is read, and it is handed to setCompanyLinkmanf7
        // when the operator changes.
        Object oldValue = changeSet[0].getOldValue();

        switch (name) {
            case "yem_operator":
                BothCardHelper.setCompanyLinkmanf7(this,oldValue);
                break;
            default:
                break;
        }
    }
}
