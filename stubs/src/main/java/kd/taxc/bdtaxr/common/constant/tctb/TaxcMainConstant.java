// Stand-in for the sibling tax module's tax main card constants: only what this project names.
package kd.taxc.bdtaxr.common.constant.tctb;

public class TaxcMainConstant {

    /** The entity of the tax main cards, one per taxpaying org. */
    public static final String ENTITYNAME = "tctb_tax_main";
}
