package kd.taxc.tccit.business.sbb;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Reads amounts from the main tables of stored enterprise income tax returns.
 */
public class SbbQueryService {

    /**
     * Entity numbers of the return tables read here. Every table is filtered by "sbbid".
     */
    private static final String QYSDS_ZB = "tccit_qysds_zb";
    private static final String HDZS2018_ZB = "tccit_hdzs2018_zb";
    private static final String QYSDS_ZJGXX = "tccit_qysds_zjgxx";
    private static final String QYSDS_ZB2015 = "tccit_qysds_zb2015";
    private static final String QYSDS_FB_JMMX2015 = "tccit_qysds_fb_jmmx2015";
    private static final String QYSDS_A100000 = "tccit_qysds_a100000";
    private static final String DECLARATION = "tcvat_nsrxx";
    private static final String DECLARE_MAIN = "tctb_declare_main";
    private static final String CELL_HISTORY = "tccit_declare_cell_history";
    private static final String TAX_ORG = "bastax_taxorg";
    /** The annual return, and the annual return of a branch that files its share where it is. */
    private static final String YEAR_TYPE = "qysdsnb";
    private static final String YEAR_BRANCH_TYPE = "qysdsnb_fzjg";

    /**
     * A field of the prepayment return's main table; zero when there is no such row.
     */
    public static BigDecimal getQysdsZb(String sbbid, String field) {
        return getZbAmount(QYSDS_ZB, sbbid, field);
    }

    /**
     * A field of the deemed-levy (2018) return's main table; zero when there is no such row.
     */
    public static BigDecimal getHdzs2018Zb(String sbbid, String field) {
        return getZbAmount(HDZS2018_ZB, sbbid, field);
    }

    /**
     * A field of the head-office information sheet of a return (its first line); zero when there is no such row.
     */
    public static BigDecimal getQysdsZjgxx(String sbbid, String field) {
        return getZbAmount(QYSDS_ZJGXX, sbbid, field);
    }

