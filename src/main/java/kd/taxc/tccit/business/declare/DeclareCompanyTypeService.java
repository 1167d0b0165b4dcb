package kd.taxc.tccit.business.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * Declaring company type of an org at a date, read from its row in the enterprise income tax
 * group scheme in force (status "2"); an org in no scheme is a general company, "100".
 */
public class DeclareCompanyTypeService {

    private static final String GENERAL_COMPANY = "100";

    /**
     * The row's "kdqjyqylx", or "100" when the org has no group row at endDate.
     */
    public static String getDeclareCompanyType(String orgid, String endDate) {
        DynamicObject orgRow = getOrgGroupRow(orgid, endDate);
        // An org that has a row but no "kdqjyqylx" gets null, not "100".
        return orgRow == null ? GENERAL_COMPANY : orgRow.getString("kdqjyqylx");
    }

    /**
     * The org's role in its group at the period end, the row's declaration ("2" head org, "3"
     * branch); an org in no group declares on its own, "1".
     */
    public static String getBusinesstype(String orgid, String skssqq, String skssqz) {
        DynamicObject orgRow = getOrgGroupRow(orgid, skssqz);
        // Only the period end picks the row.
        return orgRow == null ? "1" : orgRow.getString("declare");
    }

    /**
     * Draft type of a draft kind ("seasonal") for the org's company type, e.g. "SEASONAL-100".
     */
    public static String getDgType(String orgid, String endDate, String type) {
        // For example "seasonal" with company type 210 gives "SEASONAL-210".
        return type.toUpperCase() + "-" + getDeclareCompanyType(orgid, endDate);
    }

    private static DynamicObject getOrgGroupRow(String orgid, String endDate) {
        // The first matching row wins, as when the policy form reads the type.
        DynamicObjectCollection rows = OrgGroupService.getOrgGroup(orgid, endDate, "qysds", "2");
        return CollectionUtils.isEmpty(rows) ? null : rows.get(0);
    }
}
