// Stand-in for the sibling tax module's declaration lookups: reads declarations ("tcvat_nsrxx" and the like) from the store.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * A declaration holds its org in "org", its report type in "type" and its period in "skssqq"/"skssqz" (dates at
 * midnight), as the app's own queries of "tcvat_nsrxx" read them.
 */
public class YbnsrService {

    public static final String ENTITYNAME = "tcvat_nsrxx";

    /**
     * The id of the declaration of the type for the period moved by {@code month} months (-1 the month before, -3
     * the quarter before, 0 the period itself): from the first day of the moved start month to the last day of the
     * moved end month. "0" when there is none.
     */
    public static String queryYbnsrPre(String orgId, String type, String startDate, String endDate, int month) {
        DynamicObject declaration = first(ENTITYNAME, filters(orgId, type, startDate, endDate, month, null));
        return declaration == null ? "0" : declaration.getString("id");
    }

    /** The declaration of the type for this period (first day of its start month to last day of its end month) whose fields also equal the extra values given; null when none. */
    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, Map<String, Object> extendParams) {
        return queryYbnsr(orgId, type, startDate, endDate, 0, extendParams);
    }

    /** As {@link #queryYbnsr(String, String, String, String, Map)}, for the period moved by {@code month} months. */
    public static DynamicObject queryYbnsr(String orgId, String type, String startDate, String endDate, int month, Map<String, Object> extendParams) {
        return first(ENTITYNAME, filters(orgId, type, startDate, endDate, month, extendParams));
    }

    /** The declaration in the given main table of the type for this period, also passing the extra filter when given; null when none. */
    public static DynamicObject queryMultiDeclareMain(String mainTable, Long orgId, String type, String startDate, String endDate, QFilter extra) {
        List<QFilter> filters = filters(String.valueOf(orgId), type, startDate, endDate, 0, null);
        if (extra != null) {
            filters.add(extra);
        }
        return first(mainTable, filters);
    }

    private static List<QFilter> filters(String orgId, String type, String startDate, String endDate, int month, Map<String, Object> extra) {
        Date start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(startDate), month));
        Date end = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(DateUtils.stringToDate(endDate), month));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.parseLong(orgId)));
        filters.add(new QFilter("type", "=", type));
        filters.add(new QFilter("skssqq", "=", start));
        filters.add(new QFilter("skssqz", "=", end));
        if (extra != null) {
            for (Map.Entry<String, Object> e : extra.entrySet()) {
                filters.add(new QFilter(e.getKey(), "=", e.getValue()));
            }
        }
        return filters;
    }

    private static DynamicObject first(String entity, List<QFilter> filters) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]), "id");
        return found.length == 0 ? null : found[0];
    }
}
