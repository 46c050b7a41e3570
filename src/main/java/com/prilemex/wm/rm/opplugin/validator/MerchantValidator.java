/*
 * Checks merchant applications on submit, adding an error message to the bill for each failed
 * rule. A bill needs at least one contact row and one bank row marked as default. It is also
 * rejected if its legal person or merchant name matches any audited (status C) application flagged
 * as blacklisted. Other operations, including save, pass without checks.
 */
package com.prilemex.wm.rm.opplugin.validator;

import com.prilemex.wm.utils.DynamicObjectUtil;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客商申请单校验：提交时检查默认联系人、默认银行信息及黑名单
 */
public class MerchantValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 得到上下文中的所有单据数据包
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operationKey = this.getOperateKey();
        // 逐单对数据包中的数据进行校验
        for (int i = 0; i < dataEntities.length; i++) {
            // 获取当前的单据数据包
            ExtendedDataEntity bill = dataEntities[i];
            DynamicObject entity = bill.getDataEntity();
            // Only "submit" runs checks; "save" and every other key fall through to the empty
            // default.
            switch (operationKey) {
                case "submit":
                    DynamicObjectCollection yemPersoninfor = entity.getDynamicObjectCollection("yem_personinfor");
                    DynamicObjectCollection yem_bankinfor = entity.getDynamicObjectCollection("yem_bankinfor");
                    // Collecting the flags and checking for TRUE means an empty entry fails just
                    // like one with no default row. For example, both [false, false] and []
                    // produce the message.
                    ArrayList<Boolean> personinfors = new ArrayList<>();
                    ArrayList<Boolean> bankinfors = new ArrayList<>();
                    for (DynamicObject personinfor : yemPersoninfor) {
                        boolean yemIsdefaultLinkman = personinfor.getBoolean("yem_isdefault_linkman");
                        personinfors.add(yemIsdefaultLinkman);
                    }
                    for (DynamicObject bankinfor : yem_bankinfor) {
                        boolean yemIsdefaultBank = bankinfor.getBoolean("yem_isdefault_bank");
                        bankinfors.add(yemIsdefaultBank);
                    }
                    if(!personinfors.contains(Boolean.TRUE)){
                        this.addMessage(bill,"联系人信息分录必须有一行勾选默认");
                    }
                    if(!bankinfors.contains(Boolean.TRUE)){
                        this.addMessage(bill,"银行信息分录必须有一行勾选默认");
                    }
                    String selectfields = DynamicObjectUtil.getSelectfields("yem_cm_merchantapply", false);
                    // Matches only blacklisted applications whose billstatus is C, so a
                    // blacklisted record that is not yet audited does not block anyone.
                    QFilter qFilter = new QFilter("yem_blacklistcusorsup","=",true);
                    qFilter.and("billstatus","=","C");
                    List<String> yemArtificialpersonlist =new ArrayList<>();
                    List<String> yemMerchantstnamelist =new ArrayList<>();
                    // The blacklist is queried again for every bill in the batch.
                    DynamicObject[] load = BusinessDataServiceHelper.load("yem_cm_merchantapply", selectfields, qFilter.toArray());
                    for (DynamicObject dynamicObject : load) {
                        ILocaleString yemArtificialperson = dynamicObject.getLocaleString("yem_artificialperson");
                        // Names are compared as the text returned by getLocaleValue, so a match
                        // depends on the same locale text being stored.
                        String artificialValueZhCn = yemArtificialperson.getLocaleValue();
                        ILocaleString yemMerchantstname = dynamicObject.getLocaleString("yem_merchantstname");
                        String merchantsValueZhCn = yemMerchantstname.getLocaleValue();
                        yemArtificialpersonlist.add(artificialValueZhCn);
                        yemMerchantstnamelist.add(merchantsValueZhCn);
                    }
                    ILocaleString yemArtificialperson = entity.getLocaleString("yem_artificialperson");
                    String artificialValueZhCn = yemArtificialperson.getLocaleValue();
                    ILocaleString yemMerchantstname = entity.getLocaleString("yem_merchantstname");
                    String merchantsValueZhCn = yemMerchantstname.getLocaleValue();
                    // Either name matching is enough. A bill with a new merchant name but the same
                    // legal person as an audited blacklisted record is still rejected.
                    if(yemArtificialpersonlist.contains(artificialValueZhCn) || yemMerchantstnamelist.contains(merchantsValueZhCn) ){
                        this.addMessage(bill,"当前客商属于黑名单客户或关联黑名单客商，不允许准入!");
                    }
                	break;
                case "save":
                default:
                    break;
            }
        }
    }
}
