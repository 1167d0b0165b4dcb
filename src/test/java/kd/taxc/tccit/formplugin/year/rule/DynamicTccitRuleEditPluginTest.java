/*
 * Exercises the year-rule card form. It checks which panels and tips appear for each rule type and
 * item, and how save validates the fetch rows in the numbered sub-entries. It also checks that
 * save merges those rows into the single stored entry and splits them back onto the card. Further
 * cases cover the item picker's filters and org checks, the registration-type warning, copying
 * from the rule list, and data-changed tracking. Each test starts from a new RuleFixture plus two
 * saved custom data sources, and opens the card for org A with the private rule type.
 */
package kd.taxc.tccit.formplugin.year.rule;

import static kd.taxc.tccit.formplugin.rule.RuleFixture.id;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.obj;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;
import kd.taxc.tccit.formplugin.rule.RuleFixture;

class DynamicTccitRuleEditPluginTest {

    /**
     * ledger is a plain data source; rdPreference is the source whose rows must carry a filter
     * condition before save accepts them.
     */
    private RuleFixture f;
    private DynamicObject ledger;
    private DynamicObject rdPreference;

    @BeforeEach
    void setUp() {
        f = new RuleFixture();
        ledger = save(obj("tccit_custom_datasource", "number", "gl_balance", "bizname", "科目余额表"));
        rdPreference = save(obj("tccit_custom_datasource", "number", "rdesd_yhmx", "bizname", "研发优惠明细"));
    }

