package kd.taxc.tccit.common.enums;

/**
 * Rule types of the rule queries: each constant names the rule entity it is stored in (entry),
 * the share-plan entry type it is shared under (name) and, for rules kept in the year-rule entity,
 * the value of that entity's "type" field (val; null when the entity needs no type filter).
 * ALL only collects the results of the other types, and ALL_HJ_RULES reads every shared year rule.
 */
public enum RuleTypeEnum {
    ALL("all", null, null),
    /**
     * This type shares its entity with ASSETS. ASSETS narrows that entity to type "zcajust", while
     * this type reads every row.
     */
    ALL_HJ_RULES("allhjrules", "tccit_year_rule", null),
    INCOME("income", "tccit_preferential_item", null),
    DEPRECIATE("depreciate", "tccit_depreciate_rule", null),
    PROFITS("profits", "tccit_profits_rule", null),
    YJ_OTHER("yjother", "tccit_other_rule", null),
    /**
     * This is the only constant with a val: its rules are the year-rule rows whose type is
     * "zcajust".
     */
    ASSETS("assets", "tccit_year_rule", "zcajust"),
    STANDBOOK("standbook", "tccit_standbook_rule_item", null);

    private String name;
    private String entry;
    private String val;

    RuleTypeEnum(String name, String entry, String val) {
        this.name = name;
        this.entry = entry;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public String getEntry() {
        return entry;
    }

    public String getVal() {
        return val;
    }

    /** The entity of the rule type with this name, or null when no type has it. */
    public static String getEntryByName(String name) {
        for (RuleTypeEnum type : values()) {
            // The match is on name, not on the constant name: "yjother" gives "tccit_other_rule".
            // A null name matches nothing, and "all" gives null because ALL has no entity.
            if (type.name.equals(name)) {
                return type.entry;
            }
        }
        return null;
    }
}
