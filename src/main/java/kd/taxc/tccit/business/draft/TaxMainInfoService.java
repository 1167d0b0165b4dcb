package kd.taxc.tccit.business.draft;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * The registration type ("codeandname") of an org's tax main card. {@link #codes} are the registration types that the
 * year rule card treats apart (the ones its tax adjustment notice names: 662 and 663).
 */
public class TaxMainInfoService {

    /**
     * Unmodifiable, so no caller can change this shared set.
     */
    public static final Set<String> codes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("662", "663")));

    /** The registration type code of the org's usable tax main card; "" when the org has none. */
    public static String getCode(String orgId) {
        // orgId must be numeric text; Long.valueOf throws otherwise.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId));
        // A failed query and an org without a card both give "", the same as a card without a
        // registration type.
        if (!result.isSuccess() || result.getData() == null) {
            return "";
        }
        String code = result.getData().getString("codeandname.number");
        return code == null ? "" : code;
    }
}
