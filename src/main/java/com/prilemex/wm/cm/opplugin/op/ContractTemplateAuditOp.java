/*
 * Before the audit transaction of a trade contract template, the template's adjusted clause rows
 * are pushed into the clause library. For a change version, the change is then either turned into
 * a standalone template or applied to the master. updateContractTermData chooses the library
 * action by the amend code: "A" creates terms through createTermData, and "B" rewrites terms
 * through updateTermData and then copies them into other audited templates through
 * updateHistoryTemplate. Both paths write through setData. After that, NewVersionHelper decides
 * whether the bill is a change, and yem_newtemplate picks between createTemplate and effectchange
 * plus marking the master audited.
 */
package com.prilemex.wm.cm.opplugin.op;

import com.prilemex.wm.sys.utils.NewVersionHelper;
import com.prilemex.wm.utils.DynamicObjectUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * @Description 外贸合同模板审核事务处理
 */
public class ContractTemplateAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction( BeforeOperationArgs e ) {
        // Only the "audit" key does any work; every other key falls through the switch.
        String key = e.getOperationKey( );
        switch ( key ) {
            case "audit":
                DynamicObject[ ] dataEntity = e.getDataEntities( );
                for ( DynamicObject data : dataEntity ) {
                    String name = data.getDataEntityType().getName( );
                    // The bill is reloaded so the entry rows and flags used below come from a full
                    // copy. name is the bill's own entity key and is reused for the effectchange
                    // call.
                    data = BusinessDataServiceHelper.loadSingleFromCache(data.getPkValue( ), name);
                    // The clause library is updated before the version branch, so even an audit
                    // that is not a change writes its adjusted rows into the library.
                    updateContractTermData(data);
                    // The helper is built from the bill's entity name. Its isChanged result
                    // decides whether this bill is treated as a change of a master template.
                    NewVersionHelper newVersionHelper = new NewVersionHelper(data.getDataEntityType( ).getName( ));
                    if (newVersionHelper.isChanged( )) {
                        // With yem_newtemplate set, the change becomes a separate template instead
                        // of being applied to the master.
                        if (data.getBoolean("yem_newtemplate")) {
                            createTemplate(data);
                        } else {
                            // Runs effectchange on this change bill. Its result is not checked, so
                            // the master update below runs either way.
                            OperateServiceHelper.execOperate("effectchange", name, new DynamicObject[ ]{data}, OperateOption.create( ));
                            // yem_masterid identifies the master bill, which is loaded from the
                            // entity key that getRequireKey returns. Setting it to "C" marks it
                            // audited.
                            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(data.getLong("yem_masterid"), newVersionHelper.getRequireKey( ));
                            bill.set("billstatus", "C");
                            SaveServiceHelper.save(new DynamicObject[ ]{bill});
                        }
                    }
                }
                break;
        }
    }

    private void createTemplate( DynamicObject data ) {
        // This repeats the caller's flag check, so a call with the flag cleared does nothing.
        if (data.getBoolean("yem_newtemplate")) {
            List< QFilter > qFilters = new ArrayList<>( );
            qFilters.add(new QFilter("yem_templatename", "=", data.getString("yem_templatename")));
            NewVersionHelper newVersionHelper = new NewVersionHelper(data.getDataEntityType( ).getName( ));
            if (newVersionHelper.isChanged( )) {
                // The name check skips the template being replaced: the master for a change bill,
                // or the bill itself otherwise. For example, change bill 501 with master 100 is
                // checked against every same-named template except 100.
                qFilters.add(new QFilter("id", "!=", data.getLong("yem_masterid")));
            } else {
                qFilters.add(new QFilter("id", "!=", data.getPkValue( )));
            }
            DynamicObject contracttemplate = BusinessDataServiceHelper.loadSingle("yem_cm_contracttemplate", "id,billno",
                    qFilters.toArray(new QFilter[ 0 ]));
            // A same-named template aborts the audit with a business exception before anything is
            // created.
            if (contracttemplate != null) {
                throw new KDBizException(String.format("合同模板审核生成新的合同模板时，模板名称不允许重复，请变更模板名称。"));
            }
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("yem_cm_contracttemplate");
            // The new template starts as a full copy of this bill, and the lines below reset its
            // identity.
            DynamicObjectUtil.copyDynamicObject(data, newDynamicObject);
            newDynamicObject.set("billstatus", "C");
            // The bill number comes from the template entity's code rule, evaluated against the
            // already-copied object.
            String number = CodeRuleServiceHelper.getNumber("yem_cm_contracttemplate", newDynamicObject, null);
            newDynamicObject.set("billno", number);
            // Version 1, no master and the flag turned off make the copy a standalone first
            // version, so auditing it later cannot take the createTemplate path.
            newDynamicObject.set("yem_version", 1);
            newDynamicObject.set("yem_masterid", null);
            newDynamicObject.set("yem_newtemplate", false);
            DynamicObjectCollection yem_contractterms = newDynamicObject.getDynamicObjectCollection("yem_contractterms");
            // Adjust flags are cleared so the copied rows are not pushed into the clause library
            // again when the copy is audited.
            for ( DynamicObject contractterms : yem_contractterms ) {
                contractterms.set("yem_adjust", false);
            }
            OperateServiceHelper.execOperate("save", "yem_cm_contracttemplate", new DynamicObject[ ]{newDynamicObject}, OperateOption.create( ));
            // The change bill is marked effective, with the current user as both changer and
            // effector and the current time as both dates, and is then saved.
            data.set("yem_effective", true);
            data.set("yem_changedate", new Date( ));
            data.set("yem_effectdate", new Date( ));
            data.set("yem_changeman", UserServiceHelper.getCurrentUserId( ));
            data.set("yem_effector", UserServiceHelper.getCurrentUserId( ));
            SaveServiceHelper.save(new DynamicObject[ ]{data});
            // The master takes this bill's version number.
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(data.getLong("yem_masterid"), newVersionHelper.getRequireKey( ));
            bill.set("yem_version", data.getBigDecimal("yem_version"));
            SaveServiceHelper.save(new DynamicObject[ ]{bill});
        }
    }

