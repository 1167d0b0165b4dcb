/*
 * Configures the shared fetch for the 7a1 table: declared rows come from under the tree node ID,
 * and draft rows come from tccit_nontax_sum_sjjt. It keeps the base defaults for the amount column
 * ("nontaxtotal") and the item column ("rule.itemchoicename").
 */
package kd.taxc.tccit.business.dynamicrow;

public class MssrDynamicRowListFetchPlugin extends AbstractCitrtaDynamicRowListFetchPlugin {
    private Long ID = Long.valueOf(1251280687999259649L);

    private String DRAFTDETAIL = "tccit_nontax_sum_sjjt";

    private String DECLAREDYNROW = "tccit_qysds_ext_dyn";

    private String ITEMKEY = "nszlbd_7a1#jmssrjjsrjjkc";

    private String JTJEKEY = "nszlbd_7a1#nszlb_jtje";

    private String SBJEKEY = "nszlbd_7a1#nszlb_sbje";

    protected Long getId() {
        return this.ID;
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
}
