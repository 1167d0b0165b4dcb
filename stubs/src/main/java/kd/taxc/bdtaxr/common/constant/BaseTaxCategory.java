// Stand-in for the sibling tax module's tax category ids: only what this project names.
package kd.taxc.bdtaxr.common.constant;

public class BaseTaxCategory {

    /** Corporate income tax; the app's accrual data carries it as tax type 3. */
    public static final Long QYSDS = 3L;
}
