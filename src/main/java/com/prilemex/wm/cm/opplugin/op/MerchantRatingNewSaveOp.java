/*
 * When a monthly supplier rating finishes its operation transaction, its total score, a level
 * derived from that score and a rated flag are written back to the supplier application bill. That
 * bill is found by the source bill id and key. If none is found, BdCtrlUtil searches by social
 * credit code within the rating's organisation. onPreparePropertys adds every field this step
 * reads. The score status is set to scored only on audit or when the rating is already audited.
 */
package com.prilemex.wm.cm.opplugin.op;

import com.prilemex.wm.cm.utils.BdCtrlUtil;
import com.prilemex.wm.cm.utils.RatingUtil;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 供方月度评分保存时将总分、等级回写到供方新增档案
 */
public class MerchantRatingNewSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys( PreparePropertysEventArgs e ) {
        super.onPreparePropertys(e);
        // These keys make the entities given to endOperationTransaction carry the source, score,
        // credit code, organisation and status fields read there.
        List< String > fieldKeys = e.getFieldKeys( );
        fieldKeys.add("yem_sourcebillid");
        fieldKeys.add("yem_sourcebillkey");
        fieldKeys.add("yem_totalscore");
        fieldKeys.add("yem_societycreditcode");
        fieldKeys.add("org");
        fieldKeys.add("billstatus");
    }

    @Override
    public void endOperationTransaction( EndOperationTransactionArgs e ) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey( );
        DynamicObject[ ] dataEntities = e.getDataEntities( );
        for ( DynamicObject dataEntitie : dataEntities ) {
            DynamicObject merchantApply = null;
            long sourcebillId = dataEntitie.getLong("yem_sourcebillid");//来源单据 ID
            String sourcebilKey = dataEntitie.getString("yem_sourcebillkey");//来源单据标识
            BigDecimal totalscore = dataEntitie.getBigDecimal("yem_totalscore");//总分
            String billstatus = dataEntitie.getString("billstatus");
            // The bill is loaded by the source id and entity key stored on the rating.
            merchantApply = BusinessDataServiceHelper.loadSingle((Object) sourcebillId,sourcebilKey);
            if ( null == merchantApply ) {//按来源单据未找到时，按组织和社会信用代码查找
                DynamicObject org = dataEntitie.getDynamicObject("org");
                // A rating with no organisation passes org id 0 to the fallback search.
                long orgId = ( null == org ) ? 0L : org.getLong("id");//组织ID
                String societycreditCode = dataEntitie.getString("yem_societycreditcode");//社会信用代码
                merchantApply = BdCtrlUtil.getApplyBill(new QFilter("yem_societycreditcode", "=",societycreditCode), orgId, false);
            }
            if ( null != merchantApply ) {
                // RatingUtil maps the total score to a level, given the application bill and the
                // level field key.
                String setLevel = RatingUtil.setLevel(merchantApply, totalscore, "yem_level");//根据分数取等级
                merchantApply.set("yem_totalscore", totalscore);
                merchantApply.set("yem_level", setLevel);//等级
                //已月度评分
                merchantApply.set("yem_rating",true);
                // Saving an unaudited rating updates the score, level and rated flag but leaves
                // the score status as it was.
                if ( "audit".equals(operationKey) || "C".equals(billstatus) ) {
                    merchantApply.set("yem_scorestatus", "B");//已评分
                }
                SaveServiceHelper.save(new DynamicObject[ ]{merchantApply});
            }
        }
    }
}
