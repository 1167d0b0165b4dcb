// Stand-in for the host platform's code-rule service interface: the number of a new bill.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);

    /** The number a new bill of the entity gets (read from the same counter as getNumber). */
    String readNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
