/*
 * Records problem messages for a bill in a single yem_bs_rubyagent record keyed by the bill
 * number. It looks up a record whose yem_billkey equals the bill's billno. If one exists, it
 * appends the message to that record's yem_problem_tag text on a new line; if not, it creates a
 * record holding the message. Each call is self-contained and keeps no state between calls.
 */
package com.prilemex.wm.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProblemAgentUtil {

    public static void addNewData(DynamicObject bill, String message){
        List<QFilter> qFilter = new ArrayList<>();
        // A null bill still gets a filter, on an empty key, so the lookup-then-append path runs
        // the same way as for a real bill.
        if(bill!=null){
            qFilter.add(new QFilter("yem_billkey", QCP.equals, bill.getString("billno")));
        }else{
            qFilter.add(new QFilter("yem_billkey", QCP.equals, ""));
        }
        // Only the id field is fetched here; the lookup just decides whether a record already
        // exists.
        DynamicObject bs_rubyagent = BusinessDataServiceHelper.loadSingle("yem_bs_rubyagent", "id", qFilter.toArray(new QFilter[0]));
        if(bs_rubyagent!=null){
            // The record is reloaded in full by id, because the first load carried only id and the
            // tag text must be read and saved. For example, a stored tag "A" plus message "B"
            // becomes "A\nB".
            bs_rubyagent = BusinessDataServiceHelper.loadSingleFromCache(bs_rubyagent.getLong("id"), "yem_bs_rubyagent");
            bs_rubyagent.set("yem_problem_tag", bs_rubyagent.getString("yem_problem_tag")+"\n"+message);
            SaveServiceHelper.save(new DynamicObject[] { bs_rubyagent });
        }else{
            DynamicObject yem_bs_rubyagent = BusinessDataServiceHelper.newDynamicObject("yem_bs_rubyagent");
            // With a null bill, the new record gets no bill name, key or name, only the message
            // and the two state fields below.
            if(bill!=null){
                yem_bs_rubyagent.set("yem_billname", bill.getDataEntityType().getDisplayName().getLocaleValue_zh_CN());
                yem_bs_rubyagent.set("yem_billkey", bill.getString("billno"));
                yem_bs_rubyagent.set("name", bill.getString("billno"));
            }
            yem_bs_rubyagent.set("yem_problem_tag", message);
            // Only a newly created record gets enable and status; appending leaves an existing
            // record's values as they are.
            yem_bs_rubyagent.set("enable", "1");         // 状态可用
            yem_bs_rubyagent.set("status", "A");
            SaveServiceHelper.save(new DynamicObject[] { yem_bs_rubyagent });
        }
    }

}
