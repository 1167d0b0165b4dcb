/*
 * Tests the year draft navigator inside an in-memory form host. Sheet type records are saved with
 * parent links, the draft form is opened as a child of one shared main view, and the tree the
 * plugin hands to its custom control is read back. The first test covers a refused period, the
 * tree and its default selection, opening a sheet on a click event, and a detail dialog whose
 * returned amount reruns the formulas held in the main view's page cache. The second test opens
 * with a sheetname, checks which sheets the tree keeps, and clicks a node that has no form.
 */
package kd.taxc.tccit.formplugin.draft;

import static kd.taxc.tccit.TestData.id;
import static kd.taxc.tccit.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.tccit.business.draft.TypesProviderService;
import kd.taxc.tccit.formplugin.account.YearDraftFixture;

/** The year draft navigator: the sheet tree of the year policy, opening a sheet, the detail dialog's return. */
class DraftPluginTest {

    /**
     * Fixture that supplies the custom params of every opened draft and the START period the
     * policy accepts.
     */
    private final YearDraftFixture f = new YearDraftFixture();
    /**
     * Parent view of each draft opened here; the formula tests put their formulas and values in
     * its page cache and read the saved result back from it.
     */
    private final FormView main = FormView.open("tccit_year_draft_main", null, null);
    /**
     * Counter raised once per sheet, so types get orders 1, 2, 3… in creation order; JUnit makes a
     * new instance per test, so it restarts in each test.
     */
    private int order;

