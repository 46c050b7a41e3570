/*
 * On a purchase contract, sets the organisation to the current user's main organisation when a new
 * bill is created, and warns when the expiration date falls before the commencement date.
 */
package com.prilemex.wm.dt.formplugin.form;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.user.UserServiceHelper;

/*
 * 采购合同
 */
public class ProcagreemFormPlugin extends AbstractBillPlugIn {

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    //获取当前用户
    Long currentUserId = UserServiceHelper.getCurrentUserId();
    //获取当前主组织
    Long mainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
    // The main organisation is looked up from the current user's id, so every new contract starts
    // under the creator's main organisation.
    this.getModel().setValue("org", mainOrgId);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();
    // The check runs when either date changes, so it applies whichever date the user edits last.
    if ("yem_expiration".equals(propertyName) || "yem_commencement".equals(propertyName)) {
      // 校验有效期是否大于等于生效日期
      Date yemCommencement = (Date) this.getModel().getValue("yem_commencement");
      Date yemExpiration = (Date) this.getModel().getValue("yem_expiration");
      // Nothing is checked until both dates are filled.
      if (yemCommencement != null && yemExpiration != null) {
        // Only a strictly earlier expiration triggers the warning; equal dates pass. For example,
        // a commencement on the 10th and an expiration on the 9th gives a negative comparison and
        // shows the message.
        if (yemExpiration.compareTo(yemCommencement) < 0) {
          // The message only informs the user; the entered date is not reverted.
          this.getView().showMessage("有效期不能小于生效日期");
          return;
        }
      }
    }
  }

}
