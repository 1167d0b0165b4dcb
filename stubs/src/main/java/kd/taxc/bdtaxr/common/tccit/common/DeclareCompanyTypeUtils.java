// Stand-in for the sibling tax module's declaring-company-type helper: reads the org's row of the income tax group scheme from the store.
package kd.taxc.bdtaxr.common.tccit.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;

/**
 * An org's declaring company type is the one the app's own DeclareCompanyTypeService reads: the "kdqjyqylx" of its
 * row ("orgrow") in the corporate income tax group scheme ("tctb_org_group_latest", taxtype "qysds", status "2",
 * audited) in force at the period end, or "100" for an org in no scheme.
 */
public class DeclareCompanyTypeUtils {

    /** A branch that does not prepay its income tax where it is. */
    private static final String BRANCH_NOT_PREPAYING = "312";

    public static String getDeclareCompanyType(String orgid, String endDate) {
        return DeclareCompanyTypeService.getDeclareCompanyType(orgid, endDate);
    }

    /** Whether a company of this type files no return of its own for the period: a branch that does not prepay locally. */
    public static Boolean noNeedApply(String declareCompanyType, String orgid, String startDate, String endDate) {
        return BRANCH_NOT_PREPAYING.equals(declareCompanyType);
    }

    /** The org's group row in force at the end date (orgid, parentid, kdqjyqylx, declare), or null. */
    public static DynamicObject getOrgGroup(String orgid, String endDate) {
        if (orgid == null || orgid.trim().isEmpty() || DateUtils.stringToDate(endDate) == null) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("tctb_org_group_latest",
                "orgrow.orgid as orgid,orgrow.parentid as parentid,orgrow.kdqjyqylx as kdqjyqylx,orgrow.declaration as declare",
                new QFilter[]{new QFilter("orgrow.orgid", "=", Long.valueOf(orgid)), new QFilter("taxtype", "=", "qysds"),
                        new QFilter("status", "=", "2"), new QFilter("billstatus", "=", "C"),
                        OrgUtils.getQFilter(DateUtils.stringToDate(endDate))});
        return rows.isEmpty() ? null : rows.get(0);
    }
}
