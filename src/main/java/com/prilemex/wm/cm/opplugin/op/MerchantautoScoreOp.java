/*
 * Runs the supplier scoring operation: a validator checks the bills first, and after the
 * transaction each bill is reloaded and handled. For the "donothingz" key, a monthly rating with
 * the same short name gets a new version, and its version-1 history record is deleted. If no such
 * rating exists, a new one is pushed through MerchantApplyNewScoreOp. For any key, if
 * NewVersionHelper reports the bill as changed, the rating linked to its master is saved again.
 */
package com.prilemex.wm.cm.opplugin.op;

import com.prilemex.wm.cm.opplugin.validator.MerchantautoScoreValidator;
import com.prilemex.wm.sys.utils.NewVersionHelper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @Description 供方评分操作：生成或更新供方月度评分
 */
public class MerchantautoScoreOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators( AddValidatorsEventArgs e ) {
        e.addValidator(new MerchantautoScoreValidator( ));
    }
    @Override
    public void endOperationTransaction( EndOperationTransactionArgs e ) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey( );
        DynamicObject[ ] dataEntities = e.getDataEntities( );
        for ( DynamicObject dataEntity : dataEntities ) {
            String name = dataEntity.getDataEntityType( ).getName( );
            Object id = dataEntity.getPkValue( );
            // The bill is reloaded by id, so the short name and master id read below come from the
            // stored record.
            dataEntity = BusinessDataServiceHelper.loadSingle(id, name);
            if ("donothingz".equals(operationKey)) {
                //供方新增档案简称
                String merchantstname = dataEntity.getString("yem_merchantstname");
                // The rating is matched by the supplier short name alone.
                QFilter qFilter = new QFilter("yem_merchantstname", "=", merchantstname);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                        "yem_cm_merchantrating",
                        new QFilter[ ]{qFilter}
                );
                //如果是供方月度评分不为空则更新版本
                if (dynamicObject != null) {
                    boolean versioned = OperationServiceHelper.executeOperate(
                            "newversion",
                            "yem_cm_merchantrating_inh",
                            new DynamicObject[ ]{dynamicObject},
                            OperateOption.create( )
                    ).isSuccess( );
                    // The old version-1 record is deleted only when the newversion operation
                    // reports success.
                    if (versioned) {
                        // Deletes the version-1 yem_cm_merchantrating_inh record of the rating just versioned.
                        QFilter qFilters = new QFilter("yem_version","=",1).and(new QFilter("yem_masterid", "=", dynamicObject.getPkValue()));
                        DeleteServiceHelper.delete("yem_cm_merchantrating_inh",new QFilter[ ]{qFilters});
                    }
                } else {
                    MerchantApplyNewScoreOp.push(dataEntity);
                }
            }
            NewVersionHelper newVersionHelper = new NewVersionHelper(name);
            if (newVersionHelper.isChanged( )) {
                // id is replaced by the master id, and the rating looked up is the one whose
                // yem_corebillid equals that master.
                id = dataEntity.getLong("yem_masterid");
                DynamicObject merchantRating = BusinessDataServiceHelper.loadSingle("yem_cm_merchantrating",
                        "id,billstatus,yem_totalscore1",
                        new QFilter("yem_corebillid", "=", id).toArray( ));
                if (merchantRating != null) {
                    // Runs the rating's save operation by primary key. Only the key is passed on,
                    // so the few fields loaded above are enough.
                    OperationServiceHelper.executeOperate("save", "yem_cm_merchantrating", new Object[ ]{merchantRating.getPkValue( )}, OperateOption.create( ));
                }
            }
        }
    }
}
