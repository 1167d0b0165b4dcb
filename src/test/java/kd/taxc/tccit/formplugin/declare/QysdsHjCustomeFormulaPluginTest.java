/*
 * Checks that QysdsHjCustomeFormulaPlugin.query turns dynamic row groups into one formula under
 * TOTAL. The formula adds a conditional term for each row of the tccit_qysds_a107011_dyn#1 and
 * tccit_qysds_a107011_dyn1#1 groups, dyn rows first, and skips other groups. group, term and total
 * build the input, the expected text and the checked result.
 */
package kd.taxc.tccit.formplugin.declare;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** The A107011 total: the formula the return's engine asks the plug-in for, over the dynamic rows it has. */
class QysdsHjCustomeFormulaPluginTest {

    /**
     * The key of the only formula query returns for any non-empty input, and also the key the
     * formula carries.
     */
    private static final String TOTAL = "tccit_qysds_a107011#9#hj";

    /** A dynamic row group with this many rows. */
    private static DynamicRowModel group(String dynRowNo, int rows) {
        // Rows are empty maps, so the expected formulas depend only on dynRowNo and the row count.
        DynamicRowModel model = new DynamicRowModel();
        model.setDynRowNo(dynRowNo);
        List<Map<String, String>> rowList = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            rowList.add(new HashMap<>());
        }
        model.setRowList(rowList);
        return model;
    }

    /**
     * Expected term of one row, numbered from 1: the row's hj when its tzxzbasedata equals either
     * listed id, else 0, so rows of other types add nothing to the sum.
     */
    private static String term(String entity, int row) {
        return "if('{Q[" + entity + "#" + row + "#tzxzbasedata]}' == '1646260294139589632' || '{Q[" + entity + "#" + row
                + "#tzxzbasedata]}' == '1646260294139589633',{Q[" + entity + "#" + row + "#hj]},0)";
    }

    private static FormulaVo total(DynamicRowModel... groups) {
        Map<String, FormulaVo> formulas = new QysdsHjCustomeFormulaPlugin().query(Arrays.asList(groups));
        assertEquals(Collections.singleton(TOTAL), formulas.keySet());
        return formulas.get(TOTAL);
    }

    @Test
    void theTotalAddsTheForeignSubsidiaryRowsOfBothGroups() {
        // Two dyn rows, then one dyn1 row, give three terms joined by +, while the three-row
        // other#1 group listed between them adds none.
        FormulaVo formula = total(group("tccit_qysds_a107011_dyn#1", 2), group("other#1", 3),
                group("tccit_qysds_a107011_dyn1#1", 1));
        assertEquals(TOTAL, formula.getFormulaKey());
        assertEquals("1", formula.getFormulaType());
        assertEquals(term("tccit_qysds_a107011_dyn", 1) + "+" + term("tccit_qysds_a107011_dyn", 2) + "+"
                + term("tccit_qysds_a107011_dyn1", 1), formula.getFormula());
    }

    @Test
    void aGroupAloneStandsAloneAndNoRowsGiveAnEmptyFormula() {
        assertEquals(term("tccit_qysds_a107011_dyn1", 1) + "+" + term("tccit_qysds_a107011_dyn1", 2),
                total(group("tccit_qysds_a107011_dyn#1", 0), group("tccit_qysds_a107011_dyn1#1", 2)).getFormula());
        // A null row list counts as no rows, while a second group with the same number still adds
        // its row 1.
        DynamicRowModel noList = group("tccit_qysds_a107011_dyn#1", 0);
        noList.setRowList(null);
        assertEquals(term("tccit_qysds_a107011_dyn", 1), total(noList, group("tccit_qysds_a107011_dyn#1", 1)).getFormula());
        // With no matching row the key is still returned, holding an empty string; only an empty
        // input list gives an empty map.
        assertEquals("", total(group("other#1", 2)).getFormula());
        assertTrue(new QysdsHjCustomeFormulaPlugin().query(Collections.emptyList()).isEmpty());

        // the shared helper builds the same sum for one investee type given
        FormulaVo one = HjFormulaHandle.getFormula(Arrays.asList(group("tccit_qysds_a107011_dyn#1", 1),
                group("tccit_qysds_a107011_dyn1#1", 1)), TOTAL, "7");
        // With a single type given, each term compares against that one value instead of the two
        // ids.
        assertEquals("if('{Q[tccit_qysds_a107011_dyn#1#tzxzbasedata]}' == '7',{Q[tccit_qysds_a107011_dyn#1#hj]},0)+"
                + "if('{Q[tccit_qysds_a107011_dyn1#1#tzxzbasedata]}' == '7',{Q[tccit_qysds_a107011_dyn1#1#hj]},0)", one.getFormula());
    }
}