    /**
     * A null pk opens a new rule and a stored pk loads that rule; the org id is passed as a
     * string.
     */
    private FormView open(String type, Object pk) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", String.valueOf(id(f.orgA)));
        params.put("ruletype", "private");
        params.put("type", type);
        return FormView.open("tccit_year_rule", params, pk);
    }

    /**
     * Each call saves a new tree node, so switching between items always gives distinct ids; the
     * item number decides which panels and tips the card shows.
     */
    private static long item(String number) {
        return id(save(obj("tpo_yearitems_tree", "number", number, "name", "项目" + number)));
    }

    /** A fetch row of the sub-entry with this suffix; a null table leaves a required field empty. */
    private static void row(IDataModel model, String suffix, String bizname, DynamicObject table, String condition) {
        // The suffix selects entryentity1 to entryentity5 and the fields ending in the same
        // suffix. Amount field, direction, absolute flag and data type are fixed, so only the
        // name, table and condition vary between tests.
        DynamicObject row = model.getEntryEntity("entryentity" + suffix).addNew();
        row.set("bizname" + suffix, bizname);
        row.set("table" + suffix, table);
        row.set("amountfield" + suffix, "amount");
        row.set("datadirection" + suffix, "1");
        row.set("absolute" + suffix, "0");
        row.set("datatype" + suffix, "1");
        row.set("conditionjson" + suffix, condition);
    }

    /**
     * Reads the text of the first tip on the named label control.
     */
    private static String tip(FormView view, String label) {
        return view.<Label>getControl(label).getTips().get(0).getContent().toString();
    }

    private static List<String> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void assetItemShowsItsSubEntriesAndSaveGathersThemAndSplitsThemBack() {
        // A new asset-adjustment rule shows the default panel until an item is chosen.
        FormView view = open("zcajust", null);
        IDataModel model = view.getModel();
        assertEquals(Boolean.TRUE, view.getVisible("advconap"));
        model.setValue("number", "YR-1");
        // Item 701030401 hides the default panel and panel 1, shows sub-entry panels 3 to 5 and
        // gives panel 4 and tip 3 item-specific text.
        model.setValue("item", item("701030401"));
        assertEquals(Boolean.FALSE, view.getVisible("advconap"));
        for (String panel : Arrays.asList("advconap3", "advconap4", "advconap5")) {
            assertEquals(Boolean.TRUE, view.getVisible(panel));
        }
        assertEquals(Boolean.FALSE, view.getVisible("advconap1"));
        assertEquals("合计折旧额", view.getControlMetadata("advconap4").get("text").toString());
        assertEquals(Boolean.TRUE, view.getVisible("ruletip3"));
        assertEquals("本项目按会计核算的账载金额取数。", tip(view, "ruletip3"));

        // a row reading the R&D preferential details needs a filter condition
        row(model, "3", "原值", ledger, null);
        row(model, "4", "研发的", rdPreference, null);
        view.invokeOperation("save");
        assertEquals("业务名称：【研发的】数据源：【研发优惠明细】需要指定过滤条件\t\n", view.getShown("tip").get(0));
        // an incomplete row is refused too
        model.getEntryEntity("entryentity4").get(0).set("conditionjson4", "{\"org\":1}");
        row(model, "5", "异常", null, null);
        view.invokeOperation("save");
        assertEquals("YR-1：请按要求填写取数规则配置", view.getShown("tip").get(1));
        assertFalse(BusinessDataServiceHelper.load("tccit_year_rule", "id", null).length > 0);

        // With the incomplete row removed, the remaining two rows pass and the rule is stored.
        model.getEntryEntity("entryentity5").clear();
        view.invokeOperation("save");
        DynamicObject stored = BusinessDataServiceHelper.load("tccit_year_rule", "id", null)[0];
        DynamicObjectCollection combined = stored.getDynamicObjectCollection("entryentity");
        // Sub-entry 3's row comes before sub-entry 4's, and each row gets its own project type. A
        // row saved without a condition is stored with a single space. An asset rule whose scope
        // was never set is stored with "out".
        assertEquals(Arrays.asList("assetsoriginal", "assetssumdepreciate"), column(combined, "projecttype"));
        assertEquals(Arrays.asList(" ", "{\"org\":1}"), column(combined, "conditionjson"));
        assertEquals("out", stored.getString("spap"));
        // after save the card shows the rows in their sub-entries again, keeping the stored row ids
        assertTrue(model.getEntryEntity("entryentity").isEmpty());
        assertEquals(Arrays.asList("原值"), column(model.getEntryEntity("entryentity3"), "bizname3"));
        assertEquals(combined.get(1).getPkValue(), model.getEntryEntity("entryentity4").get(0).getPkValue());

        // Loading a stored rule performs the same split, and the split does not mark the model as
        // changed.
        FormView reopened = open("zcajust", stored.getPkValue());
        assertEquals(Arrays.asList("研发的"), column(reopened.getModel().getEntryEntity("entryentity4"), "bizname4"));
        assertTrue(reopened.getModel().getEntryEntity("entryentity").isEmpty());
        assertFalse(reopened.getModel().getDataChanged());
    }

    @Test
    void tipsFollowTheItemAndDeemedSalesUseTheirOwnPanelsAndKeepTheirScope() {
        FormView assets = open("zcajust", null);
        // Item 701030301 gives tip 5 a different text than item 701030401 gave tip 3.
        assets.getModel().setValue("item", item("701030301"));
        assertEquals("本项目按税收规定计算的金额取数。", tip(assets, "ruletip5"));
        // moving to an item without sub-entries resets the old ones to one blank row and shows the default panel
        row(assets.getModel(), "3", "原值", ledger, null);
        // Item 701039999 has no sub-entries, so sub-entry 3 is reduced to one blank row and the
        // default panel comes back.
        assets.getModel().setValue("item", item("701039999"));
        assertEquals(1, assets.getModel().getEntryEntity("entryentity3").size());
        assertNull(assets.getModel().getEntryEntity("entryentity3").get(0).get("bizname3"));
        assertEquals(Boolean.TRUE, assets.getVisible("advconap"));
        assertEquals(Boolean.FALSE, assets.getVisible("advconap3"));

        // a deemed-sales rule shows income and cost before any item, each with its tip, and keeps its scope on save
        FormView dsale = open("dsale", null);
        assertEquals(Boolean.TRUE, dsale.getVisible("advconap1"));
        assertEquals(Boolean.TRUE, dsale.getVisible("advconap2"));
        assertEquals(Boolean.FALSE, dsale.getVisible("advconap3"));
        assertEquals("视同销售成本", dsale.getControlMetadata("advconap2").get("text").toString());
        assertEquals("取视同销售业务对应的成本金额。", tip(dsale, "ruletip2"));
        dsale.getModel().setValue("item", item("6010101"));
        // A scope set explicitly to "in" is kept on save instead of the "out" stored for the unset
        // asset rule, and the single row from sub-entry 1 is stored as dsaleincome.
        dsale.getModel().setValue("spap", "in");
        row(dsale.getModel(), "1", "视同销售收入", ledger, null);
        dsale.invokeOperation("save");
        DynamicObject stored = BusinessDataServiceHelper.load("tccit_year_rule", "id", null)[0];
        assertEquals("in", stored.getString("spap"));
        assertEquals(Arrays.asList("dsaleincome"), column(stored.getDynamicObjectCollection("entryentity"), "projecttype"));

        // copied from the rule list, the rule keeps its type and, saved, lands under its group
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("tccit_year_rule_group");
        ListView rules = (ListView) FormView.open(list);
        rules.selectRows(stored.getPkValue());
        rules.invokeOperation("copy");
        FormView copy = rules.openShownForm(rules.getShownForms().get(0));
        assertEquals("dsale", copy.getModel().getValue("type"));
        copy.getModel().setValue("number", "YR-2");
        copy.invokeOperation("save");
        assertEquals(RuleTypeNodeEnum.SAMESOLD.getGroupId(), QueryServiceHelper.queryOne("tccit_all_rule_config", "group",
                new QFilter[]{new QFilter("id", "=", copy.getModel().getValue("id"))}).getLong("group"));
    }

    @Test
    void itemPickerNeedsATaxOrgAndTaxAdjustmentItemsWarnOrgsOfOrdinaryRegistrationTypes() {
        // Registration type 110 is set on the first tax card before the rule opens.
        DynamicObject card = BusinessDataServiceHelper.load("tctb_tax_main", "id", null)[0];
        card.set("codeandname", save(obj("bd_registertype", "number", "110", "name", "国有企业")));
        save(card);
        FormView view = open("tssx", null);
        // Row index -1 clicks the header field. The picker is filtered to items of the rule's
        // type, and it gets the template and the org id as custom parameters.
        ListShowParameter picker = view.clickF7("item", -1);
        QFilter typeFilter = picker.getListFilterParameter().getQFilters().get(0);
        assertEquals(Arrays.asList("type", "tssx"), Arrays.asList(typeFilter.getProperty(), typeFilter.getValue()));
        assertEquals("qysdsnb", picker.getCustomParam("template"));
        assertEquals(id(f.orgA), (long) picker.getCustomParam("orgid"));

        // With registration type 110, picking a tax-adjustment item shows the warning. After the
        // type's number becomes 662, picking another item adds no tip, so the count stays at 1.
        view.getModel().setValue("item", item("801020101"));
        assertEquals(Arrays.asList("请确认当前组织是否涉及已选的纳税调整项目"), view.getShown("tip"));
        card.getDynamicObject("codeandname").set("number", "662");
        save(card.getDynamicObject("codeandname"));
        view.getModel().setValue("item", item("801020102"));
        assertEquals(1, view.getShown("tip").size());

        // Org B has no registration type, so the picker does not open and an error points the user
        // to the tax information page.
        view.getModel().setValue("org", id(f.orgB));
        assertNull(view.clickF7("item", -1));
        assertEquals(Arrays.asList("当前组织没有配置‘登记注册类型’，请前往税务信息页面配置相关信息。"), view.getShown("error"));
    }

    @Test
    void changingTheItemOfAStoredRuleLeavesTheFormChanged() {
        // A stored rule opens unchanged, but choosing an item afterwards counts as a user change.
        DynamicObject stored = save(obj("tccit_year_rule", "number", "YR-1", "org", f.orgA, "type", "zcajust", "ruletype", "private"));
        FormView view = open("zcajust", stored.getPkValue());
        assertFalse(view.getModel().getDataChanged());
        view.getModel().setValue("item", item("701030401"));
        assertTrue(view.getModel().getDataChanged());
    }
}
