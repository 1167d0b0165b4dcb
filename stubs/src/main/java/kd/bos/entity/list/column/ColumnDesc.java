// Stand-in for the host platform's description of a list column as its cells are packed: the column's key.
package kd.bos.entity.list.column;

public class ColumnDesc {

    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
