// Stand-in for the sibling tax module's declaration service: only what this project calls.
package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class DeclareServiceHelper {

    /** A new number for the return (the object holds its org and period), from the code rule of the entity. */
    public static String generateSBBNo(String entityNumber, DynamicObject declareMain, String orgId) {
        return CodeRuleServiceHelper.getNumber(entityNumber, declareMain, orgId);
    }
}
