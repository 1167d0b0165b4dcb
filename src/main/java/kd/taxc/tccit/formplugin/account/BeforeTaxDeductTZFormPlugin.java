package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the before tax deduct ledger: the ledger base's calculation, no formula of its own.
 */
public class BeforeTaxDeductTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_before_tax_deduct_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_beforetz_tax_deduct_det";

    public BeforeTaxDeductTZFormPlugin() {
        // Summary entity first, rule detail entity second, in the order the ledger base expects.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
