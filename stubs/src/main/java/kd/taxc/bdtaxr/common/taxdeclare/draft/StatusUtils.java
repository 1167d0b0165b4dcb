// Stand-in for the sibling tax module's draft status helper: finds a draft bill and reads or moves its step.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * A draft is a bill of its template's draft entity for the purpose (TemplateEnum), of the org ("org"), the exact period
 * ("skssqq", "skssqz") and the template ("templatetype"); its "status" is the last page of the wizard it reached.
 */
public class StatusUtils {

    private static final String FIELDS = "id,billno,org,skssqq,skssqz,templatetype,draftpurpose,billstatus,status,"
            + "declarestatus,generatebusinessdoc,accountorg";

    /** The draft's row (id, billno, billstatus, status, declarestatus, generatebusinessdoc...), or null. */
    public static DynamicObject queryOne(String templateType, String orgId, String skssqq, String skssqz, String draftpurpose) {
        TemplateEnum template = TemplateEnum.getEnumByDraftType(templateType);
        if (template == null || StringUtil.isBlank(orgId) || StringUtil.isBlank(skssqq) || StringUtil.isBlank(skssqz)) {
            return null;
        }
        return QueryServiceHelper.queryOne(template.getDraftEntity(draftpurpose), FIELDS, new QFilter[]{
                new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)),
                new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)),
                new QFilter("templatetype", "=", templateType)});
    }

    /** The last page the draft reached; "1" when there is no draft yet. */
    public static String getStatus(String templateType, String orgId, String skssqq, String skssqz, String draftpurpose) {
        DynamicObject draft = queryOne(templateType, orgId, skssqq, skssqz, draftpurpose);
        return draft == null || StringUtil.isBlank(draft.getString("status")) ? "1" : draft.getString("status");
    }

    /** Moves the draft (when there is one) to the page. */
    public static void updateStatus(String templateType, String orgId, String skssqq, String skssqz, String status, String draftpurpose) {
        DynamicObject row = queryOne(templateType, orgId, skssqq, skssqz, draftpurpose);
        if (row == null) {
            return;
        }
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(row.get("id"),
                TemplateEnum.getEnumByDraftType(templateType).getDraftEntity(draftpurpose));
        draft.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{draft});
    }
}
