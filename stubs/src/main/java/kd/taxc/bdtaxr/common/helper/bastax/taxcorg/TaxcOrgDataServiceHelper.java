// Stand-in for the sibling tax module's tax org service: reads the tax orgs ("bastax_taxorg") from the store.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {

    /** The id of the org behind the tax org whose org has this number; 0 when there is none. */
    public static TaxResult<Long> queryTaxcOrgIdByOrgNum(String orgNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("bastax_taxorg", "org.id as orgid",
                new QFilter[]{new QFilter("org.number", "=", orgNumber)});
        return TaxResult.success(row == null ? 0L : row.getLong("orgid"));
    }
}
