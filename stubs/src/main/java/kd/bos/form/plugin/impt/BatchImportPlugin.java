// Stand-in for the host platform's plug-in of the batch import page: saves the bills read from a file into their entity.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The app's metadata binds an entity's import: {@code <entity>.import} (this plug-in's class for the entity's import
 * page) and {@code <entity>.importplugins} (the entity's {@link IImportPlugin}s); the bill's form plug-ins
 * ({@code <entity>.plugins}) hear {@code beforeImportData} too.
 */
public class BatchImportPlugin {

    /** What the import runs with: the entity and the options chosen on the page ("importtype": new or override). */
    public static class ImportContext {

        private final String entityNumber;
        private final Map<String, Object> option;

        public ImportContext(String entityNumber, Map<String, Object> option) {
            this.entityNumber = entityNumber;
            this.option = option;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public Map<String, Object> getOption() {
            return option;
        }
    }

    protected ImportContext ctx;

    /** Host side: imports the bills into the entity with its import plug-in from the metadata (else this base). */
    public static ApiResult importBills(String entityNumber, Map<String, Object> option, List<ImportBillData> rows, ImportLogger logger) {
        List<BatchImportPlugin> bound = FormMetadata.instances(entityNumber, "import", BatchImportPlugin.class);
        BatchImportPlugin plugin = bound.isEmpty() ? new BatchImportPlugin() : bound.get(0);
        Map<String, Object> options = new HashMap<>(option);
        options.putIfAbsent("importtype", plugin.getDefaultImportType());
        options.putIfAbsent("keyfields", plugin.getDefaultKeyFields());
        plugin.ctx = new ImportContext(entityNumber, options);
        return plugin.save(new ArrayList<>(rows), logger);
    }

    /** "new" adds bills; "override" updates the stored bill with the same key fields. */
    public String getDefaultImportType() {
        return "new";
    }

    public String getDefaultKeyFields() {
        return "billno";
    }

    /**
     * Each bill in turn: the entity's import plug-ins check it (a refusal or a message fails the row), then import
     * it, then the bill's form plug-ins may cancel it; a new bill, or for override the stored bill that matches the
     * key fields, takes the row's fields and is saved. The result's data is the count saved.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String entity = ctx.getEntityNumber();
        Map<String, Object> option = ctx.getOption();
        boolean override = "override".equals(String.valueOf(option.get("importtype")));
        List<IImportPlugin> importPlugins = FormMetadata.instances(entity, "importplugins", IImportPlugin.class);
        List<AbstractFormPlugin> formPlugins = FormMetadata.instances(entity, "plugins", AbstractFormPlugin.class);
        int saved = 0;
        for (ImportBillData row : rowdatas) {
            Map<String, Object> data = row.getData();
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean pass = true;
            for (IImportPlugin plugin : importPlugins) {
                if (!plugin.beforeImportData(data, option, logs)) {
                    pass = false;
                    break;
                }
            }
            if (pass) {
                for (IImportPlugin plugin : importPlugins) {
                    plugin.importData(data, option, logs);
                }
            }
            if (!pass || !logs.isEmpty()) {
                for (ImportLogger.ImportLog log : logs) {
                    logger.log(row.getStartIndex(), log.getMsg()).fail();
                }
                if (logs.isEmpty()) {
                    logger.log(row.getStartIndex(), "引入被拒绝").fail();
                }
                continue;
            }
            BeforeImportDataEventArgs args = new BeforeImportDataEventArgs(this, data, option);
            for (AbstractFormPlugin plugin : formPlugins) {
                plugin.beforeImportData(args);
            }
            if (args.isCancel()) {
                for (String message : args.getCancelMessages()) {
                    logger.log(row.getStartIndex(), message).fail();
                }
                continue;
            }
            DynamicObject bill = override ? stored(entity, data, option) : BusinessDataServiceHelper.newDynamicObject(entity);
            if (bill == null) {
                logger.log(row.getStartIndex(), "没有与关键字段相同的已有数据可以更新").fail();
                continue;
            }
            try {
                fill(entity, bill, data);
            } catch (IllegalArgumentException e) {
                logger.log(row.getStartIndex(), e.getMessage()).fail();
                continue;
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
            saved++;
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(saved);
        return result;
    }

    /** The stored bill whose key fields ("keyfields", comma separated) equal the row's. */
    private static DynamicObject stored(String entity, Map<String, Object> data, Map<String, Object> option) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : String.valueOf(option.get("keyfields")).split(",")) {
            Object value = data.get(key.trim());
            if (value == null) {
                return null;
            }
            filters.add(new QFilter(key.trim(), "=", value instanceof Map ? ((Map<?, ?>) value).get("id") : value));
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]));
        return found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entity);
    }

    /**
     * Sets the row's fields on the data entity: "x.id" and an object with "id" or "number" refer to base data (the
     * metadata's {@code basedata.<field>} entity, looked up by number), an array fills the entry's rows, a text
     * like 2023-01-01 is a date.
     */
    @SuppressWarnings("unchecked")
    private static void fill(String formId, DynamicObject target, Map<String, Object> data) {
        for (Map.Entry<String, Object> field : data.entrySet()) {
            String key = field.getKey();
            Object value = field.getValue();
            if (key.endsWith(".id")) {
                target.set(key.substring(0, key.length() - 3), reference(formId, key.substring(0, key.length() - 3), value, null));
            } else if (value instanceof List) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (Object item : (List<Object>) value) {
                    fill(formId, rows.addNew(), (Map<String, Object>) item);
                }
            } else if (value instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) value;
                target.set(key, reference(formId, key, ref.get("id"), (String) ref.get("number")));
            } else if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
                target.set(key, DynamicObject.toDate(value));
            } else {
                target.set(key, value);
            }
        }
    }

    private static Object reference(String formId, String field, Object id, String number) {
        String entity = FormMetadata.get(formId, "basedata." + field);
        if (id == null && (number == null || entity == null)) {
            throw new IllegalArgumentException("【" + field + "】数据不存在或者不符合字段筛选条件");
        }
        if (entity == null) {
            return DynamicObject.toLong(id);
        }
        QFilter filter = id != null ? new QFilter("id", "=", id) : new QFilter("number", "=", number);
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{filter});
        if (row == null) {
            throw new IllegalArgumentException("【" + field + "】数据不存在或者不符合字段筛选条件");
        }
        return BusinessDataServiceHelper.loadSingle(row.get("id"), entity);
    }
}
