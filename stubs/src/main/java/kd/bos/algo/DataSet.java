// Stand-in for the host platform's data set: the rows a query gave, read once front to back.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    /** True when no row is left to read; reads nothing. */
    public boolean isEmpty() {
        return !hasNext();
    }

    /** A data set of the rows not read yet, read on its own. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    /** Reads the rest of the rows and counts those with a value in {@code field}, each value once if distinct. */
    public int count(String field, boolean distinct) {
        int n = 0;
        Set<Object> seen = new HashSet<>();
        while (hasNext()) {
            Object v = next().get(field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
