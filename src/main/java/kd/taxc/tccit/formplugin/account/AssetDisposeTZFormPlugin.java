package kd.taxc.tccit.formplugin.account;

/**
 * Year draft engine of the asset dispose ledger: the ledger base's calculation, no formula of its own.
 */
public class AssetDisposeTZFormPlugin extends InComeZcCommTZFormPlugin {

    public static final String SUMMARY_ENTRY_NAME = "tccit_asset_dispose_sum";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_assettz_dispose_det";

    public AssetDisposeTZFormPlugin() {
        // The summary entity is passed first and the rule detail entity second; swapping them
        // swaps the entities the base reads.
        super(SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }
}
