// Stand-in for the host platform's import plug-in of an entity: hears of each row of a file before it is imported.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IImportPlugin {

    /** Checks (and may rewrite) the row's data; false, or a message added to the logs, refuses the row. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        return true;
    }

    /** The keys of what the plug-in imported itself; none by default, so the host saves the row. */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        return new ArrayList<>();
    }
}
