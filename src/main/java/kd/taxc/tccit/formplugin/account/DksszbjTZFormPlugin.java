package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the dksszbj ledger: the ledger base's calculation, no formula of its own.
 */
public class DksszbjTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_dksszbj_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dksszbjtz_det";

    public DksszbjTZFormPlugin() {
        // Summary entity first, rule detail entity second, matching the ledger base constructor.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
