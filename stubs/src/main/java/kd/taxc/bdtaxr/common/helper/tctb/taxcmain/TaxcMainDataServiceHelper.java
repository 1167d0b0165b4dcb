// Stand-in for the sibling tax module's tax main card service: reads the cards ("tctb_tax_main") from the store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * A card belongs to the org in its "orgid" field (as the app filters it) and counts only when it is audited
 * (billstatus "C") and usable (enable "1"), the two states the app's messages name. Its tax categories are the rows
 * of entry "categoryentryentity", each with a "taxtype" ("qysds" for corporate income tax), "deadline", "levytype"...
 */
public class TaxcMainDataServiceHelper {

    static final String NOT_USABLE = "当前税务组织的纳税主体信息未审核或使用状态为不可用。";

    /** The usable card of the org, or a failure with no data when it has none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> cards = cards(new QFilter("orgid", "=", orgId));
        return cards.isEmpty() ? TaxResult.fail(NOT_USABLE) : TaxResult.success(cards.get(0));
    }

    /** The usable card of the org with this number, or a failure with no data when it has none. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber) {
        List<DynamicObject> cards = cards(new QFilter("orgid.number", "=", orgNumber));
        return cards.isEmpty() ? TaxResult.fail(NOT_USABLE) : TaxResult.success(cards.get(0));
    }

    /** The usable cards of these orgs; orgs without one are left out. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(Collection<Long> orgIds) {
        return TaxResult.success(cards(new QFilter("orgid", "in", new ArrayList<Object>(orgIds))));
    }

    /**
     * The usable cards of these orgs, each with its "categoryentryentity" cut down to the corporate income tax rows
     * (a card without such a row keeps an empty entry).
     */
    public static TaxResult<List<DynamicObject>> queryTaxcMainQysdsByOrgIds(Collection<Long> orgIds) {
        List<DynamicObject> cards = cards(new QFilter("orgid", "in", new ArrayList<Object>(orgIds)));
        for (DynamicObject card : cards) {
            DynamicObjectCollection categories = card.getDynamicObjectCollection("categoryentryentity");
            categories.removeIf(row -> !"qysds".equals(row.getString("taxtype")));
        }
        return TaxResult.success(cards);
    }

    /** The orgs that have a usable card. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject card : cards()) {
            orgIds.add(card.getLong("orgid"));
        }
        return TaxResult.success(orgIds);
    }

    /** Whether the org has a usable card. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return TaxResult.success(queryTaxcMainByOrgId(orgId).isSuccess());
    }

    /** Whether the org with this number has a usable card. */
    public static TaxResult<Boolean> isTaxcMainByOrgNum(String orgNumber) {
        return TaxResult.success(queryTaxcMainByOrgNum(orgNumber).isSuccess());
    }

    /** Whether the org has a usable card and its tax org ("bastax_taxorg") is flagged as a taxpayer. */
    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        boolean taxpayer = QueryServiceHelper.exists("bastax_taxorg",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("istaxpayer", "=", "1")});
        return TaxResult.success(taxpayer && queryTaxcMainByOrgId(orgId).isSuccess());
    }

    private static List<DynamicObject> cards(QFilter... filters) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter("billstatus", "=", "C"));
        all.add(new QFilter("enable", "=", "1"));
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME, "id",
                all.toArray(new QFilter[0]), "id")));
    }
}
