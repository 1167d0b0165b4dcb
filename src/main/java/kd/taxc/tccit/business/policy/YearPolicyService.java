package kd.taxc.tccit.business.policy;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 年度优惠政策（年度底稿第一步确认的政策）
 */
public class YearPolicyService {

    public static final String ENTITY = "tccit_year_policy";

    /**
     * The policy confirmed (saved) for the org and the exact period, with its flags (asset1, asset2...); null when
     * none.
     */
    public static DynamicObject getPolicy(Long orgId, Date startDate, Date endDate) {
        // Unlike the seasonal policy, there is no draft-purpose filter. The start and end dates
        // must match exactly.
        QFilter[] filters = {new QFilter("orgid", "=", orgId),
                new QFilter("startdate", "=", startDate),
                new QFilter("enddate", "=", endDate)};
        DynamicObject policy = QueryServiceHelper.queryOne(ENTITY, "id", filters);
        // The id is found first, then the complete policy is loaded by that id. A missing policy
        // gives null.
        return policy == null ? null : BusinessDataServiceHelper.loadSingle(policy.get("id"), ENTITY);
    }
}
