// Stand-in for the sibling tax module's app-parameter reader: reads back the parameters the system-parameter service keeps.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamUtil {

    /** The value of the app's parameter for the org, or null when it was never set. */
    public static Object getAppParameter(String appNumber, String key, Long orgId) {
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        if (app == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(SystemParamServiceHelper.APP_PARAM, "value", new QFilter[]{
                new QFilter("appid", "=", app.getId()), new QFilter("org", "=", orgId), new QFilter("name", "=", key)});
        return row == null ? null : row.get("value");
    }

    /** Whether the org's zero-declaration switch of the app is on; unset means off. */
    public static boolean getZeroDeclareParameter(String appNumber, String key, Long orgId) {
        return DynamicObject.toBool(getAppParameter(appNumber, key, orgId));
    }
}
