package kd.taxc.tccit.business.calc;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.impl.CalcSummery;
import kd.taxc.tccit.business.policy.YearPolicyService;

/**
 * @description: 年度底稿计算后台任务
 */
public class YearCalcTask extends AbstractTask {

    /**
     * Runs every engine of the year draft (CalcSummery's layers, in their order) on the params (orgid, skssqq,
     * skssqz, orglist...), with the period's year policy added under "policy", then hands back the org and period.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        // Binds the caller's context to this thread before any service call.
        RequestContext.copyAndSet(rc);
        feedbackProgress(5, ResManager.loadKDString("数据计算中，请稍后", "YearCalcTask_0", "taxc-tccit"), null);
        String orgid = (String) params.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) params.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) params.get("skssqz"));
        // parseLong throws on a null or non-numeric orgid before any engine runs.
        params.put("policy", YearPolicyService.getPolicy(Long.parseLong(orgid), skssqq, skssqz));
        // Runs the engines to the end before progress is set to 100.
        new CalcSummery(this).notifyObservers(params);
        feedbackProgress(100, null, null);

        Map<String, Object> result = new HashMap<>(8);
        result.put("success", "true");
        result.put("orgid", orgid);
        // The period goes back as the strings received, not the parsed dates.
        result.put("skssqq", params.get("skssqq"));
        result.put("skssqz", params.get("skssqz"));
        feedbackCustomdata(result);
    }

    /** Progress of a stage of the calculation, told from the calculation's pool threads. */
    public void customfeedbackProgress(int progress, String desc, Map<String, Object> customData) {
        // Exposes the protected feedbackProgress to the calculation's own threads.
        feedbackProgress(progress, desc, customData);
    }
}
