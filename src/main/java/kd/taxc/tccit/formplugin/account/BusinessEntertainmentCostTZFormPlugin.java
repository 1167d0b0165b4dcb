package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the business entertainment cost ledger: the ledger base's calculation, no formula of its own.
 */
public class BusinessEntertainmentCostTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_business_entertainment_cost_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_businesstz_entertainment_cost_det";

    public BusinessEntertainmentCostTZFormPlugin() {
        // The summary entity is passed first and the rule detail entity second, as the ledger base
        // constructor expects.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
