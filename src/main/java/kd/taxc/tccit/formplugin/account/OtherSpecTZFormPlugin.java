package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the other spec ledger: the ledger base's calculation, no formula of its own.
 */
public class OtherSpecTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_other_spec_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_othertz_spec_det";

    public OtherSpecTZFormPlugin() {
        // The summary entity receives the sheet's rows; the detail entity supplies each rule's
        // zzje and ssje amounts.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
