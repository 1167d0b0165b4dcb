// Stand-in for the sibling tax module's formula of a return cell: the cell, the formula text and its kind.
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class FormulaVo {

    private String formulaKey;
    private String formula;
    private String formulaType;

    /** The cell the formula fills ("entity#line#field"). */
    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }
}
