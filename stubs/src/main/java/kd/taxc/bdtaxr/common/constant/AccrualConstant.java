// Stand-in for the sibling tax module's accrual constants: only what this project names.
package kd.taxc.bdtaxr.common.constant;

public class AccrualConstant {

    /** The Chinese tax system; the app's accrual data carries it as tax system 1. */
    public static final Long TAXSYSTEM_CHINA = 1L;
}
