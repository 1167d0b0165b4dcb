// Stand-in for the sibling tax module's org helpers: org group validity and lookups on "tctb_org_group_latest".
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgUtils {

    /** The id of the default org view that the org structure services take. */
    public static final long DEFAULT_VIEW_ID = 1L;

    /** Org groups in force on the date: in effect by then, and not yet lapsed or with no invalid date. */
    public static QFilter getQFilter(Date date) {
        return new QFilter("effectdate", "<=", date)
                .and(new QFilter("invaliddate", ">=", date).or(QFilter.isNull("invaliddate")));
    }

    public static long getLocalDefaultViewId() {
        return DEFAULT_VIEW_ID;
    }

    /**
     * The collecting org of the audited group in force ("status" 2, "billstatus" C, valid at the period end) of the
     * given tax type in which the org has a row with the given share flag; null when the org is in no such group.
     */
    public static String queryOrgGroupDetailForAggregator(String taxType, String shareId, String orgId, Date startDate, Date endDate) {
        QFilter[] filters = {
                new QFilter("status", "=", "2"),
                new QFilter("billstatus", "=", "C"),
                new QFilter("taxtype", "=", taxType),
                new QFilter("orgrow.shareid", "=", shareId),
                new QFilter("orgrow.orgid", "=", Long.parseLong(orgId)),
                getQFilter(endDate)};
        DynamicObject row = QueryServiceHelper.queryOne("tctb_org_group_latest", "orgrow.collectorg as collectorg", filters);
        return row == null ? null : row.getString("collectorg");
    }

    /**
     * Limits a filter panel's org picker to the orgs that are taxpayers with an audited, usable tax main card (as
     * TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer tells).
     */
    public static void listFilterByIsTaxpayerAndEnableAndAudit(BeforeFilterF7SelectEvent args) {
        List<Long> orgIds = new ArrayList<>();
        for (Long orgId : TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()) {
            if (Boolean.TRUE.equals(TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId).getData())) {
                orgIds.add(orgId);
            }
        }
        args.getQfilters().add(new QFilter("id", "in", orgIds));
    }
}
