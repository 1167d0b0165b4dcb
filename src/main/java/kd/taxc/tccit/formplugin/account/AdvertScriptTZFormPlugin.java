package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the advert script ledger: the ledger base's calculation, no formula of its own.
 */
public class AdvertScriptTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_advert_script_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_adverttz_script_det";

    public AdvertScriptTZFormPlugin() {
        // The summary entity is passed first and the rule detail entity second, in the order the
        // ledger base takes them.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
