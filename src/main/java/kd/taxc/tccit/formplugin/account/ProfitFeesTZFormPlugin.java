package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the profit fees ledger: the ledger base's calculation, no formula of its own.
 */
public class ProfitFeesTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_profit_fees_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_profittz_fees_det";

    public ProfitFeesTZFormPlugin() {
        // The summary entity receives the sheet's rows; the detail entity supplies each rule's
        // zzje and ssje amounts.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
