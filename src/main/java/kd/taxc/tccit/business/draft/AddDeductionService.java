package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.enums.AddDeductionScene;

/**
 * 预缴加计扣除：研发费用加计扣除在预缴时就前三季度享受（9月或第3季度所属期），第4季度沿用上期数据。
 */
public class AddDeductionService {

    /**
     * The scene of the period by its end: before September nothing is shown or calculated; in September it is
     * calculated from the rules; after September a quarterly declarer carries the previous period's amounts per rule
     * on, a monthly one last month's rows. Declarations and provisions share the scenes.
     */
    public static AddDeductionScene isSuitEndDate(String draftpurpose, Boolean isAjsb, Date endDate) {
        // Examples: an end of 2024-06-30 shows nothing; 2024-09-30 calculates; 2024-12-31 carries
        // the previous amounts on.
        int month = DateUtils.getMonthOfDate(endDate);
        if (month < 9) {
            return AddDeductionScene.nodisplay_noclac;
        }
        if (month == 9) {
            return AddDeductionScene.display_calc;
        }
        // A null isAjsb is treated as a monthly declarer.
        return Boolean.TRUE.equals(isAjsb) ? AddDeductionScene.display_last_rule : AddDeductionScene.display_last_month;
    }

    /**
     * The "income" of the rule's summary row of the tax org in the previous period of the same length (a quarter
     * for a quarter, a month for a month); zero when there is none.
     */
    public static BigDecimal queryLastPeriodData(String orgId, Long taxOrgId, String startDate, String endDate, long ruleId, String entity) {
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        int months = DateUtils.getMonthDiff(start, end);
        QFilter[] filters = {new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("taxorg", "=", taxOrgId),
                new QFilter("rule", "=", ruleId),
                new QFilter("skssqq", "=", DateUtils.addMonth(start, -months)),
                new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth1(DateUtils.addMonth(end, -months)))};
        DynamicObject last = QueryServiceHelper.queryOne(entity, "income", filters);
        return last == null ? BigDecimal.ZERO : last.getBigDecimal("income");
    }
}
