package kd.taxc.tccit.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The tips of the year rule card's dynamic sub-entries. TIP1 to TIP5 belong to the project type of one sub-entry each;
 * TIP6 and TIP7 have none: the card gives them by item (what the asset items take, by book amount or by tax amount).
 */
public enum RuleTipEnum {
    TIP1("dsaleincome", "RuleTipEnum_1", "取视同销售业务按公允价值确定的收入金额。"),
    TIP2("dsalecost", "RuleTipEnum_2", "取视同销售业务对应的成本金额。"),
    TIP3("assetsoriginal", "RuleTipEnum_3", "取固定资产的账面原值。"),
    TIP4("assetssumdepreciate", "RuleTipEnum_4", "取固定资产本年计提的折旧额合计。"),
    TIP5("assetsabnormalincome", "RuleTipEnum_5", "取资产处置等形成的异常收入金额。"),
    /**
     * TIP6 and TIP7 have a null project type, so get never returns them; they can only be reached
     * by constant.
     */
    TIP6(null, "RuleTipEnum_6", "本项目按会计核算的账载金额取数。"),
    TIP7(null, "RuleTipEnum_7", "本项目按税收规定计算的金额取数。");

    private final String projecttype;
    private final String contentKey;
    private final String content;

    RuleTipEnum(String projecttype, String contentKey, String content) {
        this.projecttype = projecttype;
        this.contentKey = contentKey;
        this.content = content;
    }

    public String getProjecttype() {
        return projecttype;
    }

    /**
     * Every tip shares this one title text, whatever the constant.
     */
    public String getTitle() {
        return ResManager.loadKDString("取数说明", "RuleTipEnum_0", "taxc-tccit", new Object[0]);
    }

    public String getContent() {
        // The Chinese text is the default that ResManager shows when the key has no text for the
        // current language.
        return ResManager.loadKDString(content, contentKey, "taxc-tccit", new Object[0]);
    }

    /** The tip of the project type, or null when it has none. */
    public static RuleTipEnum get(String projecttype) {
        for (RuleTipEnum tip : values()) {
            // Null project types are skipped, so a null argument gives null and never TIP6 or
            // TIP7.
            if (tip.projecttype != null && tip.projecttype.equals(projecttype)) {
                return tip;
            }
        }
        return null;
    }
}
