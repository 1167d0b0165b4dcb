package kd.taxc.tccit.business.draft;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 计提底稿的分支机构税款分摊（"tccit_seasonal_split_sjjt"）
 */
public class BranchCalcPageService {

    public static final String SPLIT_ENTITY = "tccit_seasonal_split_sjjt";

    /** The split kind the quarterly provision draft computes: the tax amount shared among the branches. */
    public static final String SPLIT_TAX_AMOUNT = "A";

    /** Head-office company types, whose tax is shared with the branches. */
    private static final List<String> HEAD_TYPES = Arrays.asList("210", "220", "230");

    /**
     * The split of the params' draft: purpose "draftpurpose" ("nssb" when absent), company type "declaretype" and levy
     * type "levytype".
     */
    public boolean checkBeforeCalcSplit(Map<String, Object> customParams) {
        Object draftpurpose = customParams.get("draftpurpose");
        // An absent purpose counts as "nssb", which never splits; the other two values are cast,
        // so a non-String value throws ClassCastException.
        return checkBeforeCalcSplit(draftpurpose == null ? "nssb" : String.valueOf(draftpurpose),
                (String) customParams.get("declaretype"), (String) customParams.get("levytype"), SPLIT_TAX_AMOUNT);
    }

    /**
     * 是否计算分摊：a provision draft ("sjjt") of a head office (210, 220, 230) levied on its accounts ("czzs"), for the
     * tax amount split ("A").
     */
    public boolean checkBeforeCalcSplit(String draftpurpose, String declaretype, String levytype, String splitType) {
        // All four must hold: "sjjt", "220", "czzs", "A" gives true, and the same with "nssb"
        // gives false.
        return "sjjt".equals(draftpurpose) && HEAD_TYPES.contains(declaretype) && "czzs".equals(levytype)
                && SPLIT_TAX_AMOUNT.equals(splitType);
    }

    /**
     * 分摊行：组织 "orgid"、所属期 "skssqq"、"skssqz"（起止日期完全相同）
     */
    public DynamicObject[] loadSeasonalSplitSjjtCollection(Map<String, Object> customParams) {
        // String.valueOf lets orgid arrive as Long or String; a missing one becomes "null" and
        // parseLong throws.
        QFilter[] filters = {new QFilter("org", "=", Long.parseLong(String.valueOf(customParams.get("orgid")))),
                new QFilter("skssqq", "=", DateUtils.stringToDate(String.valueOf(customParams.get("skssqq")))),
                new QFilter("skssqz", "=", DateUtils.stringToDate(String.valueOf(customParams.get("skssqz"))))};
        return BusinessDataServiceHelper.load(SPLIT_ENTITY,
                "branchorgid,branchspiltratio,branchybtse,branchreductionratio,branchreductiontax,sjybtsdse", filters);
    }
}
