package kd.taxc.tccit.business.taxbook;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Which tax orgs' detail rows make up a ledger row of a summary scheme, for the detail dialog of the branch-share
 * ledger. Both the head office's own row (declaration "2") and the row of its independent production unit
 * (hbfnszt "0") belong to the head org, so the detail rows are told apart by the tax org they were collected from.
 * Only orgs with a usable tax main card registered by the end of the year of the given date count.
 */
public class BranchShareDialogService {

    /**
     * Summary scheme entity. Its "orgrow" rows carry each org, its declaration kind and its share
     * flag.
     */
    private static final String ORG_GROUP_ENTITY_NAME = "tctb_org_group_latest";

    /**
     * The orgs behind the independent production unit row: the scheme's orgs that are not taxpayers (the first row of
     * their tax org says so, as when the ledger rows are made). The list may be added to.
     */
    public List<Long> getIndependentAndSubOrg(Object sumschemeId, Date date) {
        List<Long> orgs = new ArrayList<>();
        Map<Long, DynamicObject> cards = new HashMap<>();
        for (DynamicObject orgrow : orgRows(sumschemeId, date, cards)) {
            long orgId = orgrow.getLong("orgid.id");
            // Skips orgs already listed, so an org on several rows appears once. Orgs without a
            // card by the year's end never reach this point.
            if (!isTaxpayer(cards.get(orgId)) && !orgs.contains(orgId)) {
                orgs.add(orgId);
            }
        }
        return orgs;
    }

    /**
     * The orgs behind the head office's own row: the head org, and the taxpayer orgs of the scheme that take no share
     * of their own, whose figures are the head office's. The list may be added to.
     */
    public List<Long> getZjgFtzzList(Object sumschemeId, Date date) {
        List<Long> orgs = new ArrayList<>();
        Map<Long, DynamicObject> cards = new HashMap<>();
        for (DynamicObject orgrow : orgRows(sumschemeId, date, cards)) {
            long orgId = orgrow.getLong("orgid.id");
            // Declaration "2" marks the head office. A taxpayer whose "shareid" is false takes no
            // share, so its figures count as the head office's.
            boolean head = "2".equals(orgrow.getString("declaration"));
            boolean noShare = !orgrow.getBoolean("shareid") && isTaxpayer(cards.get(orgId));
            if ((head || noShare) && !orgs.contains(orgId)) {
                orgs.add(orgId);
            }
        }
        return orgs;
    }

    /** The scheme's org rows whose org has a card registered by the year's end; their cards go into {@code cards}. */
    private static List<DynamicObject> orgRows(Object sumschemeId, Date date, Map<Long, DynamicObject> cards) {
        List<DynamicObject> rows = new ArrayList<>();
        // A null scheme or date gives no rows, so both lists come back empty.
        if (sumschemeId == null || date == null) {
            return rows;
        }
        DynamicObject[] groups = BusinessDataServiceHelper.load(ORG_GROUP_ENTITY_NAME, "id,orgrow.orgid,orgrow.declaration,orgrow.shareid",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(String.valueOf(sumschemeId)))});
        if (groups.length == 0) {
            return rows;
        }
        DynamicObjectCollection orgrows = groups[0].getDynamicObjectCollection("orgrow");
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject orgrow : orgrows) {
            orgIds.add(orgrow.getLong("orgid.id"));
        }
        // The cutoff is the last day of the year of the given date. For a date in June, a card
        // registered later that year still counts.
        Date yearEnd = DateUtils.getLastDateOfYear(date);
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds);
        // If the card query fails or returns no data, no org has a card and no rows are returned.
        if (result.isSuccess() && result.getData() != null) {
            for (DynamicObject card : result.getData()) {
                Date registered = card.getDate("registertime");
                // A card without a registration time is ignored. A card registered on the cutoff
                // day counts.
                if (registered != null && !registered.after(yearEnd)) {
                    // If an org has several cards, the last one returned is kept.
                    cards.put(card.getLong("orgid.id"), card);
                }
            }
        }
        // Rows keep the scheme's order, so the lists follow it.
        for (DynamicObject orgrow : orgrows) {
            if (cards.containsKey(orgrow.getLong("orgid.id"))) {
                rows.add(orgrow);
            }
        }
        return rows;
    }

    /** Whether the card's tax org is a taxpayer: its first row's flag (no row counts as a taxpayer). */
    private static boolean isTaxpayer(DynamicObject card) {
        // The card is never null here, because only orgs with a card are returned by orgRows.
        DynamicObject taxorg = card.getDynamicObject("taxorg");
        DynamicObjectCollection entries = taxorg == null ? null : taxorg.getDynamicObjectCollection("entryentity");
        // A card with no tax org, or a tax org with no entry rows, counts as a taxpayer.
        return entries == null || entries.isEmpty() || entries.get(0).getBoolean("entry_istaxpayer");
    }
}
