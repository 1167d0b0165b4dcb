package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the salary ledger: the ledger base's calculation, no formula of its own.
 */
public class SalaryTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_salary_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_salarytz_det";

    public SalaryTZFormPlugin() {
        // The summary entity receives the sheet's rows; the detail entity supplies each rule's
        // zzje and ssje amounts.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
