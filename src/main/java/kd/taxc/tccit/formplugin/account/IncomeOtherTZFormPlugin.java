package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the income other ledger: the ledger base's calculation, no formula of its own.
 */
public class IncomeOtherTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_income_other_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_incometz_other_det";

    public IncomeOtherTZFormPlugin() {
        // The summary entity receives the sheet's rows; the detail entity supplies each rule's
        // zzje and ssje amounts.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
