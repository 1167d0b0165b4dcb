package kd.taxc.tccit.business.taxbook;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Data of the tests put in the store with the app's calls: orgs with tax orgs and cards, schemes, ledger rows. */
public class BranchShareFixture {

    public static Date d(String text) {
        // Parsing is left to DynamicObject.toDate.
        return DynamicObject.toDate(text);
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A new object of the entity with the given field values; text like 2023-01-31 is set as a date. */
    public static DynamicObject create(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            Object v = fieldsAndValues[i + 1];
            // Only text shaped yyyy-MM-dd becomes a date; rates such as "0.4" or flags such as "1"
            // stay text.
            obj.set((String) fieldsAndValues[i], v instanceof String && ((String) v).matches("\\d{4}-\\d\\d-\\d\\d") ? d((String) v) : v);
        }
        return obj;
    }

    public static DynamicObject put(String entity, Object... fieldsAndValues) {
        return save(create(entity, fieldsAndValues));
    }

    /** An org, its taxpayer tax org (same id) and its audited, usable tax main card registered on that date. */
    public static DynamicObject org(String name, String registered) {
        DynamicObject org = put("bos_org", "name", name);
        // The tax org shares the org's id so that setTaxpayer can load it by the org's key. Its
        // one entry row is what setTaxpayer's get(0) relies on.
        DynamicObject taxorg = create("bastax_taxorg", "id", org.getPkValue(), "org", org);
        taxorg.getDynamicObjectCollection("entryentity").addNew();
        save(taxorg);
        // This must follow the save, because setTaxpayer reloads the tax org from the store.
        setTaxpayer(org, true);
        put("tctb_tax_main", "orgid", org, "taxorg", taxorg, "billstatus", "C", "enable", "1", "registertime", registered);
        return org;
    }

    public static void setTaxpayer(DynamicObject org, boolean taxpayer) {
        DynamicObject taxorg = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bastax_taxorg");
        // The header flag is stored as "1"/"0" text, while the entry flag is a boolean.
        taxorg.set("istaxpayer", taxpayer ? "1" : "0");
        taxorg.getDynamicObjectCollection("entryentity").get(0).set("entry_istaxpayer", taxpayer);
        save(taxorg);
    }

    /** An unsaved, audited, enabled corporate income tax scheme in force since 2020, changed on 2022-12-01. */
    public static DynamicObject scheme(String name, boolean participation) {
        // The scheme is not saved, so callers add rows before saving. Its modify time falls before
        // the ledger's refresh time, so fresh ledgers do not count as stale.
        return create("tctb_org_group_latest", "name", name, "taxtype", "qysds", "status", "2", "billstatus", "C",
                "effectdate", "2020-01-01", "modifytime", "2022-12-01", "participation", participation);
    }

    /** Adds a sharing org row to a scheme. */
    public static DynamicObject row(DynamicObject scheme, DynamicObject org, String declaration, String levelname) {
        DynamicObject row = scheme.getDynamicObjectCollection("orgrow").addNew();
        row.set("orgid", org);
        row.set("declaration", declaration);
        row.set("levelname", levelname);
        row.set("shareid", true);
        return row;
    }

    /** A usable, sharing taxpayer ledger row of the scheme for the year starting on {@code period}, refreshed 2023-01-02. */
    public static DynamicObject ledger(DynamicObject scheme, DynamicObject org, String period, String declaration, String sharerate) {
        // Refreshed on 2023-01-02, after the scheme's last change on 2022-12-01.
        return put("tccit_branch_share_bill", "org", org, "sumscheme", scheme, "period", period, "declaration", declaration,
                "hbfnszt", "1", "shareid", true, "usable", "1", "billstatus", "C", "sharerate", sharerate, "refreshtime", "2023-01-02");
    }
}
