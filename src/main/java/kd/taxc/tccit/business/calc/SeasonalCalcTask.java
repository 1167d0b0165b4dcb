/*
 * Runs the seasonal prepayment declaration draft calculation as a background task and reports its
 * progress and result back to the scheduler. execute reads the org id and the period from params,
 * then has createEngineModel copy selected params into an EngineModel's custom values and attach a
 * policy looked up for that org and period. The model is then passed to
 * SeasonalDraftEngineHandler.run. After that the task reports 100% progress and sends a result map
 * that echoes the org, the period and focusPage.
 */
package kd.taxc.tccit.business.calc;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.engine.refactoring.handler.SeasonalDraftEngineHandler;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;

/**
 * @description: 预缴申报草稿计算后台任务
 */

public class SeasonalCalcTask extends AbstractTask {

    public static final String SHOW_NONTAX = "shownontax";

    public static final String SHOW_TREDUCED = "showtreduced";

    public static final String SHOW_INCRED = "showincred";

    public static final String SHOW_TECH_INCRED = "showtechincred";

    public static final String DECLARETYPE = "declaretype";

    public static final String ORG_LIST = "orglist";

    public static final String LEVY_TYPE = "levytype";
    /**
     * 创建引擎模型
     */
    private EngineModel createEngineModel(String orgId, String startdate, String enddate, Map<String, Object> params) {
        EngineModel engineModel = new EngineModel(orgId, startdate, enddate);
        List<Long> orgs = new ArrayList<>(16);
        Long org;
        // params must hold a List under ORG_LIST; if the key is absent, the null cast and loop
        // throw NullPointerException before any engine runs.
        for (Object orgItem : (List) params.get(ORG_LIST)) {
            // Each entry is converted through its text form, so the String "1001" and the Integer
            // 1001 both become 1001L; non-numeric text throws NumberFormatException.
            org = Long.valueOf(orgItem.toString());
            orgs.add(org);
        }
        engineModel.addCustom(ORG_LIST, orgs);
        engineModel.addCustom(DECLARETYPE, params.get(DECLARETYPE));
        engineModel.addCustom(SHOW_NONTAX, params.get(SHOW_NONTAX));
        engineModel.addCustom(SHOW_TREDUCED, params.get(SHOW_TREDUCED));
        engineModel.addCustom(SHOW_INCRED, params.get(SHOW_INCRED));
        engineModel.addCustom("draftpurpose", params.get("draftpurpose"));
        engineModel.addCustom(LEVY_TYPE, params.get(LEVY_TYPE));
        engineModel.addCustom("operateType", params.get("operateType"));
        // 加入政策上下文
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.parseLong(engineModel.getOrgId()), DateUtils.stringToDate2(engineModel.getStartDate()), DateUtils.stringToDate2(engineModel.getEndDate()), (String)engineModel.getCustom().getOrDefault("draftpurpose", "nssb"));
        engineModel.addCustom("policy", policy);
        return engineModel;
    }

    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        // 开始时间
        Instant start = Instant.now();

        // Reports 5% before the calculation starts; the handler's run gives no further progress,
        // so the next report is the final 100%.
        feedbackProgress(5, ResManager.loadKDString("数据计算中，请稍后","YearCalcTask_0","taxc-tccit"), null);
        String orgId = (String)params.get("orgid");
        String startdate = (String)params.get("startdate");
        String enddate = (String)params.get("enddate");
        String focusPage=(String)params.get("focusPage");
        EngineModel engineModel = this.createEngineModel(orgId, startdate, enddate, params);
        SeasonalDraftEngineHandler handler = new SeasonalDraftEngineHandler();
        handler.run(engineModel);

        feedbackProgress(100, null, null);

        // skssqq and skssqz hold the period start and end strings exactly as they were received.
        Map<String, Object> result = new HashMap(16);
        result.put("success", "true");
        result.put("orgid", orgId);
        result.put("skssqq", startdate);
        result.put("skssqz", enddate);
        result.put("focusPage",focusPage);
        feedbackCustomdata(result);
    }
}
