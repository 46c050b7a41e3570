// Stand-in for the host platform: the operation pipeline (plug-in events, validators, the operation's own work).
package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Runs an operation with the op plug-ins registered for the entity and key (script "plugins"), in the platform's
 * order: onPreparePropertys, onAddValidators and the validators (the platform's own status check first), then on
 * the bills no error rejected: beforeExecuteOperationTransaction, beginOperationTransaction, the operation's own work,
 * endOperationTransaction, afterExecuteOperationTransaction. Warnings never reject a bill; option "strictvalidation"
 * = "true" makes one rejected bill stop them all. A plug-in's exception ends the operation and reaches the caller.
 */
public final class Operations {

    private Operations() {
    }

    public static OperationResult execute(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        return run(operationKey, entity, objects, option, new OperationResult(), false);
    }

    /** The same on a form's bill: a status operation stores the form's edits too, as a save would. */
    static OperationResult executeFromForm(String operationKey, String entity, DynamicObject bill, OperateOption option) {
        return run(operationKey, entity, new DynamicObject[] {bill}, option, new OperationResult(), true);
    }

    /** The same on the stored bills with these primary keys; a key with no stored bill is an error of the result. */
    public static OperationResult executeByIds(String operationKey, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = Store.get().find(entity, id);
            if (bill == null) {
                result.getAllErrorOrValidateInfo().add(new OperateInfo(null, id, "no stored " + entity + " with id " + id, ErrorLevel.Error));
                result.setSuccess(false);
            } else {
                bills.add(bill);
            }
        }
        return run(operationKey, entity, bills.toArray(new DynamicObject[0]), option, result, false);
    }

    /** An operation's result as the runner prints it. */
    public static JSONObject toJson(OperationResult result) {
        JSONObject json = new JSONObject(true);
        json.put("success", result.isSuccess());
        json.put("message", result.getMessage());
        json.put("successPkIds", Json.toJson(result.getSuccessPkIds()));
        JSONArray infos = new JSONArray();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            infos.add(info instanceof OperateInfo ? ((OperateInfo) info).toJson() : info.getMessage());
        }
        json.put("infos", infos);
        return json;
    }

    private static OperationResult run(String key, String entity, DynamicObject[] objects, OperateOption option,
            OperationResult result, boolean fromForm) {
        List<AbstractOperationServicePlugIn> plugins = plugins(entity, key);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.hostUse(result);
        }
        // Loaded bills carry all their stored fields, so the fields asked for here are there already.
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepare);
        }
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validators);
        }
        for (Object registered : registered(entity, key)) {
            if (registered instanceof AbstractValidator) {
                validators.addValidator((AbstractValidator) registered);
            } else if (registered instanceof JSONObject) {
                JSONObject call = (JSONObject) registered;
                try {
                    CallStep.invoke(call.getString("call"), call.getJSONArray("args"),
                            Collections.<String, Object>singletonMap("$event", validators), null);
                } catch (Throwable t) {
                    throw t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
                }
            }
        }

        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i], i);
        }
        Set<DynamicObject> rejected = Collections.newSetFromMap(new IdentityHashMap<DynamicObject, Boolean>());
        List<OperateInfo> infos = checkStatus(key, objects);
        for (AbstractValidator validator : validators.hostValidators()) {
            validator.hostPrepare(entity, key, extended);
            validator.validate();
            infos.addAll(validator.hostMessages());
        }
        for (OperateInfo info : infos) {
            result.getAllErrorOrValidateInfo().add(info);
            if (info.isError()) {
                rejected.add(info.bill);
            }
        }
        boolean strict = option != null && "true".equals(option.get("strictvalidation"));
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject object : objects) {
            if (!rejected.contains(object)) {
                valid.add(object);
            }
        }
        if (strict && !rejected.isEmpty()) {
            valid.clear();
        }
        if (!rejected.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(key + ": " + (objects.length - valid.size()) + " of " + objects.length + " rejected");
        }
        if (valid.isEmpty()) {
            return result;
        }

        DynamicObject[] bills = valid.toArray(new DynamicObject[0]);
        // A status operation stores what changed since it began; from a form, since the bill was last stored.
        List<Object> begun = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject stored = fromForm ? Store.get().find(entity, bill.getPkValue()) : null;
            begun.add(Json.toJson(stored != null ? stored : bill));
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(key, bills));
        }
        // beginOperationTransaction, the operation's work and endOperationTransaction are one transaction: an exception
        // rolls them back.
        Object transaction = Store.get().snapshot();
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs());
            }
            work(key, entity, bills, begun);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(new EndOperationTransactionArgs(key, bills));
            }
        } catch (RuntimeException e) {
            Store.get().restore(transaction);
            throw e;
        }
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(key, bills));
        }
        return result;
    }

    /** The platform's own check: each status-changing key needs the bill in the status it starts from. */
    private static List<OperateInfo> checkStatus(String key, DynamicObject[] objects) {
        List<OperateInfo> infos = new ArrayList<>();
        String from = fromStatus(key);
        for (DynamicObject object : objects) {
            String field = statusField(object);
            if (from == null || field == null) {
                continue;
            }
            String status = object.getString(field);
            boolean draft = status == null || status.isEmpty() || "A".equals(status);
            if ("A".equals(from) ? !draft : !from.equals(status)) {
                infos.add(new OperateInfo(object, key + ": " + field + " is " + status + ", it needs " + from, ErrorLevel.Error));
            }
        }
        return infos;
    }

    private static String fromStatus(String key) {
        switch (key) {
            case "submit":
            case "delete":
                return "A";
            case "unsubmit":
            case "audit":
                return "B";
            case "unaudit":
                return "C";
            default:
                return null;
        }
    }

    /**
     * The operation's own work: save stores (numbering a bill without billno); submit, unsubmit, audit, unaudit set
     * the status and store; delete removes; a key a script rule names as its "operation" pushes and saves.
     */
    private static void work(String key, String entity, DynamicObject[] bills, List<Object> begun) {
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            String field = statusField(bill);
            switch (key) {
                case "save":
                    if (bill.containsProperty("billno") && (bill.getString("billno") == null || bill.getString("billno").isEmpty())) {
                        bill.set("billno", Store.get().nextNumber(entity));
                    }
                    break;
                case "submit":
                    setStatus(bill, field, "B");
                    break;
                case "unsubmit":
                    setStatus(bill, field, "A");
                    break;
                case "audit":
                    setStatus(bill, field, "C");
                    long userId = RequestContext.get().getCurrUserId();
                    setField(bill, "auditor", Store.get().find("bos_user", userId));
                    setField(bill, "auditdate", new Date());
                    break;
                case "unaudit":
                    setStatus(bill, field, "A");
                    setField(bill, "auditor", null);
                    setField(bill, "auditdate", null);
                    break;
                case "delete":
                    Store.get().delete(entity, bill.getPkValue());
                    continue;
                default:
                    pushAndSave(key, entity, bill);
                    continue;
            }
            Store.get().save("save".equals(key) ? bill : changed(bill, (JSONObject) begun.get(i)));
        }
    }

    /**
     * What a status operation writes: the stored bill with the fields the passed bill changed since the operation
     * began (from a form, since it was stored: the form's edits too), so that what a plug-in saved meanwhile on a
     * reloaded copy stays (a field new since then counts when the bill holds a value in it).
     */
    private static DynamicObject changed(DynamicObject bill, JSONObject begun) {
        DynamicObject stored = Store.get().find(bill.getDataEntityType().getName(), bill.getPkValue());
        if (stored == null) {
            return bill;
        }
        JSONObject now = (JSONObject) Json.toJson(bill);
        for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (!same(begun.containsKey(name), begun.get(name), now.get(name))) {
                stored.set(name, bill.get(name));
            }
        }
        return stored;
    }

    /** Whether a printed value is as it was; a field (or row field) new since then is unchanged while it is blank. */
    private static boolean same(boolean had, Object before, Object now) {
        if (!had) {
            return java.util.Arrays.asList("null", "0", "false", "", "[]", "{}").contains(String.valueOf(now));
        }
        if (before instanceof JSONObject && now instanceof JSONObject) {
            for (String key : ((JSONObject) now).keySet()) {
                if (!same(((JSONObject) before).containsKey(key), ((JSONObject) before).get(key), ((JSONObject) now).get(key))) {
                    return false;
                }
            }
            return true;
        }
        if (before instanceof JSONArray && now instanceof JSONArray && ((JSONArray) before).size() == ((JSONArray) now).size()) {
            for (int i = 0; i < ((JSONArray) now).size(); i++) {
                if (!same(true, ((JSONArray) before).get(i), ((JSONArray) now).get(i))) {
                    return false;
                }
            }
            return true;
        }
        return String.valueOf(before).equals(String.valueOf(now));
    }

    /**
     * A push-and-save operation (e.g. pushandsave): the script rule that names the key as its "operation", from the
     * entity, pushes the bill and saves the targets; keys no rule names do nothing.
     */
    private static void pushAndSave(String key, String entity, DynamicObject bill) {
        JSONArray rules = Host.get().script.getJSONArray("rules");
        for (int i = 0; rules != null && i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (key.equals(rule.getString("operation")) && entity.equals(rule.getString("source"))) {
                PushArgs args = new PushArgs();
                args.setSourceEntityNumber(entity);
                args.setTargetEntityNumber(rule.getString("target"));
                args.setAutoSave(true);
                args.setSelectedRows(Collections.singletonList(new ListSelectedRow(bill.getPkValue())));
                ConvertOperationResult pushed = Conversions.push(args, rule);
                if (!pushed.isSuccess()) {
                    throw new IllegalStateException(key + ": " + pushed.getMessage());
                }
            }
        }
    }

    private static void setStatus(DynamicObject bill, String field, String status) {
        if (field != null) {
            bill.set(field, status);
        }
    }

    /** Sets a field the bill has, or a new one when there is a value to give. */
    private static void setField(DynamicObject bill, String field, Object value) {
        if (value != null || bill.containsProperty(field)) {
            bill.set(field, value);
        }
    }

    /** A new bill (or base data record) starts as a draft: its status field, when empty, becomes "A". */
    static void draft(DynamicObject bill) {
        String field = statusField(bill);
        if (field != null && (bill.get(field) == null || "".equals(bill.get(field)))) {
            bill.set(field, "A");
        }
    }

    /** Bills keep their status in billstatus, base data in status; null when the entity has neither. */
    private static String statusField(DynamicObject bill) {
        if (bill.containsProperty("billstatus")) {
            return "billstatus";
        }
        return bill.containsProperty("status") ? "status" : null;
    }

    private static List<AbstractOperationServicePlugIn> plugins(String entity, String key) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object registered : registered(entity, key)) {
            if (registered instanceof AbstractOperationServicePlugIn) {
                plugins.add((AbstractOperationServicePlugIn) registered);
            }
        }
        return plugins;
    }

    /**
     * The op plug-ins and validators registered for the entity and key (metadata may register a validator alone);
     * {"call": .., "args": [.., "$event", ..]} registers the validators a public method adds to the event.
     */
    private static List<Object> registered(String entity, String key) {
        List<Object> registered = new ArrayList<>();
        for (String name : Host.get().opPlugins(entity, key)) {
            registered.add(name.startsWith("{") ? JSONObject.parseObject(name) : newInstance(name));
        }
        return registered;
    }

    /** A registered plug-in class, made with its no-argument constructor. */
    static Object newInstance(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make plug-in " + className + ": " + e, e);
        }
    }
}
