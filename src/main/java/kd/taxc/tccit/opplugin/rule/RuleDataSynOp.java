/*
 * Keeps the shared collection table tccit_all_rule_config in step with the individual rule forms.
 * On enable or disable, collection rows with the same ids as the operated rules get the new enable
 * value. On save, each rule is copied into a new collection record, given its group and its item
 * and item type per form, then updated or inserted depending on whether its key already exists.
 * Before any of these operations, a validator checks the user's permission for the form's rule
 * group, using noPerm for the check. On save, isNewRule lets brand-new rules skip the modify
 * check.
 */
package kd.taxc.tccit.opplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;

/**
 * @Description 税收指标规则配置 数据同步(需要把所有类型规则分录同步到同一张集合表)
 */
public class RuleDataSynOp extends AbstractOperationServicePlugIn {
    /**
     * Form id of the collection table that every rule form is synchronised into.
     */
    public static final String TCCIT_ALL_RULE_CONFIG = "tccit_all_rule_config";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 获取操作键值
        String operationKey = e.getOperationKey();
        // Collection rows share their ids with the rule records, so the rules' ids alone locate
        // them.
        if ("disable".equals(operationKey) || "enable".equals(operationKey)) {
            // 获取当前记录
            DynamicObject[] dataEntities = e.getDataEntities();
            // 获取所有子表中的行id
            List<Long> ruleIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
            //集合表中对应的记录
            DynamicObject[] sbxRuleArray = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType(TCCIT_ALL_RULE_CONFIG));
            // Ten is only an initial capacity; the list grows to one entry per loaded collection
            // row.
            List<DynamicObject> updateList = new ArrayList<>(10);
            for (DynamicObject rule : sbxRuleArray) {
                // Every loaded row takes the enable value of the first data entity in the batch,
                // not of its own matching rule.
                rule.set("enable", e.getDataEntities()[0].getString("enable"));
                updateList.add(rule);
            }
            // All updated rows are written in one save call.
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
        if ("save".equals(operationKey)) {
            // Every data entity of the batch is synced to the collection table.
            for (DynamicObject dataEntity : e.getDataEntities()) {
                // The rule's primary key is also the key checked in the collection table below,
                // which decides between update and insert.
                Object pkValue = dataEntity.getPkValue();
                //根据表单id判断是什么规类型,找出其规则分类
                String formId = dataEntity.getDataEntityType().getName();
                Long groupId=null;
                // Yearly rules are split into several groups by their type field, so the group
                // needs both form id and type; every other form maps to one group by form id
                // alone.
                if ("tccit_year_rule".equals(formId)) {
                    groupId = RuleTypeNodeEnum.getGroupId(formId, dataEntity.getString("type"));
                }else {
                    groupId = RuleTypeNodeEnum.getGroupId(formId);
                }
                DynamicObject ruleConfig = BusinessDataServiceHelper.newDynamicObject(TCCIT_ALL_RULE_CONFIG);
                // Values are copied from the saved rule first, so the item and itemtype set below
                // replace whatever the copy brought.
                BeanCopyUtils.copyDynamicObjectWithoutEntity(dataEntity, ruleConfig);
                // Profit and other prepayment rules keep the copied item and only get the yearly
                // item tree as their item type.
                if(RuleTypeNodeEnum.PROFITS.getFormId().equals(formId)){
                    ruleConfig.set("itemtype","tpo_yearitems_tree");
                }
                if(RuleTypeNodeEnum.PREFERENTIAL.getFormId().equals(formId)){
                    // Preferential, depreciation and standing book rules store their item under a
                    // different field name, so its id is moved into item.
                    ruleConfig.set("item",dataEntity.getDynamicObject("itemchoicename").getLong("id"));
                    ruleConfig.set("itemtype","tpo_discount_tree");
                }
                if(RuleTypeNodeEnum.DEPRECIATION.getFormId().equals(formId)){
                    ruleConfig.set("item",dataEntity.getDynamicObject("depreciatetype").getLong("id"));
                    ruleConfig.set("itemtype","tpo_yearitems_tree");
                }
                if(RuleTypeNodeEnum.YJOTHER.getFormId().equals(formId)){
                    ruleConfig.set("itemtype","tpo_yearitems_tree");
                }
                if(RuleTypeNodeEnum.STANDINGBOOK.getFormId().equals(formId)){
                    ruleConfig.set("item",dataEntity.getDynamicObject("standingbooks").getLong("id"));
                    ruleConfig.set("itemtype","tpo_standingbook_tree");
                }
                ruleConfig.set("group", groupId);
                // Each record synced through this save path gets issystem set to "0".
                ruleConfig.set("issystem", "0");
                // An existing row is updated and the loop moves on; only a missing row falls
                // through to the insert.
                if (QueryServiceHelper.exists(TCCIT_ALL_RULE_CONFIG, pkValue)) {
                    SaveServiceHelper.update(new DynamicObject[]{ruleConfig});
                    continue;
                }
                SaveServiceHelper.save(new DynamicObject[]{ruleConfig});
            }
        }

    }

    /**
     * The validator runs before the operation, so a fatal message here stops the disable, enable
     * or save from reaching endOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加校验器
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 获取操作键值
                String operationKey = this.getOperateKey();
                // 获取当前记录
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Only the first entity of the batch is checked, and any error is attached to it;
                // the permission answer does not depend on the record anyway.
                ExtendedDataEntity dataEntity = dataEntities[0];
                // 判断当前操作是否为禁用操作
                if ("disable".equals(operationKey)) {
                    // 判断当前表单是否为预缴申报项规则配置
                    if (Arrays.asList(new String[]{"tccit_depreciate_rule", "tccit_other_rule", "tccit_preferential_item", "tccit_profits_rule"}).contains(this.entityKey)) {
                        // The same permission item string is used for all three groups in the
                        // disable branch; the enable and save branches each use their own string.
                        if (noPerm("tccit_yj_rule_group","47160c2b000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“预缴申报项规则配置”的“禁用”权限，请联系管理员。", "RuleDataSynOp_4", "taxc-tccit"));
                        }
                    }else if("tccit_year_rule".equals(this.entityKey)){
                        if (noPerm("tccit_year_rule_group","47160c2b000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“年报申报项规则配置”的“禁用”权限，请联系管理员。", "RuleDataSynOp_5", "taxc-tccit"));
                        }
                    }else if ("tccit_standbook_rule_item".equals(this.entityKey)){
                        if (noPerm("tccit_book_rule_group","47160c2b000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“台账项目规则配置”的“禁用”权限，请联系管理员。", "RuleDataSynOp_6", "taxc-tccit"));
                        }
                    }
                }else if("enable".equals(operationKey)){
                    if (Arrays.asList(new String[]{"tccit_depreciate_rule", "tccit_other_rule", "tccit_preferential_item", "tccit_profits_rule"}).contains(this.entityKey)) {
                        if (noPerm("tccit_yj_rule_group","4730fc5d000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“预缴申报项规则配置”的“启用”权限，请联系管理员。", "RuleDataSynOp_7", "taxc-tccit"));
                        }
                    }else if("tccit_year_rule".equals(this.entityKey)){
                        if (noPerm("tccit_year_rule_group","4730fc5d000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“年报申报项规则配置”的“启用”权限，请联系管理员。", "RuleDataSynOp_8", "taxc-tccit"));
                        }
                    }else if ("tccit_standbook_rule_item".equals(this.entityKey)){
                        if (noPerm("tccit_book_rule_group","4730fc5d000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“台账项目规则配置”的“启用”权限，请联系管理员。", "RuleDataSynOp_9", "taxc-tccit"));
                        }
                    }
                }else if("save".equals(operationKey)){
                    // 获取当前记录
                    DynamicObject rule = dataEntity.getDataEntity();
                    //表单标识
                    String entityKey = this.getEntityKey();
                    // 判断当前表单是否为预缴申报项规则配置
                    if (Arrays.asList(new String[]{"tccit_depreciate_rule", "tccit_other_rule", "tccit_preferential_item", "tccit_profits_rule"}).contains(entityKey)) {
                        //判断是否为修改新建页面
                        if (isNewRule(entityKey,rule)) {
                            //新建页面直接返回不校验
                            return;
                        }
                        // Only reached for an existing rule, because new rules returned above
                        // without any permission check.
                        if (noPerm("tccit_yj_rule_group", "4715a0df000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“预缴申报项规则配置”的“修改”权限，请联系管理员。", "RuleDataSynOp_1", "taxc-tccit"));
                        }
                    }else if("tccit_year_rule".equals(entityKey)){
                        if (isNewRule(entityKey,rule)) {
                            return;
                        }
                        if (noPerm("tccit_year_rule_group", "4715a0df000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“年报申报项规则配置”的“修改”权限，请联系管理员。", "RuleDataSynOp_2", "taxc-tccit"));
                        }
                    }else if ("tccit_standbook_rule_item".equals(entityKey)){
                        if (isNewRule(entityKey,rule)) {
                            return;
                        }
                        if (noPerm("tccit_book_rule_group", "4715a0df000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“台账项目规则配置”的“修改”权限，请联系管理员。", "RuleDataSynOp_3", "taxc-tccit"));
                        }
                    }
                }
            }
        });
    }

    //判断权限 true为无权限
    private boolean noPerm(String entity,String permItem){

        // The lookup is scoped to the tccit application, the given group entity and the permission
        // item.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tccit", entity, permItem);
        // Permission on all organisations settles the question at once and returns false.
        if(!hasPermOrgResult.hasAllOrgPerm()) {
            // With no permitted organisations at all the user lacks the permission. Example:
            // permitted orgs {100, 200} and current org 300 also gives true, while current org 200
            // gives false.
            if(CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())){
                return true;
            }else {
                if (!CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) && !hasPermOrgResult.getHasPermOrgs().contains(RequestContext.get().getOrgId())) {
                    return true;
                }
            }
        }
        return false;
    }
    //判断修改页面还是新建页面 新建为true
    private boolean isNewRule(String entityKey,DynamicObject rule){
        // A rule counts as new when no record of this form has its id, so an existing rule whose
        // number was changed still needs the modify permission.
        return !QueryServiceHelper.exists(entityKey,new QFilter[] {new QFilter("id", "=", rule.getPkValue())});
    }
}
