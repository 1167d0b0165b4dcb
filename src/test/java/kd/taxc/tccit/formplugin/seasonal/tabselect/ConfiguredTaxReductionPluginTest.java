/*
 * Tests the configured tax reduction form, which opens with a JSON list of rule items, a declare
 * type and an org id. The test checks which tabs show, how the items fill the first entry grid,
 * and that a rule hyperlink opens the rule only after the user is granted in that org. setUp saves
 * a discount node, a preferential item pointing at it and a profits rule before each test, and
 * open builds the show parameter from those saved rules.
 */
package kd.taxc.tccit.formplugin.seasonal.tabselect;

import static kd.taxc.tccit.formplugin.rule.RuleFixture.grant;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.id;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.obj;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.taxc.tccit.formplugin.rule.RuleFixture;

class ConfiguredTaxReductionPluginTest {

    private RuleFixture f;
    private DynamicObject preferential;
    private DynamicObject profits;

    @BeforeEach
    void setUp() {
        f = new RuleFixture();
        // The node's projtype jmsd is what the form later shows in the type column of the income
        // row.
        DynamicObject discount = save(obj("tpo_discount_tree", "number", "JM01", "projtype", "jmsd"));
        preferential = save(obj("tccit_preferential_item", "name", "优惠一", "itemchoicename", discount));
        profits = save(obj("tccit_profits_rule", "name", "利润一"));
    }

    private static JSONObject item(String itemtype, DynamicObject rule) {
        JSONObject item = new JSONObject();
        item.put("itemtype", itemtype);
        item.put("ruleid", rule.getPkValue());
        return item;
    }

    private FormView open(String declaretype) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tccit_configured_taxreduction");
        // Four items are passed: the same preferential rule twice as income, one profits rule and
        // one of type unknown. The assertions below expect a single grid row holding the income
        // and profits rules side by side.
        parameter.setCustomParam("items", new JSONArray(Arrays.asList(item("income", preferential),
                item("profits", profits), item("income", preferential), item("unknown", profits))));
        parameter.setCustomParam("declaretype", declaretype);
        // The org id is passed as text; the same org later receives the grant that unlocks the
        // hyperlink.
        parameter.setCustomParam("orgid", String.valueOf(id(f.orgA)));
        return FormView.open(parameter);
    }

    @Test
    void tabsOfTheConfiguredRulesAndALinkThatOpensARuleOnlyWithPermission() {
        FormView view = open("100");
        IDataModel model = view.getModel();
        // The two tabs whose visibility is never set read null, while the two tabs with nothing
        // configured are hidden explicitly.
        assertNull(view.getVisible("tabpreferentialitem"));
        assertNull(view.getVisible("tabaccprofitassetliab"));
        assertEquals(Boolean.FALSE, view.getVisible("tabassetdepreciationitem"));
        assertEquals(Boolean.FALSE, view.getVisible("tabotheritem"));
        assertEquals(1, model.getEntryEntity("entryentity1").size());
        assertEquals(preferential.getPkValue(), ((DynamicObject) model.getValue("income", 0)).getPkValue());
        assertEquals("jmsd", model.getValue("type", 0));
        assertEquals(profits.getPkValue(), ((DynamicObject) model.getValue("profits", 0)).getPkValue());
        // Under declare type 100 the org1 column is hidden; the last assertion shows declare type
        // 210 leaves the org column untouched.
        assertEquals(Boolean.FALSE, view.getVisible("org1"));

        EntryGrid grid = view.getControl("entryentity1");
        // Without any grant the click only raises the error message and opens no form.
        grid.hyperLinkClick("income", 0);
        assertEquals(Arrays.asList("无“预缴申报项规则配置”的“查询”权限，请联系管理员"), view.getShown("error"));
        assertTrue(view.getShownForms().isEmpty());

        // After this permission item is granted on the rule group in orgA, the same click opens
        // the preferential item by its pk in edit status.
        grant("tccit_yj_rule_group", "47150e89000000ac", id(f.orgA));
        grid.hyperLinkClick("income", 0);
        BaseShowParameter shown = (BaseShowParameter) view.getShownForms().get(0);
        assertEquals("tccit_preferential_item", shown.getFormId());
        assertEquals(preferential.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());

        // the org columns stay for the head-office declare types
        assertNull(open("210").getVisible("org"));
    }
}
