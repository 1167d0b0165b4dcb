// Stand-in for the sibling tax module's quarterly income tax accrual service: the branches' provision bills of an audited draft.
package kd.taxc.bdtaxr.business.provision.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

/**
 * The branch rows of a provision draft's tax split ("tccit_seasonal_split_sjjt", by "draftnumber") each give a
 * provision bill of the branch ("branchorgid") at its default accounting org, for its share ("branchybtse").
 */
public class QysdsjbCreateProvisionServiceImpl {

    public void createBranchProvision(AccrualListEnum accrual, List<DynamicObject> drafts) {
        DynamicObject item = QueryServiceHelper.queryOne("itp_proviston_item", "id",
                new QFilter[]{new QFilter("number", "=", accrual.getProvisionItem())});
        List<Map<String, Object>> requests = new ArrayList<>();
        for (DynamicObject draft : drafts) {
            for (DynamicObject split : QueryServiceHelper.query("tccit_seasonal_split_sjjt", "branchorgid,branchybtse",
                    new QFilter[]{new QFilter("draftnumber", "=", draft.getString("billno"))})) {
                Map<String, Object> request = new HashMap<>();
                request.put("taxorg", split.getLong("branchorgid"));
                request.put("accountorg", OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(split.getLong("branchorgid")).getData());
                request.put("total", split.getBigDecimal("branchybtse"));
                request.put("taxtype", accrual.getTaxType());
                request.put("taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
                request.put("coins", 1);
                request.put("provistonitem", item == null ? null : item.get("id"));
                request.put("startdate", draft.getDate("skssqq"));
                request.put("enddate", draft.getDate("skssqz"));
                request.put("entrydate", draft.getDate("skssqz"));
                request.put("entitytype", draft.getDataEntityType().getName());
                request.put("entitynumber", draft.getString("billno"));
                request.put("creator", RequestContext.get().getUserId());
                request.put("modifier", RequestContext.get().getUserId());
                requests.add(request);
            }
        }
        if (requests.isEmpty()) {
            return;
        }
        String answer = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService",
                "createTaxprovision", SerializationUtils.toJsonString(requests));
        BaseResult result = SerializationUtils.fromJsonString(answer, BaseResult.class);
        if (!BaseResult.OK.equals(result.getCode())) {
            throw new KDBizException(result.getMessage());
        }
    }
}
