package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the interest ledger: the ledger base's calculation, no formula of its own.
 */
public class InterestTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_interest_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_interesttz_det";

    public InterestTZFormPlugin() {
        // The summary entity receives the sheet's rows; the detail entity supplies each rule's
        // zzje and ssje amounts.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
