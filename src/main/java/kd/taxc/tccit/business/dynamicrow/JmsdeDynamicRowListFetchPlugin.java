/*
 * Configures the shared fetch for the 131 table, reading declared rows from tccit_qysds_ext_dyn3
 * and draft rows from tccit_jmsd_midd_apit_sjjt through its orgid and item columns, summing
 * sumamount. getId is not overridden, so the base null id applies and every dynamic row of the
 * declared report is read, without the tree-node limit.
 */
package kd.taxc.tccit.business.dynamicrow;

public class JmsdeDynamicRowListFetchPlugin extends AbstractCitrtaDynamicRowListFetchPlugin {
    private String DRAFTDETAIL = "tccit_jmsd_midd_apit_sjjt";

    private String DRAFTORGFIELDNAME = "orgid";

    private String DRAFTITEMFIELDNAME = "item";

    protected String getDrafDetail() {
        return this.DRAFTDETAIL;
    }

    protected String getDraftOrgFieldName() {
        return this.DRAFTORGFIELDNAME;
    }

    protected String getDraftItemFieldName() {
        return this.DRAFTITEMFIELDNAME;
    }

    private String AMOUNTFIELDNAME = "sumamount";

    private String DECLAREDYNROW = "tccit_qysds_ext_dyn3";

    private String ITEMKEY = "nszlbd_131#jmssrjjsrjjkc";

    private String JTJEKEY = "nszlbd_131#nszlb_jtje";

    private String SBJEKEY = "nszlbd_131#nszlb_sbje";

    protected String getAmountFieldName() {
        return this.AMOUNTFIELDNAME;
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
