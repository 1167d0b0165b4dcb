// Stand-in for the sibling provision module's create and delete provision bill operation (newjtd, deletejtd) of a draft.
package kd.taxc.bdtaxr.opplugin.provision;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

/**
 * newjtd makes the provision bill of each stored draft that has none (of its org at the org's default accounting
 * org, for its period) and sets the draft's "generatebusinessdoc"; deletejtd deletes the draft's provision bills
 * and clears it.
 */
public class CreateProvisionOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        boolean create = "newjtd".equals(e.getOperationKey());
        for (DynamicObject row : e.getDataEntities()) {
            DynamicObject draft = BusinessDataServiceHelper.loadSingle(row.getPkValue(), row.getDataEntityType().getName());
            if (draft.getBoolean("generatebusinessdoc") == create) {
                continue;
            }
            if (create) {
                Map<String, Object> request = new HashMap<>();
                request.put("taxorg", draft.getLong("org.id"));
                request.put("accountorg", OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(draft.getLong("org.id")).getData());
                request.put("taxtype", BaseTaxCategory.QYSDS);
                request.put("startdate", draft.getDate("skssqq"));
                request.put("enddate", draft.getDate("skssqz"));
                request.put("entrydate", draft.getDate("skssqz"));
                request.put("entitytype", draft.getDataEntityType().getName());
                request.put("entitynumber", draft.getString("billno"));
                String answer = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService",
                        "createTaxprovision", SerializationUtils.toJsonString(Collections.singletonList(request)));
                BaseResult result = SerializationUtils.fromJsonString(answer, BaseResult.class);
                if (!BaseResult.OK.equals(result.getCode())) {
                    throw new KDBizException(result.getMessage());
                }
            } else {
                DeleteServiceHelper.delete("itp_proviston_taxes", new QFilter[]{new QFilter("entitynumber", "=", draft.getString("billno"))});
            }
            draft.set("generatebusinessdoc", create);
            SaveServiceHelper.save(new DynamicObject[]{draft});
        }
    }
}
