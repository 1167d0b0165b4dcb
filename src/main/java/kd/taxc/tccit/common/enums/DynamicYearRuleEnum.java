package kd.taxc.tccit.common.enums;

/**
 * The dynamic sub-entries of the year rule card. Each one is shown in panel "advconap" plus its metadata suffix,
 * keeps its rows in entry "entryentity" plus the suffix (whose fields carry the suffix too, e.g. "bizname1"), is
 * saved into the combined entry "entryentity" under its project type, is titled by its resource text, and has the
 * tip label named by its tip key.
 */
public enum DynamicYearRuleEnum {
    /**
     * The suffix is appended to the panel, entry and field keys: "1" gives panel "advconap1",
     * entry "entryentity1" and field "bizname1".
     */
    DSALEINCOMERULE("1", "dsaleincome", "DynamicYearRuleEnum_0", "视同销售收入", "ruletip1"),
    DSALECOSTRULE("2", "dsalecost", "DynamicYearRuleEnum_1", "视同销售成本", "ruletip2"),
    ASSETSORIGINALRULE("3", "assetsoriginal", "DynamicYearRuleEnum_2", "固定资产账面原值", "ruletip3"),
    ASSETSSUMDEPRECIATERULE("4", "assetssumdepreciate", "DynamicYearRuleEnum_3", "合计折旧额", "ruletip4"),
    ASSETSABNORMALINCOMERULE("5", "assetsabnormalincome", "DynamicYearRuleEnum_4", "异常收入", "ruletip5");

    /**
     * The project type must equal the RuleTipEnum project type of the same sub-entry, because
     * RuleTipEnum.get finds the tip by this value.
     */
    private final String metadatasuffix;
    private final String projecttype;
    private final String titlekey;
    private final String titledefault;
    private final String tipKey;

    /**
     * Declaration order is the order in which getDynamicEntryPanel lists the panels, so reordering
     * constants reorders the panels.
     */
    DynamicYearRuleEnum(String metadatasuffix, String projecttype, String titlekey, String titledefault, String tipKey) {
        this.metadatasuffix = metadatasuffix;
        this.projecttype = projecttype;
        this.titlekey = titlekey;
        this.titledefault = titledefault;
        this.tipKey = tipKey;
    }

    public String getMetadatasuffix() {
        return metadatasuffix;
    }

    public String getProjecttype() {
        return projecttype;
    }

    public String getTitlekey() {
        return titlekey;
    }

    public String getTitledefault() {
        return titledefault;
    }

    public String getTipKey() {
        return tipKey;
    }
}
