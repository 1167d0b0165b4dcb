/*
 * Drives a page for editing share plans: a list of plans (planentity), each with its shared rules
 * (ruleentity) and shared organizations (orgentity), built on the common share-plan form plugin.
 * Saved plans are loaded for the user's permitted organizations and the current code rule type.
 * Each one is copied into a list row with a serialized snapshot, and getPlanObject rebuilds it
 * into a plan object when the page needs to detect changes. A page-cache flag under CREATEPLAN_KEY
 * decides whether a createorg change asks the user to confirm; it is set to "false" around
 * programmatic updates so those don't prompt. Confirm dialogs carry callback ids that
 * confirmCallBack routes, and F7 filters keep createorg, organization and rule choices within the
 * user's tax organizations and the plan's creating organization.
 */
package kd.taxc.tccit.formplugin.rule.shareplan;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;
import kd.taxc.tccit.common.enums.ShareRuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Implements Consumer of BeforeF7ViewDetailEvent so that accept can be registered as the
 * view-detail handler of the rule field. It is also passed as the F7 select listener of createorg,
 * so beforeF7Select runs for that field.
 */
public class TccitSharePlanFormPlugin extends AbstractSharePlanFormPlugin implements Consumer<BeforeF7ViewDetailEvent> {

    /**
     * Page-cache key whose value is "true" or "false". When "true", a changed createorg opens the
     * clear-entries confirmation in propertyChanged. Code that sets createorg itself (planAdd, the
     * No branch of the createorg callback) stores "false" first so its own change does not prompt
     * again.
     */
    public static final String CREATEPLAN_KEY = "createplan";
    /**
     * Joins several messages into one text in checkChangeData.
     */
    private String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }


    /**
     * Rule detail clicks are redirected to accept, which opens the rule's own bill. createorg
     * selection goes through beforeF7Select, which limits the choices to tax organizations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit rule = this.getView().getControl("rule");
        BasedataEdit createorg = this.getView().getControl("createorg");
        rule.addBeforeF7ViewDetailListener(this::accept);
        createorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Each pair maps a plan entity field (key) to its planentity list column (value).
     * confirmCallBack walks this map to copy a reloaded plan's fields back into its list row, so a
     * field missing here is not restored on a discard.
     */
    @Override
    protected void initData() {
        super.initData();

        planFieldMap.put("createorg", "carcreateorg");
        planFieldMap.put("coderuletype", "entrycoderuletype");
        planFieldMap.put("autoshar", "entryautoshar");
    }

    /**
     * The flag is "false" while the base class adds the plan, so values set during the add never
     * open the createorg confirmation. It is "true" afterwards, so later user edits of createorg
     * do.
     */
    @Override
    protected void planAdd(AfterDoOperationEventArgs args) {
        getPageCache().put(CREATEPLAN_KEY, "false");
        super.planAdd(args);
        getPageCache().put(CREATEPLAN_KEY, "true");
    }

    /**
     * Sets coderuletype from the shareMeType custom parameter on both a fresh plan object and the
     * card before readNumber runs, so the number comes from the code rule for that type. The
     * number is written to the card and to the list column that planFieldMap maps from "number".
     * Then a default createorg is picked.
     */
    protected void createNewPlan(int selectRow) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String shareMeType = (String) customParams.get("shareMeType");
        DynamicObject dataInfo = BusinessDataServiceHelper.newDynamicObject(getSharePlanEntityName());
        String codeRuleType = ShareRuleTypeEnum.get(shareMeType).getCodeRuleType();
        dataInfo.set("coderuletype", codeRuleType);
        getModel().setValue("coderuletype", codeRuleType);
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        String number = codeRuleService.readNumber(getSharePlanEntityName(), dataInfo, null);
        getModel().setValue("number", number, selectRow);
        getModel().setValue(planFieldMap.get("number"), number, selectRow);

        Long createOrg = null;
        // A null result or an empty organization list leaves createOrg null, so createorg is
        // cleared rather than kept.
        TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
        if (null != result && result.getData().size() > 0) {
            // 已办理税务组织信息
            TaxResult<List<DynamicObject>> orgIdList = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(result.getData());
            if (orgIdList.isSuccess() && orgIdList.getData().size() > 0) {
                // Only the first tax-main record is used, in the order the service returns them.
                // For example, with records for organizations 10 and 20 returned in that order,
                // createorg becomes 10's taxorg.
                createOrg = orgIdList.getData().get(0).getLong("taxorg.id");
            }
        }
        getModel().setValue("createorg", createOrg);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取字段名称
        String key = e.getProperty().getName();
        if ("createorg".equals(key)) {
            // The prompt appears only while the flag is "true". The previous value is stored as an
            // id string, or as an empty string when there was none, so that the No branch of
            // confirmCallBack can put it back.
            String createplan = getPageCache().get(CREATEPLAN_KEY);
            if ("true".equals(createplan)) {
                Object oldValue = e.getChangeSet()[0].getOldValue();
                if (null == oldValue) {
                    getPageCache().put("olddata", "");
                } else {
                    getPageCache().put("olddata", ((DynamicObject) oldValue).getString("id"));
                }

                // The callback id is the field name "createorg", which is how confirmCallBack
                // recognises this dialog.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
                showConfirmCallBack(confirmCallBacks);
            }
        }

        if ("rule".equals(key)) {
            //根据规则分组设置规则类型
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                String groupId = newValue.getDynamicObject("group").getString("id");
                RuleTypeNodeEnum ruleTypeNodeEnum = RuleTypeNodeEnum.getStrategyByGroupId(groupId);
                getModel().setValue("type", ruleTypeNodeEnum.getType(), rowIndex);
            }
        }


    }

    protected void showConfirmCallBack(ConfirmCallBackListener confirmCallBacks) {
        // Counts only rows whose rule or org is actually filled. If both counts are 0 there is
        // nothing to clear, so no dialog opens, confirmCallBack is never called, and the new
        // createorg simply stays.
        DynamicObjectCollection ruleEntity = getModel().getEntryEntity("ruleentity");
        long filledRuleCount = ruleEntity.stream().filter(r -> null != r.getDynamicObject("rule")).count();
        DynamicObjectCollection orgEntity = getModel().getEntryEntity("orgentity");
        long filledOrgCount = orgEntity.stream().filter(r -> null != r.getDynamicObject("org")).count();
        if (filledRuleCount == 0 && filledOrgCount == 0) return;
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        // No is labelled "return to editing" and Yes "confirm". The message warns that changing
        // the creating organization clears the shared rules and shared organizations.
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "TccitSharePlanFormPlugin_1", "taxc-tccit", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TccitSharePlanFormPlugin_2", "taxc-tccit", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        String msg = ResManager.loadKDString("修改创建组织将清空共享规则及共享组织，\r\n您确定要修改吗？", "TccitSharePlanFormPlugin_3", "taxc-tccit", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Dispatches on the dialog's callback id. A createorg result is handled first and then,
        // unless the Yes branch returns early, reaches super.confirmCallBack. A cardSwitch result
        // is handled entirely here. Any other id, such as bar_close or orgDeleteConform, goes
        // straight to the base class.
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if (StringUtil.equalsIgnoreCase(fieldKey, "createorg")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // On Yes both child entries are emptied. The add operations are then invoked so
                // each entry restarts from the add operation rather than being left with no rows.
                getModel().deleteEntryData("ruleentity");
                getModel().deleteEntryData("orgentity");

                this.getView().invokeOperation("ruleadd");
                this.getView().invokeOperation("orgadd");
                DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
                // When createorg is empty the method returns here and the base callback is
                // skipped; otherwise control falls through to super.confirmCallBack.
                if (null == createorg) {
                    return;
                }
            } else {
                // On No the old id from "olddata" is written back with the flag at "false", so
                // restoring the value does not open the same confirmation again. The flag is then
                // set back to "true".
                getPageCache().put(CREATEPLAN_KEY, "false");
                getModel().setValue("createorg", getPageCache().get("olddata"));
                getPageCache().put(CREATEPLAN_KEY, "true");
            }
        }

        // Yes on a card switch turns the flag off and does not turn it back on in this method.
        // Rebuilding the rows below may set createorg, and with the flag off that does not prompt.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch"))
            getPageCache().put(CREATEPLAN_KEY, "false");
        if (StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // The rows to switch from and to are read as index strings from the page cache
                // under "oldRow" and "newRow".
                String oldRow = getPageCache().get("oldRow");
                DynamicObjectCollection collection = getModel().getEntryEntity("planentity");
                DynamicObject oldObject = collection.get(Integer.parseInt(oldRow));
                // loadPlanData returns null for an unsaved row (id 0), which selects the delete
                // branch below. A saved row is reset from the database instead, which discards the
                // unsaved edits.
                DynamicObject planRow = loadPlanData(oldObject.getLong("id"));
                if (null != planRow) {
                    // Only rules that still exist and are enabled ("1") are restored.
                    // Organizations are restored as stored.
                    List<String> ruleList = planRow.getDynamicObjectCollection("ruleentity").stream().filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"))).map(o -> o.getString("rule.id")).collect(Collectors.toList());
                    List<String> orgList = planRow.getDynamicObjectCollection("orgentity").stream().map(o -> o.getString("org.id")).collect(Collectors.toList());

                    // The snapshot in olddata and the mapped list columns are refreshed from the
                    // database copy, so later comparisons start from the saved state.
                    oldObject.set("olddata", DynamicObjectSerializeUtil.serialize(new Object[]{planRow}, EntityMetadataCache.getDataEntityType(getSharePlanEntityName())));
                    for (Map.Entry<String, String> entry : planFieldMap.entrySet()) {
                        oldObject.set(entry.getValue(), planRow.get(entry.getKey()));
                    }
                    //更新planentity和ruleentity
                    getModel().setEntryCurrentRowIndex("planentity", Integer.parseInt(oldRow));
                    getModel().deleteEntryData("ruleentity");
                    ruleList.stream().forEach(o -> {
                        int subRowIndex = getModel().createNewEntryRow("ruleentity");
                        getModel().setValue("rule", Long.valueOf(o), subRowIndex);
                    });
                    //更新planentity和orgentity
                    getModel().deleteEntryData("orgentity");
                    orgList.stream().forEach(o -> {
                        int subRowIndex = getModel().createNewEntryRow("orgentity");
                        getModel().setValue("org", Long.valueOf(o), subRowIndex);
                    });
                    //刷新方案分录
                    this.getView().updateView("planentity");

                } else {
                    // An unsaved plan has nothing to restore, so its list row is dropped.
                    getModel().deleteEntryRow("planentity", Integer.parseInt(oldRow));
                }
                //选中新切换的行, one up when the deleted unsaved row stood before it
                int newRow = Integer.parseInt(getPageCache().get("newRow"));
                // Deleting a row before the target shifts the target up by one. For example, with
                // oldRow 1 (unsaved) and newRow 3, row 1 is removed and row 2 is selected. With
                // newRow 0 and oldRow 1, row 0 stays selected.
                selectListRow(null == planRow && newRow > Integer.parseInt(oldRow) ? newRow - 1 : newRow);
            } else {
                // No keeps the user on the row they were editing.
                selectListRow(Integer.parseInt(getPageCache().get("oldRow")));
            }
            // Returns so the base class never sees a cardSwitch result.
            return;
        }
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Save checks run in this order and the first failure cancels the save with a
        // notification: list not empty and names unique (beforeSavePlan), createorg a valid
        // tax-main organization, at least one filled organization row, and at least one filled
        // rule row.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, "save")) {

            if (!beforeSavePlan()) {
                args.setCancel(true);
                return;
            }
            DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
            // The organization check runs only when createorg is set; an empty createorg passes
            // this step.
            if (createorg != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(createorg.getLong("id")).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TccitSharePlanFormPlugin_26", "taxc-tccit", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The selected list row's name is used in the error messages, so the message names the
            // plan being saved.
            String planName = getModel().getEntryEntity("planentity").get(getSelectRows()).getString("carname");
            DynamicObjectCollection orgentiy = getModel().getEntryEntity("orgentity");
            List<DynamicObject> org = orgentiy.stream().filter(o -> null != o.getDynamicObject("org")).collect(Collectors.toList());
            if (org.isEmpty()) {
                String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。", "TccitSharePlanFormPlugin_4", "taxc-tccit", new Object[0]), planName);
                this.getView().showErrorNotification(errMsg);
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection ruleentity = getModel().getEntryEntity("ruleentity");
            List<DynamicObject> rule = ruleentity.stream().filter(o -> null != o.getDynamicObject("rule")).collect(Collectors.toList());
            if (rule.isEmpty()) {
                String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。", "TccitSharePlanFormPlugin_5", "taxc-tccit", new Object[0]), planName);
                this.getView().showErrorNotification(errMsg);
                args.setCancel(true);
                return;
            }

        }

        // Removing an organization row is always cancelled here and replaced by an OK/Cancel
        // dialog. Its callback id orgDeleteConform is not matched in this class's confirmCallBack,
        // so the answer reaches the base class.
        if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = ((DeleteEntry) args.getSource());
            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid entrye = this.getControl("orgentity");
                entrye.getSelectRows();
                // The dialog names the first selected organization row. At least one row must be
                // selected; with none, reading index 0 of the selection throws.
                String orgName = getModel().getEntryRowEntity("orgentity", entrye.getSelectRows()[0]).getString("org.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TccitSharePlanFormPlugin_6", "taxc-tccit", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "TccitSharePlanFormPlugin_7", "taxc-tccit", new Object[0]));
                String msg = String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”方案的共享范围中剔除？", "TccitSharePlanFormPlugin_8", "taxc-tccit", new Object[0]), orgName, getModel().getValue("name"));
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
        // The base class always runs, including for operations cancelled above.
        super.beforeDoOperation(args);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // User name, number, createorg and plan name are read before the branches and before the
        // base class runs, so the log text shows the values at that moment.
        String operateKey = args.getOperateKey();
        String userName = RequestContext.get().getUserName();
        Object number = getModel().getValue("number");
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        // After a plan delete the flag is set to "false". An operation log entry is written only
        // when createorg is still set.
        if (StringUtil.equalsIgnoreCase(operateKey, "plandel")) {
            getPageCache().put(CREATEPLAN_KEY, "false");
            if (getModel().getValue("createorg") != null) {
                String msg = String.format(ResManager.loadKDString("用户 %1$s 删除了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案", "TccitSharePlanFormPlugin_9", "taxc-tccit", new Object[0]), userName, number, createorg.getString("name"), name.getLocaleValue());
                OperatorDialogUtils.operateDialog("qysds", this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("删除方案", "TccitSharePlanFormPlugin_24", "taxc-tccit", new Object[0]), msg);
            }
        }
        // The flag is cleared only when the save succeeded. The log entry depends only on
        // createorg being set, not on the save result.
        if (StringUtil.equalsIgnoreCase(operateKey, "save")) {
            OperationResult result = args.getOperationResult();
            if (result.isSuccess()) {
                getPageCache().put(CREATEPLAN_KEY, "false");
            }

            if (getModel().getValue("createorg") != null) {
                String msg = String.format(ResManager.loadKDString("用户 %1$s 编辑保存了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案", "TccitSharePlanFormPlugin_10", "taxc-tccit", new Object[0]), userName, number, createorg.getString("name"), name.getLocaleValue());
                OperatorDialogUtils.operateDialog("qysds", this.getView().getFormShowParameter().getFormId(), ResManager.loadKDString("保存", "TccitSharePlanFormPlugin_25", "taxc-tccit", new Object[0]), msg);
            }
        }


        super.afterDoOperation(args);
    }

    /**
     * Intercepts only the close button. A non-empty summary from checkChangeData cancels the close
     * and shows it as the detail text of a Yes/No dialog, where Yes is "exit directly" and No is
     * "return to editing". The bar_close answer is passed on to the base class by confirmCallBack.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 关闭事件
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_close")) {
            // 有修改
            String resultMsg = checkChangeData();
            if (StringUtil.isNotBlank(resultMsg)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "TccitSharePlanFormPlugin_11", "taxc-tccit", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "TccitSharePlanFormPlugin_12", "taxc-tccit", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "TccitSharePlanFormPlugin_13", "taxc-tccit", new Object[0]);
                this.getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * Compares the selected list row, rebuilt by getPlanObject, with its saved copy among all
     * plans loaded for the user. It returns an empty string when the list is empty or nothing
     * differs, a fixed "not saved" message when the card's id is null or 0, and otherwise a
     * heading naming the plan followed by the changed areas.
     */
    private String checkChangeData() {
        DynamicObjectCollection planCollection = getModel().getEntryEntity("planentity");
        if (planCollection.isEmpty()) {
            return "";
        }
        DynamicObject newPlan = getPlanObject(planCollection.get(getSelectRows()));

        StringBuilder msg = new StringBuilder();
        // 保存过的更新DB获取最新值
        Long planId = (Long) getModel().getValue("id");
        if (planId == null || planId == 0) {
            String name = ResManager.loadKDString("新增共享方案均未保存。", "TccitSharePlanFormPlugin_14", "taxc-tccit", new Object[0]);
            msg.append(name);
            return msg.toString();
        }

        // 数据库里方案
        DynamicObject[] planObject = loadPlanDatas();
        // Plans are looked up by id string, which matches the id read from the rebuilt row below.
        Map<String, DynamicObject> oldPlanMap = Arrays.stream(planObject).collect(Collectors.toMap(a -> a.getString("id"), b -> b));
        StringBuilder words = new StringBuilder();
        String newName = newPlan.getLocaleString("name").toString();
        String id = newPlan.getString("id");
        // A row whose id is not among the plans loaded for the user's organizations and code rule
        // type is reported as new and unsaved.
        if (!oldPlanMap.containsKey(id)) {
            String name = String.format(ResManager.loadKDString("共享方案（%s）为新增方案还未保存。", "TccitSharePlanFormPlugin_15", "taxc-tccit", new Object[0]), newName);
            if (StringUtil.isBlank(msg)) {
                msg.append(name);
            } else {
                msg.append(SEPARATOR).append(name);
            }
        } else {
            DynamicObject oldPlan = oldPlanMap.get(id);
            // On both sides only existing, enabled rules are compared, so a rule disabled
            // elsewhere is not reported as a change.
            List<String> ruleEntityList = oldPlan.getDynamicObjectCollection("ruleentity").stream().filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"))).map(o -> o.getString("rule.id")).collect(Collectors.toList());
            List<String> orgEntityList = oldPlan.getDynamicObjectCollection("orgentity").stream().map(o -> o.getString("org_id")).collect(Collectors.toList());
            String oldName = oldPlan.getString("name");

            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection("ruleentity");
            ruleCol.stream().filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"))).forEach(ruleRow -> {
                ruleList.add(ruleRow.getString("rule.id"));
            });
            DynamicObjectCollection orgCol = newPlan.getDynamicObjectCollection("orgentity");
            orgCol.stream().filter(r -> null != r.getDynamicObject("org")).forEach(orgRow -> {
                orgList.add(orgRow.getDynamicObject("org").getString("id"));
            });

            //方案名称变更
            if (!newName.equals(oldName)) {
                String name = ResManager.loadKDString("方案名称", "TccitSharePlanFormPlugin_16", "taxc-tccit", new Object[0]);
                words.append(name).append(",");
            }

            // Auto-share is compared only when both objects have that property, so entities
            // without it skip this check.
            if (oldPlan.containsProperty("autoshar") && newPlan.containsProperty("autoshar")) {
                String newAutoshar = newPlan.getString("autoshar");
                String oldAutoshar = oldPlan.getString("autoshar");
                if (!newAutoshar.equals(oldAutoshar)) {
                    String name = ResManager.loadKDString("自动共享", "TccitSharePlanFormPlugin_17", "taxc-tccit", new Object[0]);
                    words.append(name).append(",");
                }
            }

            // isEqualCollection ignores order but counts repeats. For example, [1,2] and [2,1] are
            // equal, while [1,1] and [1] differ.
            if (!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)) {
                String name = ResManager.loadKDString("共享规则卡片", "TccitSharePlanFormPlugin_18", "taxc-tccit", new Object[0]);
                words.append(name).append(",");
            }
            if (!CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                String name = ResManager.loadKDString("被共享范围", "TccitSharePlanFormPlugin_19", "taxc-tccit", new Object[0]);
                words.append(name).append(",");
            }

            String name = String.format(ResManager.loadKDString("共享方案（%s）变更字段：", "TccitSharePlanFormPlugin_20", "taxc-tccit", new Object[0]), newName);
            if (StringUtil.isNotBlank(words)) {
                // Drops the trailing comma. For example, "name,rules," becomes "name,rules" after
                // the heading.
                words.deleteCharAt(words.lastIndexOf(","));
                if (StringUtil.isBlank(msg)) {
                    msg.append(name).append(words);
                } else {
                    msg.append(SEPARATOR).append(name).append(words);
                }
            }

        }
        return msg.toString();
    }

    /**
     * Returns true when the list row rebuilt by getPlanObject differs from the saved planRow in
     * number, name, auto-share, createorg, enabled rules or organizations. A null planRow always
     * gives false. Every list is compared ignoring order.
     */
    protected boolean isDataChange(DynamicObject newRowPlan, DynamicObject planRow) {
        if (ObjectUtils.isNotEmpty(planRow)) { // 方案行不为空才进入判断
            // 列表和卡片对应行
            DynamicObject newRowObject = getPlanObject(newRowPlan);
            List<String> ruleEntityList = planRow.getDynamicObjectCollection("ruleentity").stream().filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"))).map(o -> o.getString("rule.id")).collect(Collectors.toList());
            List<String> orgEntityList = planRow.getDynamicObjectCollection("orgentity").stream().map(o -> o.getString("org.id")).collect(Collectors.toList());
            List<Object> planEntity = getPlanNeedChackFileds(planRow);

            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection("ruleentity");
            ruleCol.stream().filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"))).forEach(ruleRow -> {
                ruleList.add(ruleRow.getString("rule.id"));
            });
            DynamicObjectCollection orgCol = newRowObject.getDynamicObjectCollection("orgentity");
            orgCol.stream().forEach(orgRow -> {
                orgList.add(orgRow.getString("org.id"));
            });

            List<Object> plan = getPlanNeedChackFileds(newRowObject);
            if (!CollectionUtils.isEqualCollection(plan, planEntity) || !CollectionUtils.isEqualCollection(ruleList, ruleEntityList) || !CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Gives the four scalar values that isDataChange compares, in a fixed order. The name must be
     * a locale value, and a null name throws here.
     */
    protected List<Object> getPlanNeedChackFileds(DynamicObject planRow) {
        OrmLocaleValue name = (OrmLocaleValue) planRow.get("name");
        return Arrays.asList(
                planRow.getString("number"),
                name.getLocaleValue(),
                planRow.getString("autoshar"),
                planRow.getString("createorg.id")
        );
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        // createorg offers only the taxorg ids of tax-main records for organizations on which the
        // user holds the "40" permission. When there are none, the "in" filter gets an empty list.
        if (StringUtil.equalsIgnoreCase(event.getProperty().getName(), "createorg")) {
            List<Long> createOrgList = new ArrayList<>(10);
            TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
            if (null != result && result.getData().size() > 0) {
                // 已办理税务组织信息
                TaxResult<List<DynamicObject>> orgIdList = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(result.getData());
                if (orgIdList.isSuccess() && orgIdList.getData().size() > 0) {
                    createOrgList = orgIdList.getData().stream().map(o -> o.getLong("taxorg.id")).collect(Collectors.toList());
                }
            }
            event.getCustomQFilters().add(new QFilter("id", "in", createOrgList));
        }
    }

    /**
     * Shared-organization choices require createorg. Without it the F7 is cancelled with a notice.
     */
    protected void setOrgFilter(BeforeF7SelectEvent event) {

        DynamicObject org = (DynamicObject) getModel().getValue("createorg");

        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "TccitSharePlanFormPlugin_21", "taxc-tccit", new Object[0]));
            event.setCancel(true);
            return;
        }

        List<Long> orgList = new ArrayList<>();
        orgList.add(Long.valueOf(org.getLong("id")));

        // Candidates are the subordinate organizations of createorg in the local default view.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList, true);

        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().clear();
        DynamicObjectCollection selectedOrgCollection = getModel().getEntryEntity("orgentity");
        // Organizations already in saved rows (rows with a primary key) are excluded, so the same
        // organization is not chosen twice.
        List<Long> selectedOrgIds = selectedOrgCollection.stream().filter(o -> o.getPkValue() != null && o.getDynamicObject("org") != null).map(v -> v.getLong("org.id")).collect(Collectors.toList());
        event.getCustomQFilters().add(new QFilter("id", "not in", selectedOrgIds));
        event.getCustomQFilters().add(new QFilter("id", "in", subOrgIds.toArray()));

        //只保留税务组织
        event.getCustomQFilters().add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
    }

    /**
     * Rule choices also require createorg. Allowed rules belong to createorg, have rule type
     * "public", are enabled and not yet chosen, and sit under the parent group for the page's
     * shareMeType.
     */
    protected void setRuleFilter(BeforeF7SelectEvent event) {
        DynamicObject org = (DynamicObject) getModel().getValue("createorg");
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "TccitSharePlanFormPlugin_21", "taxc-tccit", new Object[0]));
            event.setCancel(true);
            return;
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String shareMeType = (String) customParams.get("shareMeType");

        DynamicObjectCollection rules = getModel().getEntryEntity("ruleentity");
        List<Long> ruleIds = rules.stream().filter(o -> o.getPkValue() != null && o.getDynamicObject("rule") != null).map(v -> v.getLong("rule.id")).collect(Collectors.toList());
        QFilter ruleIdsFilter = new QFilter("id", "not in", ruleIds);
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "public");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        // The tree panel is restricted by a longnumber prefix. For example, a share parent code P
        // gives the pattern "P%", so only that branch and its children are shown.
        QFilter longNUmberfilter = new QFilter("longnumber", "like", ShareRuleTypeEnum.get(shareMeType).getShareParentCode() + "%");
        QFilter groupIdFilter = new QFilter("group.parent", "=", ShareRuleTypeEnum.get(shareMeType).getParentGroupId());
        event.getCustomQFilters().add(orgFilter);
        event.getCustomQFilters().add(ruletypeFilter);
        event.getCustomQFilters().add(ruleIdsFilter);
        event.getCustomQFilters().add(enableFilter);
        event.getCustomQFilters().add(groupIdFilter);
        ((ListShowParameter) event.getFormShowParameter()).getTreeFilterParameter().setQFilters(Lists.newArrayList(longNUmberfilter));

        ((ListShowParameter) event.getFormShowParameter()).setShowApproved(false);

    }


    /**
     * Appends one list row per saved plan. The id and card fields are copied, creator and create
     * time are kept, and modifier and modify time become the current user and now. A serialized
     * snapshot goes into olddata for later comparison.
     */
    protected void innerLoadData(DynamicObject planRow) {
        int rowIndex = getModel().createNewEntryRow("planentity");
        getModel().setValue("id", planRow.get("id"), rowIndex);
        setCardViewField(planRow, rowIndex);
        getModel().setValue("creator", planRow.get("creator"), rowIndex);
        getModel().setValue("createtime", planRow.get("createtime"), rowIndex);
        getModel().setValue("modifier", Long.valueOf(RequestContext.get().getCurrUserId()), rowIndex);
        getModel().setValue("modifytime", new Date(), rowIndex);
        //序列化保存原始数据
        getModel().setValue("olddata", DynamicObjectSerializeUtil.serialize(new Object[]{planRow}, EntityMetadataCache.getDataEntityType(getSharePlanEntityName())), rowIndex);
        // The new row is made current so the rule and organization rows created next belong to
        // this plan.
        getModel().setEntryCurrentRowIndex("planentity", rowIndex);

        DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection("ruleentity");
        ruleCol.stream().forEach(ruleRow -> {
            int subRowIndex = getModel().createNewEntryRow("ruleentity");
            getModel().setValue("rule", ruleRow.get("rule"), subRowIndex);
            getModel().setValue("type", ruleRow.getString("type"), subRowIndex);
            // The entry row ids are kept in ruleentryid and orgentryid. getPlanObject writes them
            // back as entry ids, so rebuilt entries line up with the stored rows.
            getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
        });
        DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection("orgentity");
        orgCol.stream().forEach(orgRow -> {
            int subRowIndex = getModel().createNewEntryRow("orgentity");
            getModel().setValue("org", orgRow.get("org"), subRowIndex);
            getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
        });

    }

    /**
     * Queries the ids of plans whose createorg is among the user's permitted organizations and
     * whose coderuletype matches the page's type, then loads them in full. If the permission call
     * returns null or fails, the organization list stays empty.
     */
    protected DynamicObject[] loadPlanDatas() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String shareMeType = (String) customParams.get("shareMeType");
        String codeRuleType = ShareRuleTypeEnum.get(shareMeType).getCodeRuleType();
        List<Long> orgIds = new ArrayList<>(10);
        TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
        if (result != null && result.isSuccess()) {
            orgIds = result.getData();
        }
        QFilter[] filters = new QFilter[]{new QFilter("createorg", "in", orgIds), new QFilter("coderuletype", "=", codeRuleType)};
        List<Long> planIds = QueryServiceHelper.query(getSharePlanEntityName(), "id", filters).stream().map(s -> s.getLong("id")).collect(Collectors.toList());
        return BusinessDataServiceHelper.load(planIds.toArray(), EntityMetadataCache.getDataEntityType(getSharePlanEntityName()));
    }

    protected DynamicObject loadPlanData(Long id) {
        // Ids of 0 or below mean an unsaved row and give null. A null id throws when unboxed for
        // the comparison.
        return id > 0 ? BusinessDataServiceHelper.loadSingle(id, getSharePlanEntityName()) : null;
    }

    /**
     * Used for every plan lookup, new object and snapshot serialization in this class.
     */
    protected String getSharePlanEntityName() {
        return "tccit_sbx_shareplan";
    }

    protected void afterRestPlanName(Integer startRowIndex) {
        // -1 is read as row 0. The single row at that index enables createorg only when it is
        // unsaved (id 0), so a saved plan's creating organization cannot be changed.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }

        DynamicObject[] planentities = getModel().getEntryEntity("planentity", startRowIndex, startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            if (planentities[0].getLong("id") == 0L){
                getView().setEnable(true,"createorg");
            }else {
                getView().setEnable(false,"createorg");
            }

        }
    }

    /**
     * 将查单对象转换为判断是否改变的的对象
     */
    protected DynamicObject getPlanObject(DynamicObject row) {
        // An unsaved row (id 0 or below) starts a new object with its creator and create time. A
        // saved row starts from the database copy, so fields that are not mapped keep their stored
        // values. Mapped fields are copied, status and enable are fixed to "C" and 1, and
        // coderuletype comes from the card. Both entries are rebuilt from the row only in memory.
        Long planId = row.getLong("id");
        DynamicObject planObject = BusinessDataServiceHelper.newDynamicObject(getSharePlanEntityName());

        if (ObjectUtils.isEmpty(planId) || planId <= 0) {// 新增
            planObject.set("creator", row.get("creator"));
            planObject.set("createtime", row.get("createtime"));
        } else {// 更新
            planObject = loadPlanData(planId);
        }
        // 根据映射表，复制字段值
        setPlanField(planObject, row);
        planObject.set("modifier", row.get("modifier"));
        planObject.set("modifytime", row.get("modifytime"));
        planObject.set("status", "C");
        planObject.set("enable", 1);
        planObject.set("coderuletype", getModel().getValue("coderuletype"));
        DynamicObjectCollection ruleCol = row.getDynamicObjectCollection("ruleentity");
        DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
        ruleCollection.clear();
        // seq counts from 0 in list order. For example, three rule rows get 0, 1 and 2 and keep
        // their stored ids through ruleentryid.
        Stream.iterate(0, i -> i + 1).limit(ruleCol.size()).forEach(index -> {
            DynamicObject rule = ruleCol.get(index);
            DynamicObject ruleRow = ruleCollection.addNew();
            ruleRow.set("seq", index);
            ruleRow.set("id", rule.get("ruleentryid"));
            ruleRow.set("rule", rule.get("rule"));
            ruleRow.set("type", rule.get("type"));
        });
        DynamicObjectCollection orgCol = row.getDynamicObjectCollection("orgentity");
        DynamicObjectCollection orgCollection = planObject.getDynamicObjectCollection("orgentity");
        orgCollection.clear();
        Stream.iterate(0, i -> i + 1).limit(orgCol.size()).forEach(index -> {
            DynamicObject org = orgCol.get(index);
            DynamicObject orgRow = orgCollection.addNew();
            orgRow.set("seq", index);
            orgRow.set("id", org.get("orgentryid"));
            orgRow.set("org", org.get("org"));
        });
        return planObject;
    }

    /**
     * 保存方案校验
     */
    protected boolean beforeSavePlan() {
        // Stops at the first problem: an empty list, or a repeated name within the same creating
        // organization.
        DynamicObjectCollection planentityCollection = getModel().getEntryEntity("planentity");
        int planCount = planentityCollection.getRowCount();
        if (planCount == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前数据为空。", "TccitSharePlanFormPlugin_22", "taxc-tccit", new Object[0]));
            return false;
        }

        // The uniqueness key is the name joined with the createorg id. The same name under
        // different organizations is allowed. A row without carcreateorg counts as "null".
        Set<String> planKeys = new HashSet<>(planentityCollection.size());
        for (int row = 0; row < planentityCollection.size(); row++) {
            String planName = planentityCollection.get(row).getString("carname");
            String planCreateOrg = planentityCollection.get(row).getString("carcreateorg.id");
            // For example, two rows named "Plan" under organization 100 both give "Plan100", so
            // the second one is rejected with an error naming "Plan".
            String uniqueFields = planName + planCreateOrg;
            if (planKeys.contains(uniqueFields)) {
                String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "TccitSharePlanFormPlugin_23", "taxc-tccit", new Object[0]), planName);
                this.getView().showErrorNotification(errMsg);
                return false;
            }
            planKeys.add(uniqueFields);
        }
        return true;
    }

    @Override
    protected void setVisible() {
        super.setVisible();
        // Save and delete are shown only when at least one plan row exists.
        int row = getModel().getEntryRowCount("planentity");
        if (row > 0) {
            this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_del");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_del");
        }
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        // Replaces the default detail view. The rule config's group chooses the bill form through
        // RuleTypeNodeEnum, and that bill opens read-only in a new main tab.
        beforeF7ViewDetailEvent.setCancel(true);
        Object pkId = beforeF7ViewDetailEvent.getPkId();
        DynamicObject ruleObject = QueryServiceHelper.queryOne("tccit_all_rule_config", "group", new QFilter[]{new QFilter("id", "=", pkId)});
        String formId = RuleTypeNodeEnum.getStrategyByGroupId(ruleObject.getString("group")).getFormId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);


    }

    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        this.getModel().setValue(name, oldValue, rowIndex);
    }

}
