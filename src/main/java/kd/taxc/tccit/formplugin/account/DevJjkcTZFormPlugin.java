package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the dev jjkc ledger: the ledger base's calculation, no formula of its own.
 */
public class DevJjkcTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_dev_jjkc_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_devtz_jjkc_det";

    public DevJjkcTZFormPlugin() {
        // Summary entity first, rule detail entity second, matching the ledger base constructor.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
