/*
 * Configures the shared fetch for the 7c1 table: declared rows come from under the tree node ID,
 * and draft rows come from tccit_nontax_sum_m_sjjt, read through the plain "item" column.
 * getAmountFieldName is not overridden, so the base "nontaxtotal" amount column applies.
 */
package kd.taxc.tccit.business.dynamicrow;

import kd.bos.orm.query.QFilter;

public class JjkcDynamicRowListFetchPlugin extends AbstractCitrtaDynamicRowListFetchPlugin {
    private static final Long ID = Long.valueOf(1315279067611882496L);
    private String DRAFTDETAIL = "tccit_nontax_sum_m_sjjt";
    private String DRAFTITEMFIELDNAME = "item";

    protected String getDrafDetail() {
        return this.DRAFTDETAIL;
    }

    private String DECLAREDYNROW = "tccit_qysds_ext_dyn";

    private String ITEMKEY = "nszlbd_7c1#jmssrjjsrjjkc";

    private String JTJEKEY = "nszlbd_7c1#nszlb_jtje";

    private String SBJEKEY = "nszlbd_7c1#nszlb_sbje";

    protected Long getId() {
        return ID;
    }

    protected String getDraftItemFieldName() {
        return this.DRAFTITEMFIELDNAME;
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

    /**
     * This type condition is ANDed onto the base filter that keeps only amounts above zero.
     */
    protected QFilter getDraftQfilter() {
        return new QFilter("type", "=", "5");
    }
}