//审核时对条款库的修改
    private void updateContractTermData( DynamicObject data ) {
        // yem_amend selects the library action. An empty value, or any code other than "A" or "B",
        // leaves the library untouched.
        String yem_amend = data.getString("yem_amend");
        if (StringUtils.isNotEmpty(yem_amend)) {
            DynamicObjectCollection yem_contractterms = data.getDynamicObjectCollection("yem_contractterms");
            for ( DynamicObject contractterms : yem_contractterms ) {
                boolean yem_adjust = contractterms.getBoolean("yem_adjust");
                // Only rows flagged yem_adjust are written to the library.
                if (yem_adjust) {
                    if (yem_amend.equals("A")) {
                        createTermData(data, contractterms);
                    } else if (yem_amend.equals("B")) {
                        updateTermData(data, contractterms);
                        // This runs after updateTermData has saved the revised term, which
                        // updateHistoryTemplate then reloads and copies into other templates.
                        updateHistoryTemplate(data, contractterms);
                    }
                }
            }
        }
    }

//更新历史合同模板中的修订部分
    private void updateHistoryTemplate( DynamicObject data, DynamicObject contractterms ) {
        String yem_tradetype = data.getString("yem_tradetype");//进出口标识
        DynamicObject yem_termname = contractterms.getDynamicObject("yem_termname");
        if (yem_termname != null) {
            Long termname = yem_termname.getLong("id");
            // The term is reloaded by id, so the type, names and content copied below come from
            // the full library record.
            yem_termname = BusinessDataServiceHelper.loadSingleFromCache(termname, yem_termname.getDynamicObjectType( ).getName( ));
            List< QFilter > qFilters = new ArrayList<>( );
            // The query finds audited ("C") templates other than this one that have a row pointing
            // at this term. Only ids are loaded here.
            qFilters.add(new QFilter("yem_contractterms.yem_termname", "=", termname));
            qFilters.add(new QFilter("billstatus", "=", "C"));
            qFilters.add(new QFilter("id", "!=", data.getLong("id")));
            DynamicObject[ ] cm_contracttemplate = BusinessDataServiceHelper.load("yem_cm_contracttemplate",
                    "id",
                    qFilters.toArray(new QFilter[ 0 ]));
            // Fully loaded templates are collected so that all of them are saved in one call after
            // the loop.
            List< DynamicObject > loadedTemplates = new ArrayList<>( );
            for ( DynamicObject contracttemplate : cm_contracttemplate ) {
                contracttemplate = BusinessDataServiceHelper.loadSingleFromCache(contracttemplate.getPkValue( ), contracttemplate.getDynamicObjectType( ).getName( ));
                loadedTemplates.add(contracttemplate);
                DynamicObjectCollection yem_contractterms = contracttemplate.getDynamicObjectCollection("yem_contractterms");
                for ( DynamicObject oldcontractterms : yem_contractterms ) {
                    DynamicObject yem_oldtermname = oldcontractterms.getDynamicObject("yem_termname");
                    // A template can hold rows for several terms, and only rows for this term id
                    // are overwritten.
                    if (yem_oldtermname != null && yem_oldtermname.getLong("id") == termname.longValue( )) {
                        oldcontractterms.set("yem_clausetype", yem_termname.getDynamicObject("yem_clausetype"));
                        LocaleString locStr = new LocaleString( );
                        // The row's clause name gets the term's Chinese and English names as one
                        // locale string.
                        locStr.setLocaleValue_zh_CN(yem_termname.getString("yem_clausechina"));
                        locStr.setLocaleValue_en(yem_termname.getString("yem_clauseenglish"));
                        oldcontractterms.set("yem_clausename", locStr);
                        // 取条款所属条款类型的名称作为条款编号
                        DynamicObject yem_clausetype = yem_termname.getDynamicObject("yem_clausetype");
                        oldcontractterms.set("yem_termbillno", yem_clausetype.getString("yem_clausename"));
                        // With an empty trade type, the content fields keep their old values, and
                        // only the type, name and number change.
                        if (StringUtils.isNotEmpty(yem_tradetype)) {
                            if (yem_tradetype.equals("A")) {
                                // For trade type "A", the content joins Chinese and English with a
                                // newline, the same layout that setData splits. For example, "X"
                                // and "Y" give "X\nY". The current-content field, the
                                // before-content field and their tag copies all get this value.
                                String yem_clauseschina = yem_termname.getString("yem_clausecontentchina") + "\n" + yem_termname.getString("yem_clausecontentenglish");
                                oldcontractterms.set("yem_clausescontent", yem_clauseschina);
                                oldcontractterms.set("yem_clausescontent_tag", yem_clauseschina);
                                oldcontractterms.set("yem_contentbefore", yem_clauseschina);
                                oldcontractterms.set("yem_contentbefore_tag", yem_clauseschina);
                            } else {
                                // Any other trade type gets only the Chinese content in all four
                                // fields.
                                oldcontractterms.set("yem_clausescontent", yem_termname.getString("yem_clausecontentchina"));
                                oldcontractterms.set("yem_clausescontent_tag", yem_termname.getString("yem_clausecontentchina"));
                                oldcontractterms.set("yem_contentbefore",yem_termname.getString("yem_clausecontentchina"));
                                oldcontractterms.set("yem_contentbefore_tag",yem_termname.getString("yem_clausecontentchina"));
                            }
                        }
                    }
                }
            }
            // All matched templates are saved in one call. With no match, the array is empty.
            SaveServiceHelper.save(loadedTemplates.toArray(new DynamicObject[ 0 ]));
        }
    }

    //修订时更新条款库
    private void updateTermData( DynamicObject data, DynamicObject contractterms ) {
        DynamicObject yem_termname = contractterms.getDynamicObject("yem_termname");//条款
        if (yem_termname != null) {
            // The term is reloaded from the contract terms entity by primary key, then overwritten
            // by setData.
            yem_termname = BusinessDataServiceHelper.loadSingleFromCache(yem_termname.getPkValue( ), "yem_cm_contractterms");
            setData(data, contractterms, yem_termname,false);
        }
    }
    // 将模板条款内容写入条款库，changeOrNew：false 为修订已有条款，true 为新增条款
    private void setData( DynamicObject data, DynamicObject contractterms, DynamicObject yem_termname,boolean changeOrNew ) {
        // The library term takes its organisation, company and department from the template
        // header, not from the row.
        yem_termname.set("org", data.getDynamicObject("org"));//创建组织
        yem_termname.set("yem_org", data.getDynamicObject("yem_org"));//责任公司
        yem_termname.set("yem_dept", data.getDynamicObject("yem_dept"));//责任部门
        String yem_tradetype = data.getString("yem_tradetype");
        yem_termname.set("yem_foreigntrade", yem_tradetype);//进出口标识
        // The clause type comes from the row itself.
        yem_termname.set("yem_clausetype", contractterms.getDynamicObject("yem_clausetype"));//条款类型
        String yem_clauseschina = contractterms.getString("yem_clausescontent");
        // For trade type A the row content is Chinese, a newline, then English. "X\nY" gives
        // Chinese "X" and English "Y"; anything after a second newline is dropped, and with no
        // newline the English part is empty.
        if ( "A".equals(yem_tradetype)) {
            String[ ] clauseschina = yem_clauseschina.split("\n");
            yem_termname.set("yem_clausecontentchina", clauseschina[ 0 ]);//条款中文版内容
            yem_termname.set("yem_clausecontentchina_tag", clauseschina[ 0 ]);//条款中文便签版内容
            yem_termname.set("yem_clausecontentenglish", clauseschina.length > 1 ? clauseschina[ 1 ] : "");//条款英语版内容
            yem_termname.set("yem_clausecontentenglish_tag", clauseschina.length > 1 ? clauseschina[ 1 ] : "");//条款英语便签版内容
            // Names come from the row's locale clause name. For type "A" both the Chinese and
            // English names are set; otherwise only the Chinese one is set.
            yem_termname.set("yem_clausechina", contractterms.getLocaleString("yem_clausename").getLocaleValue_zh_CN( ));//条款中文名称
            yem_termname.set("yem_clauseenglish", contractterms.getLocaleString("yem_clausename").getLocaleValue_en( ));//条款英文名称
        } else {
            yem_termname.set("yem_clausecontentchina", yem_clauseschina);//条款中文版内容
            yem_termname.set("yem_clausecontentchina_tag", yem_clauseschina);//条款中文便签版内容
        yem_termname.set("yem_clausechina", contractterms.getLocaleString("yem_clausename").getLocaleValue_zh_CN( ));//条款中文名称
        }
        // Library terms are written directly as audited.
        yem_termname.set("billstatus", "C");//已审核
        // The term is written by running the save operation of the contract terms entity.
        OperateServiceHelper.execOperate("save", "yem_cm_contractterms", new DynamicObject[ ]{yem_termname}, OperateOption.create( ));
        // The row now references the saved term. The template is saved on every call, so a
        // template with three adjusted rows is saved three times.
        contractterms.set("yem_termname", yem_termname);//保存到条款
        SaveServiceHelper.save(new DynamicObject[ ]{data});
    }
    //新增条款时在条款库中新建条款
    private void createTermData( DynamicObject data, DynamicObject contractterms ) {
       // A blank term object is filled entirely by setData, so a new library term gets only the
       // fields set there.
       DynamicObject cm_contractterms = BusinessDataServiceHelper.newDynamicObject("yem_cm_contractterms");
       setData(data, contractterms, cm_contractterms,true);
    }
}
