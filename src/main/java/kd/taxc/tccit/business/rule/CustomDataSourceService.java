package kd.taxc.tccit.business.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data sources a rule's fetch rows read from (rows of {@link #DATASOURCE}, each numbered by the data it reads).
 * Two of them, the R&amp;D module's preferential details and its high-tech enterprise preferential details, hold the rows
 * of many items at once, so a rule row reading them must give a filter condition.
 */
public class CustomDataSourceService {

    public static final String DATASOURCE = "tccit_custom_datasource";

    /**
     * These constants must equal the "number" of the matching rows in DATASOURCE.
     */
    public static final String RDESD_GXQYYHMX = "rdesd_gxqyyhmx";

    public static final String RDESD_YHMX = "rdesd_yhmx";

    /** Whether the data source is the high-tech enterprise preferential details of the R&amp;D module. */
    public static boolean isRdesdGxqyyhmx(long dataSourceId) {
        // Each call queries the data source by id. An unknown id has no number, so the answer is
        // false.
        return RDESD_GXQYYHMX.equals(numberOf(dataSourceId));
    }

    /** Whether the data source is the preferential details of the R&amp;D module. */
    public static boolean isRdesdyhmx(long dataSourceId) {
        return RDESD_YHMX.equals(numberOf(dataSourceId));
    }

    private static String numberOf(long dataSourceId) {
        DynamicObject dataSource = QueryServiceHelper.queryOne(DATASOURCE, "number",
                new QFilter[]{new QFilter("id", "=", dataSourceId)});
        // Null when no data source has this id.
        return dataSource == null ? null : dataSource.getString("number");
    }
}
