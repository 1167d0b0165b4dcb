// Stand-in for the host platform's log of an import: the messages per row of the file and which rows failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    /** One message, of a row of the file when it has a row index. */
    public static class ImportLog {

        private final int rowIndex;
        private final String msg;
        private boolean failed;

        public ImportLog(String msg) {
            this(-1, msg);
        }

        public ImportLog(int rowIndex, String msg) {
            this.rowIndex = rowIndex;
            this.msg = msg;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getMsg() {
            return msg;
        }

        /** Marks the row of the message as failed. */
        public ImportLog fail() {
            failed = true;
            return this;
        }

        public boolean isFailed() {
            return failed;
        }
    }

    private final List<ImportLog> logs = new ArrayList<>();

    public ImportLog log(int rowIndex, String msg) {
        ImportLog log = new ImportLog(rowIndex, msg);
        logs.add(log);
        return log;
    }

    /** Host side: the messages of the failed rows, by row index. */
    public Map<Integer, List<String>> getFailures() {
        Map<Integer, List<String>> failures = new LinkedHashMap<>();
        for (ImportLog log : logs) {
            if (log.isFailed()) {
                failures.computeIfAbsent(log.getRowIndex(), k -> new ArrayList<>()).add(log.getMsg());
            }
        }
        return failures;
    }
}
