package kd.taxc.tccit.formplugin.account;

import static kd.taxc.tccit.TestData.d;
import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.obj;
import static kd.taxc.tccit.TestData.save;
import static kd.taxc.tccit.TestData.saved;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.TestData;

/** The year draft the tests share: an org with its confirmed 2023 policy, its assets rules and their account details. */
public class YearDraftFixture {

    public static final String START = "2023-01-01";
    public static final String END = "2023-12-31";
    /** Year items of the depreciation sheets B105046 and B105046-1, by the ids the sheets select. */
    public static final long B105046_ITEM = 1047826637544131584L;
    public static final long B105046_1_ITEM = 1047847042044562432L;

    public final DynamicObject org;
    public final DynamicObject policy;

    public YearDraftFixture() {
        // Clears the whole store, so a new fixture discards every earlier row, including another
        // fixture's.
        MemoryStore.get().clear();
        org = TestData.org("甲", true);
        // asset1 and asset2 true take both asset sheets into the policy.
        policy = saved("tccit_year_policy", "orgid", id(org), "startdate", d(START), "enddate", d(END),
                "asset1", true, "asset2", true);
    }

    /** The params the year draft gives its pages and engines. */
    public Map<String, Object> params() {
        // A new map on each call, so callers may add keys without affecting later calls.
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(id(org)));
        params.put("skssqq", START);
        params.put("skssqz", END);
        // orglist is a mutable list holding only this org's id as text.
        params.put("orglist", new ArrayList<>(Collections.singletonList(String.valueOf(id(org)))));
        params.put("templatetype", "qysdsnb_dg");
        return params;
    }

    /** A private, enabled assets rule of the org on a year item (with the given id unless null). */
    public DynamicObject rule(String name, Long itemId, String itemNumber) {
        // With itemId null the store assigns the item id.
        DynamicObject item = save(itemId == null ? obj("tpo_yearitems_tree", "number", itemNumber)
                : obj("tpo_yearitems_tree", "id", itemId, "number", itemNumber));
        return saved("tccit_year_rule", "name", name, "number", name, "type", "zcajust", "ruletype", "private",
                "org", org, "enable", true, "item", item);
    }

    /** An account detail amount of the rule for the period. */
    public void detail(String entity, DynamicObject rule, String entrytype, String amount) {
        // ruleid and itemnumber both carry the rule id, one as a number and one as text.
        saved(entity, "org", id(org), "skssqq", d(START), "skssqz", d(END), "entrytype", entrytype,
                "ruleid", id(rule), "itemnumber", String.valueOf(id(rule)), "amount", new BigDecimal(amount));
    }

    /** The year draft and the year return of the period in these bill statuses; null for none. */
    public void status(String draft, String declaration) {
        // A null status saves no bill of that kind at all.
        if (draft != null) {
            saved("tccit_nssb_list", "org", id(org), "skssqq", d(START), "skssqz", d(END),
                    "templatetype", "draft_qysdsnb", "billstatus", draft);
        }
        if (declaration != null) {
            saved("tcvat_nsrxx", "org", id(org), "type", "qysdsnb", "skssqq", d(START), "skssqz", d(END),
                    "billstatus", declaration);
        }
    }

    /** The stored rows of the entity for the org, ordered by itemno. */
    public List<DynamicObject> rows(String entity, String fields, QFilter... more) {
        // Only entities with an orgid field can be read this way.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("orgid", "=", id(org)));
        Collections.addAll(filters, more);
        return QueryServiceHelper.query(entity, fields, filters.toArray(new QFilter[0]), "itemno");
    }
}
