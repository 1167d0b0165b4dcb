package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the gyjzbdsy ledger: the ledger base's calculation, no formula of its own.
 */
public class GyjzbdsyTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_gyjzbdsy_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_gyjzbdsytz_det";

    public GyjzbdsyTZFormPlugin() {
        // Summary entity first, rule detail entity second, matching the ledger base constructor.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
