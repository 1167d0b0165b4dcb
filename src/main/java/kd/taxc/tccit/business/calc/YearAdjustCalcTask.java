/*
 * Recalculates the annual adjustment data starting from one named graph node, inside a single
 * database transaction. It puts the year policy for the org and period into params. It then runs
 * every node that BuilderYearEngineGraphService returns in topological order for nodeName, each as
 * an Observer reading the same params map. Any failure marks the transaction for rollback and
 * propagates. On success, the feedback result holds "success" plus every param, the policy
 * included.
 */
package kd.taxc.tccit.business.calc;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.graph.BuilderYearEngineGraphService;
import kd.taxc.tccit.business.policy.YearPolicyService;

public class YearAdjustCalcTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(YearAdjustCalcTask.class);
    private static final BuilderYearEngineGraphService builderYearEngineGraphService = BuilderYearEngineGraphService.getInstance();

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {

        Object orgid = params.get("orgid");
        Object skssqq = DateUtils.stringToDate((String) params.get("skssqq"));
        Object skssqz = DateUtils.stringToDate((String) params.get("skssqz"));
        String nodeName = (String) params.get("nodeName");
        // Installs the caller's request context on this thread before the policy lookup and the
        // engine calls run.
        RequestContext.copyAndSet(rc);
        // Mutates the caller's params map: nodes read the policy from it, and it also reaches the
        // result through putAll below.
        params.put("policy", YearPolicyService.getPolicy(Long.parseLong(orgid.toString()), (Date) skssqq, (Date) skssqz));
        try (TXHandle h = TX.required()) {
            try {
                Map<String, IEngine> pluginMapper = builderYearEngineGraphService.getYearEnginePluginMapper();
                final List<String> nodes = builderYearEngineGraphService.getTopologicallys(nodeName);
                for (String node : nodes) {
                    // Each node name must map to a plugin that implements Observer; a missing
                    // entry or other type throws here and rolls back every node already computed.
                    Observer observer = (Observer) pluginMapper.get(node);
                    observer.calcSummery(params);
                }
            } catch (Throwable e) {
                // Marks rollback before rethrowing, so closing the handle in try-with-resources
                // rolls back instead of committing partial results.
                h.markRollback();
                throw e;
            }
        }
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", "true");
        result.putAll(params);
        feedbackCustomdata(result);
    }
}
