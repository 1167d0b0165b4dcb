package kd.taxc.tccit.business.draft;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.utils.DraftEntityUtils;

/**
 * 底稿单据查询
 */
public class DraftService {

    /** The template type of the year draft. */
    public static final String YEAR_TEMPLATE_TYPE = "draft_qysdsnb";

    /**
     * The org's year draft for declaration (a bill of the declaration draft list, template "draft_qysdsnb") of exactly
     * this period (id, billno, billstatus, status); null when none.
     */
    public static DynamicObject getYearDgBill(Long orgId, Date startDate, Date endDate) {
        // Both dates are truncated so values with a time of day still match the stored period.
        return QueryServiceHelper.queryOne(DraftEntityUtils.NSSB_ENTITY, "id,billno,billstatus,status", new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("skssqq", "=", DateUtils.trunc(startDate)),
                new QFilter("skssqz", "=", DateUtils.trunc(endDate)),
                new QFilter("templatetype", "=", YEAR_TEMPLATE_TYPE)});
    }
}
