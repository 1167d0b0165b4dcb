package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the dkynssde ledger: the ledger base's calculation, no formula of its own.
 */
public class DkynssdeTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_dkynssde_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dkynssdetz_det";

    public DkynssdeTZFormPlugin() {
        // Summary entity first, rule detail entity second, matching the ledger base constructor.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
