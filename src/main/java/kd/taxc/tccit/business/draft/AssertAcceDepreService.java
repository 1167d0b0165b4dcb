/*
 * Finds the previous period's asset depreciation data row for a tax organization and rule.
 * getPreData derives the prior period from the length of the current one: a span of more than one
 * month gives the previous quarter, otherwise the previous month. For the sjjt purpose with a
 * quarterly deadline, it gives the last month of the previous quarter instead. It returns null for
 * the first period of a year and otherwise queries one row whose period lies within the derived
 * window.
 */
package kd.taxc.tccit.business.draft;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AssertAcceDepreService implements IDraftTypeObserver {

    public static DynamicObject getPreData(Long taxOrgId,Long ruleId,Date ruleStartDate,Date ruleEndDate,String entityName,String draftpurpose) {
        int monthDiff = DateUtils.getMonthDiff(ruleStartDate,ruleEndDate);
        java.util.Date firstDate,lastDate;
        if (monthDiff > 1){ //按季：第一季度没有上期数据
            if (DateUtils.getMonthOfDate(ruleEndDate)<=3) return null;
            // Quarter example: a period ending in June moves back three months into the first
            // quarter, so the window becomes that quarter's first through last date.
            firstDate = DateUtils.addMonth(ruleStartDate, -3);
            firstDate = DateUtils.getFirstDateOfSeason(firstDate);
            lastDate = DateUtils.getLastDateOfSeason(firstDate);
        }else { //按月：一月没有上期数据
            if (DateUtils.getMonthOfDate(ruleEndDate)<=1) return null;
            // Month example: a March period gives a window from the first to the last day of
            // February.
            firstDate = DateUtils.addMonth(ruleStartDate, -1);
            firstDate = DateUtils.getFirstDateOfMonth(firstDate);
            lastDate = DateUtils.getLastDateOfMonth1(firstDate);
            //sjjt 用途时按组织的申报期限确定上期
            if ("sjjt".equals(draftpurpose)){
                TaxResult<List<DynamicObject>> taxMainResult = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(taxOrgId));
                if (taxMainResult.isSuccess() && taxMainResult.getData().size()>0) {
                    // Only the first record's first category row supplies the deadline code.
                    String deadline = taxMainResult.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0).getString("deadline");
                    if("aysb".equals(deadline) && DateUtils.getMonthOfDate(ruleEndDate)<=1){return null;}
                    // Example: a monthly period in May gives a season end of June 30. Three months
                    // earlier and snapped to month end that is March 31, so the window is March 1
                    // to March 31.
                    if ("ajsb".equals(deadline)){
                        if (DateUtils.getMonthOfDate(ruleEndDate)<=3) return null;
                        lastDate = DateUtils.getLastDateOfSeason(ruleStartDate);
                        lastDate = DateUtils.addMonth(lastDate, -3);
                        lastDate = DateUtils.getLastDateOfMonth1(lastDate);
                        firstDate = DateUtils.getFirstDateOfMonth(lastDate);
                    }
                }
            }
        }
        // The stored row's skssqq and skssqz must both fall inside the derived window for the row
        // to match.
        QFilter orgFilter = new QFilter("taxorg", "=", taxOrgId);
        QFilter firstFilter = new QFilter("skssqq", ">=", firstDate);
        QFilter lastFiilter = new QFilter("skssqz", "<=", lastDate);
        QFilter ruleIdFilter = new QFilter("rule", "=", ruleId);
        return QueryServiceHelper.queryOne(entityName, "zcyz,zzzjje,zzzjje1,xsjszjyhjsdzjje1,azssybgdjsdzjje,xsjszjyhjsdzjje,currentadjustamount",
                new QFilter[]{orgFilter, firstFilter, lastFiilter, ruleIdFilter});
    }
}
