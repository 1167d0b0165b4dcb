/*
 * Copies the enable flag from collection-table records back onto each rule's own form record
 * whenever they are enabled or disabled. The prepare hook adds group and related fields to the
 * loaded data. After the transaction, the handler uses each record's group id to find the form
 * through RuleTypeNodeEnum, loads the rule with the same id there and saves it with the copied
 * flag.
 */
package kd.taxc.tccit.opplugin.rule;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;

/**
 * @Description 集合表表单操作插件
 */
public class RuleCollectTreeOp extends AbstractOperationServicePlugIn {
    //禁用
    public static final String DISABLE = "disable";
    //启用
    public static final String ENABLE = "enable";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("ruletype");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("item");
        e.getFieldKeys().add("rulepurpose");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 获取操作键值
        String operationKey = e.getOperationKey();
        if (DISABLE.equals(operationKey) || ENABLE.equals(operationKey)) {
            // 获取当前记录
            DynamicObject[] dataEntities = e.getDataEntities();
            Arrays.stream(dataEntities).forEach(object->{
                // The group id is the only input for choosing the form, so each record must carry
                // a group.
                String formId = RuleTypeNodeEnum.getStrategyByGroupId(object.getDynamicObject("group").getString("id")).getFormId();
                // Each rule is loaded and saved on its own, keyed by the collection record's id.
                DynamicObject rule = BusinessDataServiceHelper.loadSingle(Long.valueOf(object.getLong("id")), formId);
                rule.set("enable",  object.get("enable"));
                // 保存
                SaveServiceHelper.save(new DynamicObject[]{rule});
            });

        }
    }
}
