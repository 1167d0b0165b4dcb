/*
 * Tests the profits rule card "tccit_profits_rule". Opening the card with an orgid parameter fills
 * levytype from that org, and the item F7 opens the "tpo_yearitems_tree" picker filtered by a
 * template chosen from the levy type. Org A's hdzs levy type leads to template hdsdsyj, and org B,
 * which has no card, gets czzs and template qysdsyj. The last test opens the picker's list and
 * checks which stored items it shows. Each test starts from a fresh RuleFixture.
 */
package kd.taxc.tccit.formplugin.rule;

import static kd.taxc.tccit.formplugin.rule.RuleFixture.id;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.obj;
import static kd.taxc.tccit.formplugin.rule.RuleFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class TccitProfitsItemPluginTest {

    private RuleFixture f;

    @BeforeEach
    void setUp() {
        f = new RuleFixture();
    }

    /**
     * A null org passes no parameter map at all, which is how the second test opens a card with no
     * orgid.
     */
    private static FormView openCard(Object orgId) {
        return FormView.open("tccit_profits_rule",
                orgId == null ? null : Collections.singletonMap("orgid", String.valueOf(orgId)), null);
    }

    @Test
    void theCardTakesTheOrgsLevyTypeAndLimitsTheItemPickerToItsTemplate() {
        FormView card = openCard(id(f.orgA));
        assertEquals("hdzs", card.getModel().getValue("levytype"));

        // The orgid parameter alone is not enough: until the org field is set, the F7 returns
        // null, shows the error and opens no form.
        assertNull(card.clickF7("item", 0));
        assertEquals(Collections.singletonList("请先选择创建组织。"), card.getShown("error"));
        assertTrue(card.getShownForms().isEmpty());

        card.getModel().setValue("org", id(f.orgA));
        ListShowParameter picker = card.clickF7("item", 0);
        assertEquals("tpo_yearitems_tree", picker.getBillFormId());
        assertEquals("profits", picker.getCustomParam("type"));
        assertEquals("项目选择", picker.getCustomParam("caption"));
        // The org id is compared as a long, so the picker carries it as a number rather than text.
        assertEquals(id(f.orgA), (long) picker.getCustomParam("orgid"));
        assertEquals("hdsdsyj", picker.getCustomParam("template"));
        // The tree filter holds only the template, while the list filter adds isleaf = 1, so
        // non-leaf items can appear in the tree but cannot be picked from the list.
        assertEquals("[template = hdsdsyj]", picker.getTreeFilterParameter().getQFilters().toString());
        assertEquals("[isleaf = 1 and (template = hdsdsyj)]", picker.getListFilterParameter().getQFilters().toString());
        assertEquals(1, card.getShownForms().size());

        // typed text offers nothing: items are picked through the filtered picker only
        save(obj("tpo_yearitems_tree", "number", "YY01", "name", "营业收入"));
        // The item matches the typed text "营业" but has no template, and fuzzy search still returns
        // nothing.
        assertTrue(card.<BasedataEdit>getControl("item").fuzzySearch("营业").isEmpty());
    }

    @Test
    void anOrgWithoutALevyTypeTakesTheDefaultTemplate() {
        // With no orgid parameter levytype stays null; org B, which has no card, gets czzs.
        assertNull(openCard(null).getModel().getValue("levytype"));
        FormView card = openCard(id(f.orgB));
        assertEquals("czzs", card.getModel().getValue("levytype"));
        card.getModel().setValue("org", id(f.orgB));
        ListShowParameter picker = card.clickF7("item", 0);
        assertEquals("qysdsyj", picker.getCustomParam("template"));
        assertEquals("[isleaf = 1 and (template = qysdsyj)]", picker.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void thePickerListsOnlyTheLeafItemsOfTheOrgsTemplate() {
        // Only item A is a leaf of template qysdsyj. B has the other template and C has isleaf
        // "0", so the list for org B holds A's primary key alone.
        Object leaf = save(obj("tpo_yearitems_tree", "number", "A", "template", "qysdsyj", "isleaf", "1")).getPkValue();
        save(obj("tpo_yearitems_tree", "number", "B", "template", "hdsdsyj", "isleaf", "1"));
        save(obj("tpo_yearitems_tree", "number", "C", "template", "qysdsyj", "isleaf", "0"));
        FormView card = openCard(id(f.orgB));
        card.getModel().setValue("org", id(f.orgB));
        ListView list = (ListView) FormView.open(card.clickF7("item", 0));
        assertEquals(Collections.singletonList(leaf), list.getListRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList()));
    }
}
