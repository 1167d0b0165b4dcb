// Stand-in for the host platform's service factory: the services the app asks it for.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {

    /** The code-rule service numbers through the code-rule helper; other services are not stood in. */
    public static <T> T getService(Class<T> serviceType) {
        if (serviceType == ICodeRuleService.class) {
            return serviceType.cast(new ICodeRuleService() {
                @Override
                public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
                    return CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, orgId);
                }

                @Override
                public String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
                    return CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, orgId);
                }
            });
        }
        throw new IllegalArgumentException("no stand-in for service " + serviceType.getName());
    }
}
