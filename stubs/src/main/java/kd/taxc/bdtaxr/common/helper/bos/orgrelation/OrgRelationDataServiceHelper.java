// Stand-in for the sibling tax module's org relation service: the accounting orgs of a tax org, from the store.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * A relation is a row of "bos_org_orgrelation": a tax org ("taxorg"), an accounting org ("accountorg") and whether it is
 * the tax org's default accounting org ("isdefault").
 */
public class OrgRelationDataServiceHelper {

    public static final String ENTITYNAME = "bos_org_orgrelation";

    /** The id of the tax org's default accounting org; no data when it has none. */
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        DynamicObject relation = QueryServiceHelper.queryOne(ENTITYNAME, "accountorg", new QFilter[]{
                new QFilter("taxorg", "=", taxOrgId), new QFilter("isdefault", "=", Boolean.TRUE)});
        return TaxResult.success(relation == null ? null : relation.getLong("accountorg"));
    }
}
