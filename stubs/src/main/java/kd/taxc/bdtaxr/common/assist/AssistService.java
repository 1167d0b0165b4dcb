// Stand-in for the sibling tax module's assist-parameter service: parameter values per org and period, from the store.
package kd.taxc.bdtaxr.common.assist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssistService {

    /** Store entity of the assist parameters: number, org, startdate, enddate (empty = open) and value. */
    public static final String ASSIST_PARAM = "tctb_assist_param";

    /**
     * The values of parameter {@code number} set for the org on a span that overlaps the period from
     * {@code skssqq} to {@code skssqz} (yyyy-MM-dd), the latest span first.
     */
    public static List<String> queryAssistParams(String number, String orgId, String skssqq, String skssqz) {
        Date start = DynamicObject.toDate(skssqq);
        Date end = DynamicObject.toDate(skssqz);
        QFilter filter = new QFilter("number", "=", number).and("org", "=", orgId).and("startdate", "<=", end)
                .and(new QFilter("enddate", ">=", start).or("enddate", "is null", null));
        List<String> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ASSIST_PARAM, "value", new QFilter[]{filter}, "startdate desc")) {
            values.add(row.getString("value"));
        }
        return values;
    }
}
