package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the edu full ledger: the ledger base's calculation, no formula of its own.
 */
public class EduFullTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_edu_full_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_edutz_full_det";

    public EduFullTZFormPlugin() {
        // Summary entity first, rule detail entity second, matching the ledger base constructor.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
