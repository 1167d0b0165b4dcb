// Stand-in for the sibling tax module's operation log: each logged operation is a row in the store.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorDialogUtils {

    /** Store entity of the operation log. */
    public static final String OPERATE_LOG = "bos_operatelog";

    /** Logs an operation of the current user on the entity, for the org. */
    public static void operateDialog(String taxType, String entityNumber, String opName, String opDescription, Long orgId) {
        RequestContext context = RequestContext.get();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(OPERATE_LOG);
        log.set("taxtype", taxType);
        log.set("bizobj", entityNumber);
        log.set("opname", opName);
        log.set("opdescription", opDescription);
        log.set("org", orgId == null ? context.getOrgId() : orgId);
        log.set("user", context.getCurrUserId());
        log.set("opdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Logs an operation of the current user on the entity, for the current org. */
    public static void operateDialog(String taxType, String entityNumber, String opName, String opDescription) {
        operateDialog(taxType, entityNumber, opName, opDescription, null);
    }
}
