// Stand-in for the host platform's bill read from a row of an import file: its data, its first row and its column mapping.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, int startIndex, ImportEntityMapping entityMapping) {
        this.data = data;
        this.startIndex = startIndex;
        this.entityMapping = entityMapping;
    }

    /** The bill's fields; a base data field as an object with "number" (or "id"), an entry as an array of rows. */
    public JSONObject getData() {
        return data;
    }

    /** The row of the file the bill starts at. */
    public int getStartIndex() {
        return startIndex;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
