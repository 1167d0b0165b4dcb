// Stand-in for the host platform's system-parameter service: app parameters per app and org, kept in the store.
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SystemParamServiceHelper {

    /** Store entity of the app parameters: one row per app, org and parameter name. */
    public static final String APP_PARAM = "bos_app_param";

    /** Sets each named parameter of the app and org, replacing the value it had. */
    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(APP_PARAM, "id,value", new QFilter[]{
                    new QFilter("appid", "=", appParam.getAppId()), new QFilter("org", "=", appParam.getOrgId()),
                    new QFilter("name", "=", e.getKey())});
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(APP_PARAM);
                row.set("appid", appParam.getAppId());
                row.set("org", appParam.getOrgId());
                row.set("name", e.getKey());
            }
            row.set("cloudid", appParam.getCloudId());
            row.set("viewtype", appParam.getViewType());
            row.set("value", e.getValue());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
