// Stand-in for the host platform's data model of a form: edits one data entity and tells the form's plug-ins what changed.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {

    private final String formId;
    private final DynamicObject dataEntity;
    private final FormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public FormModel(String formId, DynamicObject dataEntity, FormView view) {
        this.formId = formId;
        this.dataEntity = dataEntity;
        this.view = view;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * In this stub the includeEntry flag is ignored, so both calls return the same data entity
     * with whatever entry rows it already holds; in the platform's model the flag decides whether
     * the entry rows are included in the returned data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The header's value of the field; a field only the rows of an entry hold reads the entry's current row. */
    @Override
    public Object getValue(String key) {
        if (!dataEntity.getValues().containsKey(key)) {
            for (Map.Entry<String, Object> field : dataEntity.getValues().entrySet()) {
                if (field.getValue() instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) field.getValue()).stream().anyMatch(r -> r.getValues().containsKey(key))) {
                    DynamicObject row = getEntryRowEntity(field.getKey(), getEntryCurrentRowIndex(field.getKey()));
                    return row == null ? null : row.get(key);
                }
            }
        }
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject row = rowOf(key, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        change(dataEntity, key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject row = rowOf(key, rowIndex);
        if (row == null) {
            throw new IndexOutOfBoundsException("no entry row " + rowIndex + " holds field " + key);
        }
        change(row, key, value, rowIndex);
    }

    /** Sets the value (a base data field given an id gets the referenced object) and fires propertyChanged. */
    private void change(DynamicObject target, String key, Object value, int rowIndex) {
        Object oldValue = target.get(key);
        String refEntity = FormMetadata.get(formId, "basedata." + key);
        if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            String text = value.toString().trim();
            value = text.isEmpty() || "0".equals(text) ? null : BusinessDataServiceHelper.loadSingle(value, refEntity);
        }
        target.set(key, value);
        if (oldValue == value || oldValue != null && value != null && Objects.equals(DynamicObject.pkOf(oldValue), DynamicObject.pkOf(value))) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0 && view != null) {
            view.firePropertyChanged(key, new ChangeData(rowIndex, target, oldValue, value));
        }
    }

    /** The entry row at the index: in the entry the metadata's {@code entryof.<field>} names (the header when it names none), else in the entry whose rows hold the field, else in the only entry there is. */
    private DynamicObject rowOf(String key, int rowIndex) {
        String entry = FormMetadata.get(formId, "entryof." + key);
        if (entry != null) {
            return entry.isEmpty() ? dataEntity : getEntryRowEntity(entry, rowIndex);
        }
        DynamicObjectCollection holder = null;
        DynamicObjectCollection only = null;
        int entries = 0;
        for (Object v : dataEntity.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                entries++;
                only = rows;
                if (holder == null && rows.stream().anyMatch(r -> r.getValues().containsKey(key))) {
                    holder = rows;
                }
            }
        }
        DynamicObjectCollection rows = holder != null ? holder : entries == 1 ? only : null;
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = FormMetadata.get(formId, "parent." + entryKey);
        if (parent != null) {
            // a sub-entry: the rows held by the current row of its parent entry (none without one)
            DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            return parentRow == null ? new DynamicObjectCollection(entryKey) : parentRow.getDynamicObjectCollection(entryKey);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int endRowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(startRowIndex, Math.min(endRowIndex, rows.size())).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(rowData);
        dataChanged = true;
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
