/*
 * Fills each row of the trader entry on a credit application with details copied from a matching
 * merchant record whenever a trader name changes. propertyChanged catches the edit and hands the
 * full bill to change. change walks every row of the yem_traderinfor entry and looks up a
 * yem_cm_merchantapply record whose yem_merchantstname equals the trader's name. It writes that
 * record's company, shareholder, contact, classification and assessment fields into the same row
 * through the model.
 */
package com.prilemex.wm.rm.formplugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CreditApplyFormpugin extends AbstractBillPlugIn {


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The bill is fetched with its entries loaded, because change reads the yem_traderinfor
        // entry collection from it.
        DynamicObject bill = getModel().getDataEntity(true);
        switch (name) {
            case "yem_tradername_n":
                // Every row is refilled, not just the row that was edited, because change loops
                // over the whole entry.
                change(bill);
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject bill = getModel().getDataEntity(true);

    }

    /**
     * Runs one lookup per row that has a trader selected. Rows with no trader, or whose name
     * matches no merchant record, keep the values they already had.
     */
    public void change(DynamicObject bill) {

        // The filter list is reused for every row and cleared right after each lookup. This keeps
        // the filters of earlier rows from being combined with later ones.
        List<QFilter> qFilter = new ArrayList();
        List<String> strings = new ArrayList<String>();
        //获取交易人名称分录
        DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("yem_traderinfor");
        // i is the row index passed to setValue. It is increased for every row, including rows
        // skipped for lacking a trader, so it always equals the row's position in the entry.
        int i=0;
        if (dynamicObjectCollection.size() > 0) {
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject yemTradernameN= dynamicObject.getDynamicObject("yem_tradername_n");
                if (yemTradernameN!=null) {
                    qFilter.add(new QFilter("yem_merchantstname", "=", yemTradernameN.getString("name")));
                    // The lookup matches on the trader's display name, not its id. loadSingle
                    // yields null when no record matches, and the null check below then leaves the
                    // row as it is.
                    DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingle("yem_cm_merchantapply", qFilter.toArray(new QFilter[qFilter.size()]));
                    qFilter.clear();
                    if (dynamicObjects != null) {
                        getModel().setValue("yem_formername",dynamicObjects.getString("yem_formername"),i);
                        getModel().setValue("yem_blacklist",dynamicObjects.getBoolean("yem_blacklistcusorsup"),i);
                        getModel().setValue("yem_legalperson",dynamicObjects.getString("yem_artificialperson"),i);
                        getModel().setValue("yem_registaddress",dynamicObjects.getString("yem_registaddress"),i);
                        getModel().setValue("yem_registcapital",dynamicObjects.getBigDecimal("yem_regcapitals"),i);

                        // The list is cleared for each matched row so shareholder names from one
                        // trader don't carry over into the next row.
                        strings.clear();
                        DynamicObjectCollection dynamicObjectCollection1 = dynamicObjects.getDynamicObjectCollection("yem_treeentryentity");
                        if(dynamicObjectCollection1.size()>0){
                            for(DynamicObject object : dynamicObjectCollection1){
                                if(object.getDynamicObject("yem_stockname_si")!=null){
                                    String stockname = object.getDynamicObject("yem_stockname_si").getString("name");
                                    // Each shareholder name gets a trailing comma. For example,
                                    // shareholders X and Y give the array ["X,", "Y,"] written to
                                    // yem_majorshare.
                                    String s = stockname+",";
                                    strings.add(s);
                                }
                            }
                        }
                        getModel().setValue("yem_majorshare",strings.toArray(),i);
                        getModel().setValue("yem_dateincorporation",dynamicObjects.getDate("yem_establishdate"),i);
                        getModel().setValue("yem_employeesnum",dynamicObjects.getInt("yem_employeesnum"),i);
                        getModel().setValue("yem_factoryarea",dynamicObjects.getString("yem_factoryarea"),i);
                        getModel().setValue("yem_landowned",dynamicObjects.getBoolean("yem_landowned"),i);
                        getModel().setValue("yem_factoryowned",dynamicObjects.getBoolean("yem_factoryowned"),i);

                        DynamicObjectCollection dynamicObjectCollection2 = dynamicObjects.getDynamicObjectCollection("yem_personinfor");
                        if(dynamicObjectCollection2.size()>0){
                            for(DynamicObject object:dynamicObjectCollection2){
                                // Contact type A fills the procurement name and type C fills the
                                // financial name. If several contacts share a type, the later one
                                // in the collection overwrites the earlier.
                                if("A".equals(object.getString("yem_contacttype"))){
                                    getModel().setValue("yem_procurementname",object.getString("yem_name"),i);
                                }
                                if("C".equals(object.getString("yem_contacttype"))){
                                    getModel().setValue("yem_financialname",object.getString("yem_name"),i);
                                }

                            }
                        }

                        // The customer nature is set only when the merchant has a customer
                        // classification. Otherwise the row's existing value is kept.
                        if(dynamicObjects.getDynamicObject("yem_classifycustomer")!=null){
                            getModel().setValue("yem_cusnature",dynamicObjects.getDynamicObject("yem_classifycustomer").getString("name"),i);
                        }
                        getModel().setValue("yem_producedproducts",dynamicObjects.getString("yem_producedproducts"),i);
                        getModel().setValue("yem_grades",dynamicObjects.getString("yem_grades"),i);
                        getModel().setValue("yem_supplyvolume",dynamicObjects.getInt("yem_supplyvolume"),i);
                        getModel().setValue("yem_lawsuits",dynamicObjects.getString("yem_lawsuits"),i);
                        getModel().setValue("yem_strengweak",dynamicObjects.getString("yem_strengweak"),i);
                        getModel().setValue("yem_prospects",dynamicObjects.getString("yem_prospects"),i);
                        getModel().setValue("yem_majorequip",dynamicObjects.getString("yem_majorequip"),i);
                        getModel().setValue("yem_verification",dynamicObjects.getBoolean("yem_verification"),i);


                    }
                }
                i=i+1;
            }
        }
    }
}
