package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the small enterprises ledger: the ledger base's calculation, no formula of its own.
 */
public class SmallEnterprisesTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_small_enterprises_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_smalltz_enterprises_det";

    public SmallEnterprisesTZFormPlugin() {
        // The summary entity receives the sheet's rows; the detail entity supplies each rule's
        // zzje and ssje amounts.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
