package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the deduct other ledger: the ledger base's calculation, no formula of its own.
 */
public class DeductOtherTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_deduct_other_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_deducttz_other_det";

    public DeductOtherTZFormPlugin() {
        // Summary entity first, rule detail entity second, matching the ledger base constructor.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
