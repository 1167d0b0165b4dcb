// Stand-in for the sibling tax module's accrual share plan service: reads the plans ("tctb_provision_shareplan") from the store.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * A plan names its orgs in entry "orgentity" (field "org"), its tax category in "taxtype" and tax system in
 * "taxsystem" (the ids the app's accrual data uses), its validity in "effectdate"/"invaliddate" (no invalid date:
 * open), and its rules in entry "ruleentity" (field "rule", a rule with "cycle", "booktype" and "enable").
 */
public class ProvisionSharePlanDataServiceHelper {

    public static final String ENTITYNAME = "tctb_provision_shareplan";

    /**
     * One row per rule of each plan that covers one of the orgs for the category and tax system and is in force at
     * some point of [startDate, endDate], with the rule's fields under "ruleentity.rule.cycle",
     * "ruleentity.rule.booktype" and "ruleentity.rule.enable"; plans come in id order.
     */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            Collection<Long> orgIds, Long categoryId, Long taxSystemId, Date startDate, Date endDate) {
        QFilter[] filters = {
                new QFilter("orgentity.org", "in", new ArrayList<Object>(orgIds)),
                new QFilter("taxtype", "=", categoryId),
                new QFilter("taxsystem", "=", taxSystemId),
                new QFilter("effectdate", "<=", endDate),
                new QFilter("invaliddate", ">=", startDate).or(QFilter.isNull("invaliddate"))};
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITYNAME,
                "id,ruleentity.rule.cycle,ruleentity.rule.booktype,ruleentity.rule.enable", filters, "id");
        return TaxResult.success(rows);
    }
}
