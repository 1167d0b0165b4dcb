package kd.taxc.tccit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

/** Small seeding helpers the tests share: objects put in the store through the app's own calls. */
public final class TestData {

    private TestData() {
    }

    /** A new object of the entity with the given field/value pairs. */
    public static DynamicObject obj(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate field name and value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String name fails the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    /**
     * Returns the same object it saved, so a call can be chained.
     */
    public static DynamicObject save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static DynamicObject saved(String entity, Object... fieldValues) {
        return save(obj(entity, fieldValues));
    }

    /** An org ("bos_org") that is enabled ("1") or not. */
    public static DynamicObject org(String name, boolean enabled) {
        return saved("bos_org", "number", name, "name", name, "enable", enabled ? "1" : "0");
    }

    /** An audited, usable tax main card of the org with one category row per taxtype/deadline pair. */
    public static DynamicObject card(DynamicObject org, String... taxtypeDeadline) {
        DynamicObject card = obj("tctb_tax_main", "orgid", org, "billstatus", "C", "enable", "1");
        // Arguments come in taxtype/deadline pairs, so an odd count throws on the last one.
        for (int i = 0; i < taxtypeDeadline.length; i += 2) {
            DynamicObject row = card.getDynamicObjectCollection("categoryentryentity").addNew();
            row.set("taxtype", taxtypeDeadline[i]);
            row.set("deadline", taxtypeDeadline[i + 1]);
        }
        return save(card);
    }

    /** A plan sharing rules with the org: pairs of rule and share-plan rule type. */
    public static DynamicObject sharePlan(DynamicObject org, Object... ruleTypePairs) {
        DynamicObject plan = obj("tccit_sbx_shareplan", "name", "共享");
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        for (int i = 0; i < ruleTypePairs.length; i += 2) {
            DynamicObject row = plan.getDynamicObjectCollection("ruleentity").addNew();
            row.set("rule", ruleTypePairs[i]);
            row.set("type", ruleTypePairs[i + 1]);
        }
        return save(plan);
    }

    /** An accrual plan of the org for income tax (tax type 3, tax system 1) in force since 2020, one rule of the cycle. */
    public static void accrualPlan(DynamicObject org, String cycle) {
        // The effective date lies before every test period, so the plan is always in force.
        DynamicObject plan = obj("tctb_provision_shareplan", "taxtype", BaseTaxCategory.QYSDS, "taxsystem", AccrualConstant.TAXSYSTEM_CHINA, "effectdate", d("2020-01-01"));
        plan.getDynamicObjectCollection("orgentity").addNew().set("org", org);
        plan.getDynamicObjectCollection("ruleentity").addNew().set("rule", saved("tctb_provision_rule", "cycle", cycle));
        save(plan);
    }

    public static long id(DynamicObject object) {
        // The primary key must be a Long, or the cast fails.
        return (Long) object.getPkValue();
    }

    /** The "id" of each object or row, in order. */
    public static List<Long> ids(Collection<DynamicObject> objects) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : objects) {
            // This reads the "id" field, so it also works for entry rows, where id() reads the
            // primary key.
            ids.add(o.getLong("id"));
        }
        return ids;
    }

    /** The ids of the objects, in order. */
    public static List<Long> idsOf(DynamicObject... objects) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : objects) {
            ids.add(id(o));
        }
        return ids;
    }

    /** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm". */
    public static Date d(String text) {
        try {
            // Any text longer than 10 characters takes the time pattern. Parsing uses the default
            // time zone.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** A date as "yyyy-MM-dd", with " HH:mm" added unless it is at midnight; null stays null. */
    public static String t(Date date) {
        String text = date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
        // "2024-01-01 00:00" becomes "2024-01-01"; "2024-01-01 09:30" is kept as it is.
        return text == null || !text.endsWith(" 00:00") ? text : text.substring(0, 10);
    }
}