    /**
     * Builds a type of kind "dg" titled "表" plus its number. Trailing field/value pairs are set
     * after the defaults and override them, as "type","jb" does for A200000.
     */
    private DynamicObject sheet(String number, Object parent, String formid, Object... more) {
        DynamicObject type = saved(TypesProviderService.ENTITY, "number", number, "title", "表" + number, "type", "dg",
                "parent", parent, "formid", formid, "order", ++order);
        // Reads the pairs two at a time, so an odd-length array throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < more.length; i += 2) {
            type.set((String) more[i], more[i + 1]);
        }
        return kd.taxc.tccit.TestData.save(type);
    }

    private FormView openDraft(String skssqq, String sheetname) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tccit_year_draft");
        // The fixture params go into a fresh map, so the puts below never touch the fixture's own
        // map; a null sheetname is still put as a key.
        parameter.setCustomParams(new HashMap<>(f.params()));
        parameter.getCustomParams().put("skssqq", skssqq);
        parameter.getCustomParams().put("sheetname", sheetname);
        return FormView.open(parameter, main);
    }

    /**
     * Null when the plugin set nothing on the control, as happens for a refused period.
     */
    private static Map<String, Object> treeData(FormView draft) {
        return draft.<CustomControl>getControl("customcontrolap").getData();
    }

    /**
     * Prints each node's type, then its children in nested brackets, e.g.
     * "[A100000[B105046,B105046-1]]" for one root with two leaves.
     */
    private static String tree(List<TreeNode> nodes) {
        return nodes.stream().map(n -> n.getType() + (n.getChildren() == null ? "" : tree(n.getChildren())))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @Test
    void navigatorShowsThePolicysSheetsOpensOneAndRecalculatesAnAdjustedCell() {
        // Parent 0L makes this a top-level sheet; the children below point at its id.
        DynamicObject root = sheet("A100000", 0L, null);
        sheet("B105046", id(root), "tccit_zczjtx_tz");
        sheet("B105046-1", id(root), "tccit_zczjtx_tz");

        // A period other than the fixture's START gets the unconfirmed-policy error and no tree
        // data at all.
        FormView refused = openDraft("2022-01-01", null);
        assertEquals("[政策确认未完成。]", refused.getShown("error").toString());
        assertNull(treeData(refused));

        FormView draft = openDraft(YearDraftFixture.START, null);
        assertEquals("[A100000[B105046,B105046-1]]", tree((List<TreeNode>) treeData(draft).get("treeData")));
        // With no sheetname, the first root is selected, and the control is told the draft's own
        // page id.
        assertEquals("A100000 " + draft.getPageId(), treeData(draft).get("selected") + " " + treeData(draft).get("pageid"));

        DraftPlugin plugin = (DraftPlugin) draft.getPlugins().get(0);
        // The click payload carries the sheet number, and the plugin opens that sheet's formid
        // inside the draft with the sheetname passed on.
        plugin.customEvent(new CustomEventArgs(draft, "customcontrolap", "click", "{\"number\":\"B105046-1\"}"));
        FormShowParameter page = draft.getShownForms().get(0);
        assertEquals("tccit_zczjtx_tz B105046-1 InContainer", page.getFormId() + " " + page.getCustomParams().get("sheetname")
                + " " + page.getOpenStyle().getShowType());

        // B1 = A1 + A2 - 5 and C1 = B1 + 1, so the cached values agree: 10 + 5 - 5 = 10 and 10 + 1
        // = 11.
        main.getPageCache().put(FormulaService.FORMULAS, "{\"B1\":\"{Q[A1]}+{Q[A2]}-5\",\"C1\":\"{Q[B1]}+1\"}");
        main.getPageCache().put(FormulaService.VALUES, "{\"A1\":\"10\",\"A2\":\"5\",\"B1\":\"10\",\"C1\":\"11\"}");
        JSONObject cell = new JSONObject();
        cell.put("ruleid", "7");
        plugin.showDetailDialog("A1", cell);
        FormShowParameter dialog = draft.getShownForms().get(1);
        assertEquals("tccit_detail_tz_dialog A1 7 Modal", dialog.getFormId() + " " + dialog.getCustomParams().get("cellid")
                + " " + dialog.getCustomParams().get("ruleid") + " " + dialog.getOpenStyle().getShowType());
        Map<String, String> returned = new HashMap<>();
        returned.put("cellid", "A1");
        returned.put("adjustsumamount", "30");
        // Returning 30 for A1 reruns the formulas: B1 = 30 + 5 - 5 = 30 and C1 = 30 + 1 = 31. The
        // same sheet is then opened again as the third shown form.
        draft.closeShownForm(dialog, returned);

        Map<?, ?> saved = JSON.parseObject(main.getPageCache().get(FormulaService.SAVED), Map.class);
        assertEquals("30 30 31", saved.get("A1") + " " + saved.get("B1") + " " + saved.get("C1"));
        assertEquals("tccit_zczjtx_tz B105046-1", draft.getShownForms().get(2).getFormId() + " "
                + draft.getShownForms().get(2).getCustomParams().get("sheetname"));
    }

    @Test
    void theTreeKeepsTheDraftsOwnSheetsThatThePolicyTakesIn() {
        DynamicObject root = sheet("A100000", 0L, null);
        sheet("B105046", id(root), "tccit_zczjtx_tz", "policyfield", "asset1");
        sheet("A105080", id(root), "tccit_assets_loss_tz", "policyfield", "asset9");
        // A105001 has no formid, and A200000 is a second top-level sheet of kind "jb".
        sheet("A105001", id(root), null);
        sheet("A200000", 0L, null, "type", "jb");

        // With sheetname B105046, the tree keeps only that sheet under its root; A105080, A105001
        // and A200000 are all left out, and the named sheet is the one selected.
        FormView draft = openDraft(YearDraftFixture.START, "B105046");
        assertEquals("[A100000[B105046]]", tree((List<TreeNode>) treeData(draft).get("treeData")));
        assertEquals("B105046", treeData(draft).get("selected"));

        DraftPlugin plugin = (DraftPlugin) draft.getPlugins().get(0);
        // A100000 has a null formid, so the click shows a tip and opens no form.
        plugin.customEvent(new CustomEventArgs(draft, "customcontrolap", "click", "{\"number\":\"A100000\"}"));
        assertEquals("[A100000 没有对应的页面。]", draft.getShown("tip").toString());
        assertEquals(0, draft.getShownForms().size());
    }
}
