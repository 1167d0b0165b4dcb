// Stand-in for the host platform's operation service: runs an operation of an entity with its op plug-ins from the app's metadata.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.mvc.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    /** The bill status that submit, unsubmit, audit and unaudit start from, and the one they leave. */
    private static final Map<String, String> STATUS_FROM = new HashMap<>();
    private static final Map<String, String> STATUS_TO = new HashMap<>();

    static {
        STATUS_FROM.put("submit", "A");
        STATUS_TO.put("submit", "B");
        STATUS_FROM.put("unsubmit", "B");
        STATUS_TO.put("unsubmit", "A");
        STATUS_FROM.put("audit", "B");
        STATUS_TO.put("audit", "C");
        STATUS_FROM.put("unaudit", "C");
        STATUS_TO.put("unaudit", "A");
    }

    /** The kind of an operation: the metadata's {@code optype.<key>}, else the key when it names a kind, else donothing. */
    public static String operationType(String entityNumber, String operationKey) {
        String type = FormMetadata.get(entityNumber, "optype." + operationKey);
        if (type != null) {
            return type;
        }
        switch (operationKey) {
            case "save":
            case "delete":
            case "enable":
            case "disable":
            case "deleteentry":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                return operationKey;
            default:
                return "donothing";
        }
    }

    /** Host side: the operation object a form's events carry as their source, of the operation's kind. */
    public static FormOperate createOperate(String operationKey, String entityNumber) {
        String type = operationType(entityNumber, operationKey);
        FormOperate operate = "save".equals(type) ? new Save() : "donothing".equals(type) ? new Donothing()
                : "deleteentry".equals(type) ? new DeleteEntry() : new FormOperate();
        operate.setOperateKey(operationKey);
        operate.setEntityId(entityNumber);
        operate.setOperateName(new LocaleString(operationKey));
        return operate;
    }

    /** Runs the operation on the stored data entities with these keys (or on these data entities, if given). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pksOrEntities) {
        List<DynamicObject> given = new ArrayList<>();
        List<Object> pks = new ArrayList<>();
        for (Object item : pksOrEntities) {
            if (item instanceof DynamicObject) {
                given.add((DynamicObject) item);
            } else {
                pks.add(item);
            }
        }
        if (!pks.isEmpty()) {
            for (DynamicObject loaded : BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityNumber))) {
                given.add(loaded);
            }
        }
        return executeOperate(operationKey, entityNumber, given.toArray(new DynamicObject[0]));
    }

    /** As {@link #executeOperate(String, String, Object[])}; the options change nothing here. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pksOrEntities, OperateOption option) {
        return executeOperate(operationKey, entityNumber, pksOrEntities);
    }

    /**
     * Runs the operation on the data entities: onPreparePropertys and onAddValidators on the op plug-ins, the
     * validators (a data entity they find an error in is left out), the operation itself on the rest (save stores
     * them; delete removes them; enable and disable set "enable" to "1" or "0" and store them; donothing does
     * nothing), then endOperationTransaction on the op plug-ins.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        result.setBillCount(dataEntities.length);
        List<AbstractOperationServicePlugIn> opPlugins =
                FormMetadata.instances(entityNumber, "op." + operationKey, AbstractOperationServicePlugIn.class);
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugin : opPlugins) {
            plugin.onPreparePropertys(prepare);
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : opPlugins) {
            plugin.onAddValidators(addValidators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> failed = new HashSet<>();
        if (extended.length > 0) {
            for (AbstractValidator validator : addValidators.getValidators()) {
                validator.initialize(entityNumber, operationKey, extended);
                validator.validate();
                result.getAllErrorInfo().addAll(validator.getErrors());
                failed.addAll(validator.getFailedIndexes());
            }
        }
        String from = STATUS_FROM.get(operationType(entityNumber, operationKey));
        for (int i = 0; from != null && i < dataEntities.length; i++) {
            String status = dataEntities[i].getString("billstatus");
            if (!failed.contains(i) && !from.equals(status == null || status.isEmpty() ? "A" : status)) {
                OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.Error, dataEntities[i].getPkValue());
                error.setMessage("单据状态不符，无法执行" + operationKey);
                result.getAllErrorInfo().add(error);
                failed.add(i);
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                valid.add(dataEntities[i]);
            }
        }
        result.setSuccess(failed.isEmpty());
        if (valid.isEmpty() && dataEntities.length > 0) {
            return result;
        }
        DynamicObject[] rows = valid.toArray(new DynamicObject[0]);
        String type = operationType(entityNumber, operationKey);
        if ("save".equals(type)) {
            SaveServiceHelper.save(rows);
        } else if ("delete".equals(type)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : rows) {
                pks.add(row.getPkValue());
            }
            DeleteServiceHelper.delete(entityNumber, pks.toArray());
        } else if (STATUS_FROM.containsKey(type)) {
            for (DynamicObject row : rows) {
                row.set("billstatus", STATUS_TO.get(type));
                if ("audit".equals(type)) {
                    row.set("auditor", RequestContext.get().getCurrUserId());
                    row.set("auditdate", new Date());
                }
            }
            SaveServiceHelper.save(rows);
        } else if ("enable".equals(type) || "disable".equals(type)) {
            for (DynamicObject row : rows) {
                row.set("enable", "enable".equals(type) ? "1" : "0");
            }
            SaveServiceHelper.save(rows);
        }
        // Only endOperationTransaction is raised here, after the rows are already stored, so a
        // plug-in that throws leaves the saved or deleted rows as they are. The platform also
        // raises beforeExecuteOperationTransaction, beginOperationTransaction and
        // afterExecuteOperationTransaction, and runs the operation in a transaction that rolls
        // back on failure.
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, rows);
        for (AbstractOperationServicePlugIn plugin : opPlugins) {
            plugin.endOperationTransaction(end);
        }
        for (DynamicObject row : rows) {
            result.getSuccessPkIds().add(row.getPkValue());
            result.getBillNos().put(row.getPkValue(), row.getString(row.containsProperty("billno") ? "billno" : "number"));
        }
        return result;
    }
}
