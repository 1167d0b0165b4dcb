// Stand-in for the sibling tax module's multi-table return models: only the model this project uses.
package kd.taxc.bdtaxr.common.enums;

/**
 * A multi-table return model: its number and the store entity of its main records. The app reads the main records
 * of model TSD001 (its accrual-versus-declaration comparison drafts) as "tccit_citrta_query", so that is where they are.
 */
public enum MultiTableEnum {

    TSD001("TSD001", "tccit_citrta_query");

    private final String model;
    private final String declareMainTable;

    MultiTableEnum(String model, String declareMainTable) {
        this.model = model;
        this.declareMainTable = declareMainTable;
    }

    public String getModel() {
        return model;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    /** The model with this number, or null. */
    public static MultiTableEnum getMultiTableByModelNumber(String modelNumber) {
        for (MultiTableEnum table : values()) {
            if (table.model.equals(modelNumber)) {
                return table;
            }
        }
        return null;
    }
}
