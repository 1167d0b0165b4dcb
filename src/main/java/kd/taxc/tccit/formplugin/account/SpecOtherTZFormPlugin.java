package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the spec other ledger: the ledger base's calculation, no formula of its own.
 */
public class SpecOtherTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_spec_other_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_spectz_other_det";

    public SpecOtherTZFormPlugin() {
        // The summary entity receives the sheet's rows; the detail entity supplies each rule's
        // zzje and ssje amounts.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
