/*
 * Works out whether corporate income tax is handled quarterly. For accrual drafts, that comes from
 * the cycle of the accrual share plan valid today. Otherwise it comes from the deadline on the
 * org's corporate income tax category. It also builds a filter for periods that span several
 * months.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeadlineService {
    /**
     * A missing category or deadline gives false.
     */
    public static Boolean isAjsb(String orgId) {
        String taxDeadLine = null;
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgId), "qysds");
        if (category != null) {
            taxDeadLine = category.getString("deadline");
        }
        return "ajsb".equals(taxDeadLine);
    }

    public static Boolean isAjsb(String orgId, String draftpurpose){
        // For the "sjjt" purpose, a missing share plan gives a null cycle and therefore false.
        if ("sjjt".equals(draftpurpose)){
             // 按当前计提周期判断是否按季
            String currentTaxCycle = DeadlineService.getCurrentTaxCycle(Long.parseLong(orgId));
            return "season".equals(currentTaxCycle);
        }else{
            return isAjsb(orgId);
        }
    }

    /**
     * 所属期跨月时返回taxperiod为空的过滤条件，否则返回null
     * @param startdate 所属期起
     * @param enddate 所属期止
     * @return 过滤条件
     */
    public static QFilter getQFilter(Date startdate, Date enddate){
        QFilter filter = null;
        int startMonth = DateUtils.getMonthOfDate(startdate);
        int endMonth = DateUtils.getMonthOfDate(enddate);
        // Only month numbers are compared. For example, January 1 to March 31 gives 3 − 1 = 2, so
        // the null-taxperiod filter is returned, while a single-month period returns null.
        int monthDiff = endMonth - startMonth;
        if (monthDiff > 0){//判断所属期是否跨月
            filter = QFilter.isNull("taxperiod");
        }
        return filter;
    }

    /**
     * 取计提分摊方案的周期（按月/按季/按年）
     * @param orgId 组织id
     * @return 周期，未找到方案时返回null
     */
    public static String getCurrentTaxCycle(Long orgId){
        List<Long> orgIds = Lists.newArrayList(orgId);
        // Today's date is both range ends, so only plans valid now are found. The first plan's
        // cycle is used.
        DynamicObjectCollection sharePlans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(orgIds, DeclareTaxType.QYSDS.getBaseTaxId(), AccrualConstant.TAXSYSTEM_CHINA, new Date(), new Date()).getData();
        if (CollectionUtils.isEmpty(sharePlans)){
            return null;
        }
        return sharePlans.get(0).getString("ruleentity.rule.cycle");
    }

}
