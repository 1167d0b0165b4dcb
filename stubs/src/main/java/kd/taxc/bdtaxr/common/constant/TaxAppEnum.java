// Stand-in for the sibling tax module's list of tax apps: only the apps this project names.
package kd.taxc.bdtaxr.common.constant;

/** A tax app: its app id, the tax category it serves (the "taxtype" of the tax main card's category rows) and that category's name. */
public enum TaxAppEnum {

    TCCIT("tccit", "qysds", "企业所得税"),
    TCRET("tcret", "tdzzs", "土地增值税");

    private final String appId;
    private final String categoryCode;
    private final String categoryName;

    TaxAppEnum(String appId, String categoryCode, String categoryName) {
        this.appId = appId;
        this.categoryCode = categoryCode;
        this.categoryName = categoryName;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /** The app with this id, or null. */
    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum app : values()) {
            if (app.appId.equals(appId)) {
                return app;
            }
        }
        return null;
    }
}
