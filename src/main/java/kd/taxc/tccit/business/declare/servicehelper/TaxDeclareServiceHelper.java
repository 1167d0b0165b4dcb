/*
 * Looks up the filing-deadline code of one organization's enterprise income tax record and returns
 * null when the query fails, finds no record or the record has no category entry.
 */
package kd.taxc.tccit.business.declare.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class TaxDeclareServiceHelper {


    /**
     * 获取组织企业所得税分类中的申报期限 deadline，查不到时返回 null
     */
    public static String getOrgLimit(Long orgId){
            String deadline =null;
            TaxResult<List<DynamicObject>> taxMainResult= TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(orgId));
            if (taxMainResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxMainResult.getData())) {
                // Only the first returned record and the first row of its categoryentryentity
                // collection are read, so any later records or category rows are ignored.
                Optional<String> optional = taxMainResult.getData().get(0).getDynamicObjectCollection("categoryentryentity").stream()
                        .map(e -> e.getString("deadline")).findFirst();
                if (optional.isPresent()) {
                    deadline=optional.get();
                }
            }
        return deadline;
    }


}
