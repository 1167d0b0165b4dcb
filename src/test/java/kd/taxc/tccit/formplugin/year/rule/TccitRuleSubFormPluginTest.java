/*
 * Tests the rule card-list form, which shows one org's rules of one type and rule type as cards.
 * Cards are coloured by rule type. Clicking a card opens that rule for editing and add opens a new
 * rule, with the caption taken from the type. The list reloads when the opened rule form closes,
 * and without an org the form shows nothing and refuses to add. open passes every value as a
 * custom parameter, and a null org is allowed.
 */
package kd.taxc.tccit.formplugin.year.rule;

import static kd.taxc.tccit.formplugin.rule.RuleFixture.id;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.obj;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.taxc.tccit.formplugin.rule.RuleFixture;

class TccitRuleSubFormPluginTest {

    private RuleFixture f;

    @BeforeEach
    void setUp() {
        f = new RuleFixture();
    }

    /**
     * Saves an enabled rule stamped with the current time.
     */
    private DynamicObject rule(String name, DynamicObject org, String type, String ruletype) {
        return save(obj("tccit_year_rule", "name", name, "org", org, "type", type, "ruletype", ruletype,
                "enable", "1", "modifytime", new Date()));
    }

    private static FormView open(String orgid, String type, String ruletype) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tccit_year_rule_card");
        parameter.setCustomParam("orgid", orgid);
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("ruletype", ruletype);
        return FormView.open(parameter);
    }

    private static List<String> names(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("name")).collect(Collectors.toList());
    }

    /** The background each card row was given. */
    @SuppressWarnings("unchecked")
    private static List<Object> backgrounds(FormView view) {
        // Reads every client call recorded by the proxy and takes the "bc" value under "flex" from
        // the second element of each call's argument array. This assumes each recorded call has
        // that shape, giving one colour per card row.
        ClientViewProxy client = (ClientViewProxy) view.getService(IClientViewProxy.class);
        return client.getInvoked().stream()
                .map(call -> ((Map<String, Map<String, Object>>) ((Object[]) call[2])[1]).get("flex").get("bc"))
                .collect(Collectors.toList());
    }

    @Test
    void cardsOfTheOrgsRulesOpenEditOrAddAndRefreshWhenTheRuleFormCloses() {
        DynamicObject own = rule("自用一", f.orgA, "income", "private");
        rule("公共一", f.orgA, "income", "public");
        rule("期间费用", f.orgA, "period", "private");
        rule("乙的规则", f.orgB, "income", "private");
        String orgA = String.valueOf(id(f.orgA));
        // Public cards are coloured #E7F0FF and private cards #FFF2E9. Org B's rule and the
        // period-type rule are left out of org A's income list.
        assertEquals(Arrays.asList("#E7F0FF"), backgrounds(open(orgA, "income", "public")));
        FormView view = open(orgA, "income", "private");
        assertEquals(Arrays.asList("自用一"), names(view));
        assertEquals(Arrays.asList("#FFF2E9"), backgrounds(view));

        // With a card selected, clicking its panel opens that rule in edit mode, with the type's
        // caption and the rule type passed on.
        view.<CardEntry>getControl("entryentity").selectRows(0);
        view.getControl("cardflexpanelap").click();
        BillShowParameter edit = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("tccit_year_rule", edit.getFormId());
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        assertEquals(own.getPkValue(), edit.getPkId());
        assertEquals("收入成本规则", edit.getCaption());
        assertEquals("private", edit.getCustomParam("ruletype"));

        // selectRows with no rows clears the selection, so add opens a new rule.
        view.<CardEntry>getControl("entryentity").selectRows();
        view.getControl("add").click();
        BillShowParameter add = (BillShowParameter) view.getShownForms().get(1);
        assertEquals(OperationStatus.ADDNEW, add.getStatus());

        // A rule saved while the add form is open only shows up after that form is closed, which
        // shows that closing reloads the cards.
        rule("自用二", f.orgA, "income", "private");
        view.closeShownForm(add, null);
        assertEquals(Arrays.asList("自用一", "自用二"), names(view));
    }

    @Test
    void withoutAnOrgNothingOpensAndCaptionsFollowTheType() {
        // Without an org no cards load, and add shows an error instead of opening a form.
        FormView noOrg = open(null, "tssx", "private");
        assertTrue(names(noOrg).isEmpty());
        noOrg.getControl("add").click();
        assertEquals(Arrays.asList("请先在左边组织树上选择组织。"), noOrg.getShown("error"));
        assertTrue(noOrg.getShownForms().isEmpty());

        String orgA = String.valueOf(id(f.orgA));
        // Each known type has its own caption, and an unrecognised type falls back to the generic
        // caption.
        for (String[] typeCaption : new String[][]{{"ajust", "扣除调整规则"}, {"tssx", "特殊事项调整规则"},
                {"ssyh", "税收优惠规则"}, {"unknown", "其他调整规则"}}) {
            FormView view = open(orgA, typeCaption[0], "private");
            view.getControl("add").click();
            assertEquals(typeCaption[1], view.getShownForms().get(0).getCaption());
        }
    }

    @Test
    void withACardSelectedAddOpensANewRuleAndUpOrDownOpenNoBill() {
        rule("自用一", f.orgA, "income", "private");
        FormView view = open(String.valueOf(id(f.orgA)), "income", "private");
        view.<CardEntry>getControl("entryentity").selectRows(0);
        // Up and down open no form even when a card is selected.
        view.getControl("up").click();
        view.getControl("down").click();
        assertTrue(view.getShownForms().isEmpty());
        // Add still opens a new rule with no pk when a card is selected, unlike clicking the card
        // panel.
        view.getControl("add").click();
        BillShowParameter add = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(OperationStatus.ADDNEW, add.getStatus());
        assertNull(add.getPkId());
    }
}
