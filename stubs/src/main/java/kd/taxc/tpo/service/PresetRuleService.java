// Stand-in for the tax rule app's preset-rule service (reached through ServiceInvokeUtils): copies chosen preset rules to an org.
package kd.taxc.tpo.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PresetRuleService {

    /**
     * Copies each chosen preset rule ("tpo_rule": its fields, and "formid", the rule form it is a rule of) into its
     * rule form for the org, as a rule of the given type, enabled, through the form's save operation. A preset whose
     * number the org already has in that form is skipped. Answers {success, data: the message}.
     */
    public Map<String, Object> downloadRule(List<Long> ruleIds, Long orgId, String ruleType) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        int copied = 0;
        int skipped = 0;
        List<String> failed = new ArrayList<>();
        for (Long ruleId : ruleIds) {
            DynamicObject preset = BusinessDataServiceHelper.loadSingle(ruleId, "tpo_rule");
            if (preset == null) {
                continue;
            }
            String formId = preset.getString("formid");
            QFilter[] same = {new QFilter("number", "=", preset.getString("number")), new QFilter("org", "=", orgId)};
            if (QueryServiceHelper.exists(formId, same)) {
                skipped++;
                continue;
            }
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(formId);
            for (Map.Entry<String, Object> field : preset.getValues().entrySet()) {
                if (!"id".equals(field.getKey()) && !"formid".equals(field.getKey())
                        && !(field.getValue() instanceof DynamicObjectCollection)) {
                    rule.set(field.getKey(), field.getValue());
                }
            }
            rule.set("org", org == null ? orgId : org);
            rule.set("ruletype", ruleType);
            rule.set("enable", "1");
            if (OperationServiceHelper.executeOperate("save", formId, new DynamicObject[]{rule}).isSuccess()) {
                copied++;
            } else {
                failed.add(preset.getString("number"));
            }
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("success", failed.isEmpty());
        answer.put("data", String.format("已下载 %d 条预置规则，已存在而跳过 %d 条%s。", copied, skipped,
                failed.isEmpty() ? "" : "，保存失败：" + String.join("、", failed)));
        return answer;
    }
}
