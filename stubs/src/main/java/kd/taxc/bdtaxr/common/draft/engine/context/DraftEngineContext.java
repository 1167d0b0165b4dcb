// Stand-in for the sibling tax module's draft engine context: what the engines of one run hand each other.
package kd.taxc.bdtaxr.common.draft.engine.context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DraftEngineContext {

    private final Map<String, Map<String, QFilter[]>> delDataMap = new LinkedHashMap<>();
    private final Map<String, List<DynamicObject>> summaryDataMap = new LinkedHashMap<>();

    /** Per engine key, the rows to delete before the calculation: entity number to filters. */
    public Map<String, Map<String, QFilter[]>> getDelDataMap() {
        return delDataMap;
    }

    /** Per engine key, the rows an engine computed, which later engines read and the runner saves. */
    public Map<String, List<DynamicObject>> getSummaryDataMap() {
        return summaryDataMap;
    }
}
