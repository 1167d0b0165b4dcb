package kd.taxc.tccit.common.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;

/**
 * Which items of which year rule types open dynamic sub-entries on the rule card, and which. Every item of the deemed
 * sales type ("dsale", and its "dsale_default" when no item is chosen yet) opens the income and cost sub-entries; the
 * asset adjustment ("zcajust") items that the card gives the two asset tips open the three asset sub-entries. Other
 * items use the card's default panel.
 */
public class DynamicRuleTypeConstantUtils {

    private static final String PANEL_PREFIX = "advconap";

    /**
     * Unmodifiable because the same list instance is returned to every caller.
     */
    private static final List<DynamicYearRuleEnum> DSALE = Collections.unmodifiableList(Arrays.asList(
            DynamicYearRuleEnum.DSALEINCOMERULE, DynamicYearRuleEnum.DSALECOSTRULE));

    private static final List<DynamicYearRuleEnum> ASSETS = Collections.unmodifiableList(Arrays.asList(
            DynamicYearRuleEnum.ASSETSORIGINALRULE, DynamicYearRuleEnum.ASSETSSUMDEPRECIATERULE,
            DynamicYearRuleEnum.ASSETSABNORMALINCOMERULE));

    /**
     * Codes are compared as whole strings; a "zcajust" item outside this list gets no asset
     * sub-entries.
     */
    private static final List<String> ASSET_ITEMS = Arrays.asList(
            "701030401", "701030402", "701030501", "701030502", "701030503", "701030701", "701030702", "7010312",
            "701030301", "701030302", "701030601", "701030602");

    /** The sub-entries the item of the rule type opens, or null when it opens none. */
    public static List<DynamicYearRuleEnum> getRuleTypes(String type, String item) {
        // A blank item gives null whatever the type, so "dsale" opens nothing until an item is
        // set.
        if (item == null || item.trim().isEmpty()) {
            return null;
        }
        // Any non-blank item of "dsale" opens both sub-entries; the item itself is not checked.
        if ("dsale".equals(type)) {
            return DSALE;
        }
        if ("zcajust".equals(type) && ASSET_ITEMS.contains(item)) {
            return ASSETS;
        }
        return null;
    }

    /** The panels of all dynamic sub-entries. */
    public static String[] getDynamicEntryPanel() {
        DynamicYearRuleEnum[] rules = DynamicYearRuleEnum.values();
        String[] panels = new String[rules.length];
        // The panels follow declaration order, from "advconap1" to "advconap5".
        for (int i = 0; i < rules.length; i++) {
            panels[i] = PANEL_PREFIX + rules[i].getMetadatasuffix();
        }
        return panels;
    }
}
