package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the sale zkzrth ledger: the ledger base's calculation, no formula of its own.
 */
public class SaleZkzrthTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_sale_zkzrth_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_saletz_zkzrth_det";

    public SaleZkzrthTZFormPlugin() {
        // The summary entity receives the sheet's rows; the detail entity supplies each rule's
        // zzje and ssje amounts.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
