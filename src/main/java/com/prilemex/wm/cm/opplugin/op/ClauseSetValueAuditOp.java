/*
 * After the operation's transaction, copies a changed clause version's type, names and contents
 * onto the change fields of the clause it derives from. For each entity it reloads the full record
 * and asks NewVersionHelper whether this entity type is a changed version. If so, it loads the
 * origin clause through yem_masterid under the helper's required key, fills it and saves it.
 * Entities for which the helper reports no change are left untouched.
 */
package com.prilemex.wm.cm.opplugin.op;

import com.prilemex.wm.sys.utils.NewVersionHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ClauseSetValueAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            String requireKey = data.getDataEntityType().getName();
            // Reloaded by id and type so every field read below is present, not only those
            // prepared for the operation.
            data = BusinessDataServiceHelper.loadSingleFromCache(data.getLong("id"), requireKey);
            NewVersionHelper newVersion = new NewVersionHelper(requireKey);
            if (newVersion.isChanged()) {
                DynamicObject originclause = BusinessDataServiceHelper.loadSingleFromCache(data.getLong("yem_masterid"), newVersion.getRequireKey());
                originclause.set("yem_changeclause",data.getDynamicObject("yem_clausetype"));
                originclause.set("yem_changenamechina",data.getString("yem_clausechina"));
                originclause.set("yem_changeclauseeng",data.getString("yem_clauseenglish"));

                // Both the plain and the tag variant of each content are copied, so the origin
                // keeps the same pair as the version.
                originclause.set("yem_changechina",data.getString("yem_clausecontentchina"));
                originclause.set("yem_changechina_tag",data.getString("yem_clausecontentchina_tag"));
                originclause.set("yem_changeenglish",data.getString("yem_clausecontentenglish"));
                originclause.set("yem_changeenglish_tag",data.getString("yem_clausecontentenglish_tag"));

                SaveServiceHelper.save(new DynamicObject[] {originclause});
            }
        }
    }
}