    /**
     * The sum of a field over the rows of a return's head-office information sheet that list the branch of this
     * name ("fzjgmc"); zero when none does.
     */
    public static BigDecimal getSumQysdsZjgxx(String sbbid, String field, String name) {
        // A blank id or field gives zero without a query.
        if (StringUtils.isBlank(sbbid) || StringUtils.isBlank(field)) {
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(QYSDS_ZJGXX, field,
                new QFilter[]{new QFilter("sbbid", QCP.equals, sbbid), new QFilter("fzjgmc", QCP.equals, name)});
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }

    /**
     * The main row of a return on the 2015 prepayment template; null when there is none.
     */
    public static DynamicObject getQysdsZb2015(String sbbid) {
        return getFirstRow(QYSDS_ZB2015, sbbid);
    }

    /**
     * The tax-relief detail row of a return on the 2015 prepayment template (its "total"); null when there is none.
     */
    public static DynamicObject getQysdsFbJmmx2015(String sbbid) {
        return getFirstRow(QYSDS_FB_JMMX2015, sbbid);
    }

    /**
     * The id of the org's return of the type ("tcvat_nsrxx") for exactly the period; "" when there is none.
     */
    public static String getSbbidStr(Date skssqq, Date skssqz, String orgid, String type) {
        DynamicObjectCollection returns = queryReturns(orgid, type, skssqq, skssqz);
        // Returns are ordered by id, so when several match, the first id is taken.
        return returns.isEmpty() ? "" : returns.get(0).getString("id");
    }

    /**
     * The id of the org's annual return for exactly the period in the declare status {@code sbzt}: 0 not yet declared,
     * any other declared ("declarestatus" "declared"); "" when there is none.
     */
    public static String getCurrentSbbid(String orgid, Date skssqq, Date skssqz, int sbzt) {
        for (DynamicObject declaration : queryReturns(orgid, YEAR_TYPE, skssqq, skssqz)) {
            // sbzt 0 selects the first return whose status is not "declared"; any other value
            // selects the first declared one. Returns are taken in id order.
            if ("declared".equals(declaration.getString("declarestatus")) == (sbzt != 0)) {
                return declaration.getString("id");
            }
        }
        return "";
    }

    /**
     * A field of the annual return's main sheet A100000 (its first line); zero when there is no such row.
     */
    public static BigDecimal getQysdsA100000(String sbbid, String column) {
        return getZbAmount(QYSDS_A100000, sbbid, column);
    }

    /**
     * Writes the payable ("bqybtse") to the declaration main record of the return; nothing when there is no return
     * ("" or "0") or no record.
     */
    public static void updateTaxDeclareMainBySbbid(String sbbid, BigDecimal bqybtse) {
        // "0" counts as no return, like a blank id. Any other id must be numeric text for
        // parseLong.
        if (StringUtils.isBlank(sbbid) || "0".equals(sbbid)) {
            return;
        }
        // The declaration main record is loaded by the return's own id.
        DynamicObject main = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), DECLARE_MAIN);
        if (main != null) {
            main.set("bqybtse", bqybtse);
            SaveServiceHelper.save(new DynamicObject[]{main});
        }
    }

    /**
     * Writes the payable to the declaration main record of the org's annual return for the period that is not yet
     * declared; a declared return is left as it is.
     */
    public static void updateTaxDeclareMain(String orgid, Date skssqq, Date skssqz, BigDecimal bqybtse) {
        // When no undeclared return exists, getCurrentSbbid gives "" and nothing is written.
        updateTaxDeclareMainBySbbid(getCurrentSbbid(orgid, skssqq, skssqz, 0), bqybtse);
    }

    /**
     * Clears the per-cell declare history of the return (rows of "tccit_declare_cell_history" with its "sbbid").
     */
    public static void deleteDeclareHistoryByCell(String sbbid) {
        if (StringUtils.isBlank(sbbid)) {
            return;
        }
        DeleteServiceHelper.delete(CELL_HISTORY, new QFilter[]{new QFilter("sbbid", QCP.equals, sbbid)});
    }

    /**
     * The branch's own line ("fzjgmc" its tax org's taxpayer name: fpbl, fpse) of the allocation sheet of the org's
     * annual branch return for the period; null when there is none.
     */
    public static DynamicObject queryBranchObjects(Date skssqq, Date skssqz, String orgid) {
        String sbbid = getSbbidStr(skssqq, skssqz, orgid, YEAR_BRANCH_TYPE);
        // The tax org is looked up only when a branch return exists. With no return, or no tax
        // org, the result is null.
        DynamicObject taxOrg = StringUtils.isBlank(sbbid) ? null : QueryServiceHelper.queryOne(TAX_ORG, "taxpayer",
                new QFilter[]{new QFilter("org", QCP.equals, Long.valueOf(orgid))});
        if (taxOrg == null) {
            return null;
        }
        return QueryServiceHelper.queryOne(QYSDS_ZJGXX, "fzjgmc,fpbl,fpse", new QFilter[]{
                new QFilter("sbbid", QCP.equals, sbbid), new QFilter("fzjgmc", QCP.equals, taxOrg.getString("taxpayer"))});
    }

    /**
     * The head-office line (the first: ynsdse) of the allocation sheet of the org's annual branch return for the
     * period; null when there is none.
     */
    public static DynamicObject queryZjgObjects(Date skssqq, Date skssqz, String orgid) {
        // A missing return gives a blank id, and getFirstRow then returns null.
        return getFirstRow(QYSDS_ZJGXX, getSbbidStr(skssqq, skssqz, orgid, YEAR_BRANCH_TYPE));
    }

    /**
     * The main sheet's row (fzjgbqftybtsdse, fsjybsdse) of the org's annual branch return for the period; null when
     * there is none.
     */
    public static DynamicObject queryZbObjects(Date skssqq, Date skssqz, String orgid) {
        return getFirstRow(QYSDS_ZB, getSbbidStr(skssqq, skssqz, orgid, YEAR_BRANCH_TYPE));
    }

    private static DynamicObjectCollection queryReturns(String orgid, String type, Date skssqq, Date skssqz) {
        // A blank org or a missing date returns an empty collection without querying.
        if (StringUtils.isBlank(orgid) || skssqq == null || skssqz == null) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(DECLARATION, "id,declarestatus", new QFilter[]{
                new QFilter("org", QCP.equals, Long.valueOf(orgid)), new QFilter("type", QCP.equals, type),
                new QFilter("skssqq", QCP.equals, DateUtils.trunc(skssqq)),
                new QFilter("skssqz", QCP.equals, DateUtils.trunc(skssqz))}, "id");
    }

    private static DynamicObject getFirstRow(String entity, String sbbid) {
        if (StringUtils.isBlank(sbbid)) {
            return null;
        }
        // Rows are sorted by line number ("ewblxh"), so the first row is the lowest line.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,ewblxh",
                new QFilter[]{new QFilter("sbbid", QCP.equals, sbbid)}, "ewblxh");
        return rows.length == 0 ? null : rows[0];
    }

    private static BigDecimal getZbAmount(String entity, String sbbid, String field) {
        if (StringUtils.isBlank(sbbid) || StringUtils.isBlank(field)) {
            return BigDecimal.ZERO;
        }
        // The main row is line 1 ("ewblxh"), so rows are read in line order and the first is used.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "ewblxh," + field,
                new QFilter[]{new QFilter("sbbid", QCP.equals, sbbid)}, "ewblxh");
        if (rows == null || rows.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal amount = rows.get(0).getBigDecimal(field);
        // A null value in the main row counts as zero.
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
