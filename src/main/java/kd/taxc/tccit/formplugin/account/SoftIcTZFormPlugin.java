package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the soft ic ledger: the ledger base's calculation, no formula of its own.
 */
public class SoftIcTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_soft_ic_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_softtz_ic_det";

    public SoftIcTZFormPlugin() {
        // The summary entity receives the sheet's rows; the detail entity supplies each rule's
        // zzje and ssje amounts.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
