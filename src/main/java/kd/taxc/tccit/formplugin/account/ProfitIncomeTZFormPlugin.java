package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the profit income ledger: the ledger base's calculation, no formula of its own.
 */
public class ProfitIncomeTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_profit_income_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_profittz_income_det";

    public ProfitIncomeTZFormPlugin() {
        // The summary entity receives the sheet's rows; the detail entity supplies each rule's
        // zzje and ssje amounts.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
