// Stand-in for the sibling tax module's tax base data helpers: only what this project calls.
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxBaseDataUtils {

    /** The first tax category row of the given tax type on the org's usable tax main card; null when there is none. */
    public static DynamicObject queryCategoryByTaxtype(Long orgId, String taxType) {
        TaxResult<DynamicObject> card = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if (!card.isSuccess()) {
            return null;
        }
        for (DynamicObject category : card.getData().getDynamicObjectCollection("categoryentryentity")) {
            if (taxType.equals(category.getString("taxtype"))) {
                return category;
            }
        }
        return null;
    }
}
