package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the edu limit ledger: the ledger base's calculation, no formula of its own.
 */
public class EduLimitTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_edu_limit_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_edutz_limit_det";

    public EduLimitTZFormPlugin() {
        // Summary entity first, rule detail entity second, matching the ledger base constructor.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
