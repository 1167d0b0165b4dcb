/*
 * Configures the shared fetch for the 7b1 table: declared rows come from under the tree node ID,
 * and draft rows come from tccit_treduced_sum_sjjt, summed on treducedtotal. With no item-field or
 * extra-filter override, draft items come from the base default "rule.itemchoicename", and the
 * only condition applied is a positive amount.
 */
package kd.taxc.tccit.business.dynamicrow;

public class JjsrDynamicRowListFetchPlugin extends AbstractCitrtaDynamicRowListFetchPlugin {
    private static final Long ID = Long.valueOf(1251289178654675968L);

    private String DRAFTDETAIL = "tccit_treduced_sum_sjjt";

    private String DECLAREDYNROW = "tccit_qysds_ext_dyn";

    private String ITEMKEY = "nszlbd_7b1#jmssrjjsrjjkc";

    private String JTJEKEY = "nszlbd_7b1#nszlb_jtje";

    private String SBJEKEY = "nszlbd_7b1#nszlb_sbje";

    private String AMOUNTFIELDNAME = "treducedtotal";

    protected Long getId() {
        return ID;
    }

    protected String getDrafDetail() {
        return this.DRAFTDETAIL;
    }

    protected String getDeclareDynrow() {
        return this.DECLAREDYNROW;
    }

    protected String getItemKey() {
        return this.ITEMKEY;
    }

    protected String getJtjeKey() {
        return this.JTJEKEY;
    }

    protected String getSbjeKey() {
        return this.SBJEKEY;
    }

    protected String getAmountFieldName() {
        return this.AMOUNTFIELDNAME;
    }
}
