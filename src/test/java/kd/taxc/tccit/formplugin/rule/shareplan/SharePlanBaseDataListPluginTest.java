/*
 * Tests the share plan lookup list opened with a "ruleidarray" custom parameter. Returning a plan
 * that already holds any of those rules is refused: a message names each conflicting rule with the
 * plan, and the view stays open. Returning a plan that holds none of them lets the view close. The
 * plans come from TccitSharePlanFormPluginTest.plan.
 */
package kd.taxc.tccit.formplugin.rule.shareplan;

import static kd.taxc.tccit.formplugin.rule.RuleFixture.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;
import kd.taxc.tccit.formplugin.rule.RuleFixture;

class SharePlanBaseDataListPluginTest {

    @Test
    void returningAPlanThatAlreadyHoldsAChosenRuleIsRefusedWithTheConflictsNamed() {
        RuleFixture f = new RuleFixture();
        DynamicObject r1 = f.rule("R1", RuleTypeNodeEnum.SRCB, f.orgA, "public", "1");
        DynamicObject r2 = f.rule("R2", RuleTypeNodeEnum.SRCB, f.orgA, "public", "1");
        DynamicObject r3 = f.rule("R3", RuleTypeNodeEnum.SRCB, f.orgA, "public", "1");
        // The held plan contains r1, r3 and r2, but only r1 and r2 are in the array, so the
        // message names R1 and R2 and leaves R3 out.
        DynamicObject held = TccitSharePlanFormPluginTest.plan(f.orgA, "方案一", r1, r3, r2);
        DynamicObject free = TccitSharePlanFormPluginTest.plan(f.orgA, "方案二", r3);

        ListShowParameter lookup = ShowFormHelper.createShowListForm("tccit_sbx_shareplan", true);
        lookup.setCustomParam("ruleidarray", Arrays.asList(id(r1), id(r2)));
        ListView view = (ListView) FormView.open(lookup);
        view.selectRows(held.getPkValue());
        view.returnDataToParent(view.getSelectedRows());
        view.close();
        // After a refused return, close() leaves the view open.
        assertFalse(view.isClosed());
        assertEquals(Arrays.asList("指定共享方案失败\n"
                + "操作失败，规则名称为 规则R1 的规则, 已存在 方案一 共享方案中。\n"
                + "操作失败，规则名称为 规则R2 的规则, 已存在 方案一 共享方案中。\n"), view.getShown("message"));

        // The free plan holds only r3, which is not in the array, so the return goes through and
        // the view closes.
        view.selectRows(free.getPkValue());
        view.returnDataToParent(view.getSelectedRows());
        view.close();
        assertTrue(view.isClosed());
    }
}
