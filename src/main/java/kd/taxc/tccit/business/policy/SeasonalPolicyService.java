package kd.taxc.tccit.business.policy;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 季度优惠政策（预缴底稿第一步确认的政策）
 */
public class SeasonalPolicyService {

    public static final String ENTITY = "tccit_seasonal_policy";

    /**
     * The policy saved for the org, the exact period and the draft purpose ("nssb" when null); null when none.
     */
    public static DynamicObject getPolicy(Long orgId, Date startDate, Date endDate, String draftpurpose) {
        // The dates are compared with "=", so only a policy saved for exactly this start and end
        // matches. A null purpose is read as "nssb", which keeps declaration and provision
        // policies apart.
        QFilter[] filters = {new QFilter("orgid", "=", orgId),
                new QFilter("startdate", "=", startDate),
                new QFilter("enddate", "=", endDate),
                new QFilter("draftpurpose", "=", draftpurpose == null ? "nssb" : draftpurpose)};
        DynamicObject policy = QueryServiceHelper.queryOne(ENTITY, "id", filters);
        // The first query reads only the id; loadSingle then loads the whole policy object for
        // that id.
        return policy == null ? null : BusinessDataServiceHelper.loadSingle(policy.get("id"), ENTITY);
    }
}
