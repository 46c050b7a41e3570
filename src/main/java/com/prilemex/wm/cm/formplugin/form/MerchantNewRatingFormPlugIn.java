/*
 * Scores a merchant rating bill. Changing a row's specific value recomputes the total, and a
 * change of the total sets the level and picks the matching grading scale. After binding, the
 * level chooses the status image shown. When the form is opened with the InContainer parameter set
 * to true, header panels and toolbars are hidden. The enter and unenter operations set or clear
 * the default-enter flag on the model.
 */
package com.prilemex.wm.cm.formplugin.form;

import com.prilemex.wm.cm.utils.RatingUtil;
import com.prilemex.wm.utils.DynamicObjectUtil;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MerchantNewRatingFormPlugIn extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "yem_specificvalues":
                computeTotalScore();
                break;
            case "yem_totalscore":
               setLevel();
                break;
            default:
                break;
        }
    }

    /**
     * The total starts from a base of 100 and adds every row's specific value, so rows of -5 and 3
     * give 98. The result is written to both total fields.
     */
    private void computeTotalScore() {
        IDataModel model = this.getModel();
        DynamicObjectCollection scoringBreakdos = model.getEntryEntity("yem_scoringbreakdo");
        BigDecimal totalScore = new BigDecimal(100);
        for (DynamicObject scoringBreakdo : scoringBreakdos) {
            totalScore = totalScore.add(scoringBreakdo.getBigDecimal("yem_specificvalues"));
        }
        // The change of yem_totalscore is handled in propertyChanged, which runs setLevel.
        model.setValue("yem_totalscore", totalScore);
        model.setValue("yem_totalscore1", totalScore);
    }

    /**
     * Gets the level through RatingUtil, then loads every grading scale and keeps the first whose
     * range holds the total. The lower limit is inclusive and the upper exclusive, so a total of
     * 80 fits a scale of 80 to 90 but not one of 70 to 80. If no scale matches, the grading scale
     * field keeps its previous value.
     */
    private void setLevel() {
        IDataModel model = this.getModel();
        BigDecimal yem_totalscore = (BigDecimal)model.getValue("yem_totalscore");
        String level = RatingUtil.setLevel(model.getDataEntity(), yem_totalscore, "yem_level");
        model.setValue("yem_level", level);
        String selectfields = DynamicObjectUtil.getSelectfields("yem_dt_gradingscale", false);
        DynamicObject[] gradingscales = BusinessDataServiceHelper.load("yem_dt_gradingscale", selectfields ,null);
        for (DynamicObject gradingscale : gradingscales) {
            BigDecimal yem_upperlimit = gradingscale.getBigDecimal("yem_upperlimit");
            BigDecimal yem_lowerlimit = gradingscale.getBigDecimal("yem_lowerlimit");
            if (yem_totalscore.compareTo(yem_upperlimit)<0&&yem_totalscore.compareTo(yem_lowerlimit)>=0) {
                model.setValue("yem_gradingscale",gradingscale);
                break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object inContainer = formShowParameter.getCustomParam("InContainer");
        // The null check comes first, so a form opened without the parameter shows all panels.
        if(inContainer != null && (Boolean)inContainer){
            view.setVisible(false,"titlepanelflex","yem_flexpanelap2","fs_hideninfo","yem_flexpanelap3435","yem_fieldsetpanelap1","yem_preinfo","yem_advcontoolbarap");
        }
        initData();
    }


    public void initData(){
        String level = (String) this.getModel().getValue("yem_level");
        Image image = (Image) this.getControl("yem_imagejzt");
        // The image path is built from the level value, so each level needs a png of the same name
        // in that folder.
        image.setUrl(String.format("/isv/yem/globalimgs/images/%s.png", level));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "enter":
                // Enter marks this rating as the default; unenter below removes the mark.
                this.getModel().setValue("yem_defaultenter",true);
                break;
            case "unenter":
                this.getModel().setValue("yem_defaultenter",false);
                break;
        }
    }

}
