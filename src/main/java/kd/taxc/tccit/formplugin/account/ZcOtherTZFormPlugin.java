/*
 * Drives a ledger screen for the item types "70104" and "count" on top of inherited summary logic.
 * On open it recalculates the summary when canReCalc allows, then loads it into the view, and
 * calcSummery lets an observer run the same calculation on demand. deleteData clears the engine
 * model's period. Hyperlink clicks and createParams put the rule-detail entity name and related
 * keys into the form's custom params.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * @Description: 资产其他类台账界面插件
 */
public class ZcOtherTZFormPlugin extends InComeZcCommTZFormPlugin implements Observer {
    /**
     * Summary entity that calc, initData and clearCurrentPeriod all work on.
     */
    public static final String SUMMARY_ENTRY_NAME = "tccit_zc_other_sum";

    /**
     * Rule-detail entity passed as entryname to the detail dialogs and to calc.
     */
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_zctz_other_det";
    /**
     * table_summary#itemtype
     */
    public static final Set<String> itemTypes = Sets.newHashSet("70104", "count");// 其他类资产

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //重算一下数据
        if (canReCalc(customParams)) {
            // Recalculation runs before initData, so the grid loads the freshly computed summary.
            calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.ASSETS);
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }

    /**
     * 点击蓝色字之后触发的代码
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Written into the form's own map before the inherited click handling runs.
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        super.hyperLinkClick(evt);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Same calculation as in afterCreateNewData, but without the canReCalc check.
        calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.ASSETS);
    }

    @Override
    public void deleteData(EngineModel model) {
        // The model's org id must be numeric and its start and end dates parseable by
        // stringToDate.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Returns the same two linked columns for any entryName.
        return Sets.newHashSet("zzje", "taxamount");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString("ruleid");
        // Any column other than zzje, such as taxamount, maps to entrytype "ssje".
        String entrytype = column.equals("zzje") ? "zzje" : "ssje";
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", entrytype);
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        // ruleid also serves as the item number. The returned map is the form's own, so these keys
        // stay set after the call.
        customParams.put("itemnumber", ruleid);
        return customParams;
    }
}
