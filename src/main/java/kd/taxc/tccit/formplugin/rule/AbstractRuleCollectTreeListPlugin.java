/*
 * Serves as the base list plugin for rule records shown beside a group tree. The tree and list are
 * scoped to the groups under a root id that a subclass supplies, and the spap column is dropped
 * for all but one node type. Toolbar operations run in three stages: beforeDoOperation checks the
 * selection and cancels on bad input, afterDoOperation opens the follow-up form (share-plan
 * picker, new or copied rule card, preset-rule list), and closedCallBack handles what those forms
 * return. That means either appending rules to share plans and saving them, or calling a remote
 * download service. Rule rows come from tccit_all_rule_config, and the card form for a rule is
 * resolved from its group id through RuleTypeNodeEnum.
 */
package kd.taxc.tccit.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;
import kd.taxc.tccit.common.enums.ShareRuleTypeEnum;

/**
 * 分组规则基类 树形的列表插件
 */
public abstract class AbstractRuleCollectTreeListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {
    /**
     * PRIVATE_STR and publicStr serve as both operation keys and stored ruletype values, so
     * afterDoOperation can pass the operation key straight through as the new rule's ruletype.
     */
    protected static final String PRIVATE_STR = "private";
    protected static final String publicStr = "public";
    protected static final String copy = "copy";
    /**
     * Used as the operation key and also as the close-callback action id, which is how
     * closedCallBack recognizes the share-plan picker closing.
     */
    protected static final String allocationSharePlan = "allocationshareplan";
    /**
     * Entity holding all rule records whatever their group; every rule query and load here goes
     * through it.
     */
    protected static final String TCCIT_ALL_RULE_CONFIG = "tccit_all_rule_config";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件
        this.addItemClickListeners("toolbarap");
        // Registering this plugin as the tree's click listener routes node clicks to
        // treeNodeClick, which only defers to the base class.
        TreeView tree = this.getView().getControl("treeview");
        //注册树单击事件
        tree.addTreeNodeClickListener(this);

    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Runs after the base toolbar setup so this hidden state is the one that stays.
        this.getView().setVisible(false, "flexpanel_treebtn");
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        Long parent = getParentTreeId();
        // The filter must be added before super.refreshNode so the base load uses it; only nodes
        // whose parent is the subclass root id are loaded, giving one level of groups under that
        // root.
        this.getTreeModel().getTreeFilter().add(new QFilter("parent", "=", parent));
//       树OrderBy
        this.getTreeModel().getQueryParas().put("order", "id asc");
        TreeNode root = this.getTreeModel().getRoot();
        // The root label is reset to the localized "all" text on each refresh.
        root.setText(ResManager.loadKDString("全部", "AbstractRuleCollectTreeListPlugin_0", "taxc-tccit", new Object[0]));
        super.refreshNode(e);
    }

    /**
     * Left empty and does not call the base implementation, so nothing runs at this point.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    /**
     * 列表字段默认查询条件添加
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without an orgid custom param the common filters keep their own defaults.
        if (null == customParams.get("orgid"))
            return;
        List<FilterColumn> commonFilters = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilters) {
            String fieldName = filterColumn.getFieldName();
            // Any common filter on an org sub-field, for example org.id or org.name, is preset to
            // the org passed in by the caller.
            if (fieldName.startsWith("org.")) {
                filterColumn.setDefaultValues(new Object[]{customParams.get("orgid")});
            }

        }

    }
    //列表查询创建、运行状态过滤
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // A substring match, so any field whose name contains "org" gets the taxpayer, enabled and
        // audited restriction.
        if (args.getFieldName().contains("org")){
            OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit(args);
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        //获取当前选择的树id,设置单据列表查询参数
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        TreeNode root = this.getTreeModel().getRoot();
        // The node is looked up up to 100 levels deep. On the root node the list is restricted to
        // rules whose group sits directly under the tree root. On any other node no filter is
        // added here.
        TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
        if (root.getId().equals(currentNode.getId())) {
            // 查询展开树条件
            Long parent = getParentTreeId();
            QFilter qFilter = new QFilter("group.parent", "=", parent);
            e.getQFilters().add(qFilter);

        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The current node id is mapped to a RuleTypeNodeEnum; only SAMESOLD keeps the spap
        // column, and every other result drops it.
        TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(String.valueOf(this.getTreeModel().getCurrentNodeId()));
        RuleTypeNodeEnum ruleTypeNodeEnum = RuleTypeNodeEnum.getStrategyByGroupId(currentNode.getId());
        List<IListColumn> listColumns = args.getListColumns();
        if (ruleTypeNodeEnum != RuleTypeNodeEnum.SAMESOLD) {
            listColumns.removeIf(column -> column.getListFieldKey().equals("spap"));
        }
        args.setListColumns(listColumns);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key decides which of the checks below runs; any key other than these four
        // passes through unchecked.
        String operationKey = ((FormOperate) args.getSource()).getOperateKey();
        if (allocationSharePlan.equals(operationKey)) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // Reads org, ruletype and enable for the selected rows. The three checks after it run
            // in order, and the first failure cancels and returns.
            DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TCCIT_ALL_RULE_CONFIG, "org,ruletype,enable", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            // enable is compared as the string "0", so a single disabled rule in the selection
            // blocks the whole operation.
            boolean hasDisable = ruleCollection.stream().anyMatch(s -> "0".equals(s.getString("enable")));
            if (hasDisable) {
                this.getView().showErrorNotification(ResManager.loadKDString("规则为禁用状态，请先启用再指定共享方案。", "AbstractRuleCollectTreeListPlugin_1", "taxc-tccit", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Counts distinct create orgs; for example rules from orgs 100, 100 and 200 give a
            // count of 2 and the operation is cancelled.
            long orgCount = ruleCollection.stream().map(s -> s.getLong("org")).distinct().count();
            if (orgCount > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择同一创建组织的可分配规则进行操作。", "AbstractRuleCollectTreeListPlugin_2", "taxc-tccit", new Object[0]));
                args.setCancel(true);
                return;
            }
            //自用规则不能选择指定共享方案
            boolean hasPrivateRule = ruleCollection.stream().anyMatch(s -> PRIVATE_STR.equals(s.getString("ruletype")));
            if (hasPrivateRule) {
                this.getView().showErrorNotification(ResManager.loadKDString("自用规则不能指定共享方案，请重新选择。", "AbstractRuleCollectTreeListPlugin_3", "taxc-tccit", new Object[0]));
                args.setCancel(true);
                return;
            }

        }
//		根节点下不能新增自用、公有规则
        if (PRIVATE_STR.equals(operationKey) || publicStr.equals(operationKey)) {
            String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
            TreeNode root = this.getTreeModel().getRoot();
            TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
            // New rules need a concrete group because afterDoOperation maps the current node to a
            // card form; on the root node the operation is cancelled.
            if (root.getId().equals(currentNode.getId())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。", "AbstractRuleCollectTreeListPlugin_4", "taxc-tccit", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        //复制仅支持单条数据
        if (copy.equals(operationKey)) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // Zero selected rows are rejected as well as several, which lets afterDoOperation read
            // index 0 without a length check.
            if (primaryKeyValues.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "AbstractRuleCollectTreeListPlugin_5", "taxc-tccit", new Object[0]));
                args.setCancel(true);
                return;
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operationKey = evt.getOperateKey();
        // Read once for all branches; only the share-plan and copy branches use it.
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        if (allocationSharePlan.equals(operationKey)) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(sharePlanFormId(), true);
            listShowParameter.setCustomParam("ruleidarray", Arrays.asList(primaryKeyValues));
            String billFormId = ((ListView) getView()).getBillFormId();
            // Because beforeDoOperation already required all selected rules to share one org, the
            // first row's org stands for the whole selection.
            DynamicObjectCollection ruleCollection = QueryServiceHelper.query(TCCIT_ALL_RULE_CONFIG, "org,ruletype", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
            QFilter createOrgFilter = new QFilter("createorg", "=", ruleCollection.get(0).getLong("org"));
            // Unknown list forms get an empty code rule type from getCodeRuleType.
            QFilter coderuletypeFilter = new QFilter("coderuletype", "=", getCodeRuleType(billFormId));
            // setFilter holds one filter, so the create-org and code-rule-type conditions go in
            // joined by and.
            listShowParameter.getListFilterParameter().setFilter(createOrgFilter.and(coderuletypeFilter));
            // The action id matches allocationSharePlan so closedCallBack can pick up the chosen
            // plans.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "allocationshareplan"));
            this.getView().showForm(listShowParameter);
        }
        //新增自用公有规则
        if (PRIVATE_STR.equals(operationKey) || publicStr.equals(operationKey)) {

            BaseShowParameter baseShowParameter = new BaseShowParameter();
            String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
            // The current node is a group here, since beforeDoOperation cancelled this operation
            // on the root; its id selects both the card form and the type.
            RuleTypeNodeEnum nodeEnum = RuleTypeNodeEnum.getStrategyByGroupId(currentNodeId);
            String formId = nodeEnum.getFormId();
            baseShowParameter.setFormId(formId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            // The card receives the operation key as ruletype, the create org from getCreateOrgId
            // (which can be "0"), the node type and the group id.
            Map<String, Object> customParams = baseShowParameter.getShowParameter().getCustomParams();
            //自用 PRIVATE_STR public
            customParams.put("ruletype", operationKey);
            //创建组织
            customParams.put("orgid", String.valueOf(getCreateOrgId()));
            customParams.put("type", nodeEnum.getType());
            baseShowParameter.setCustomParam("groupId", currentNodeId);
            this.getView().showForm(baseShowParameter);

        }
        //复制 一条操作
        if (copy.equals(operationKey)) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            // Exactly one row is guaranteed by beforeDoOperation, so index 0 is the rule being
            // copied.
            DynamicObject ruleObject = getSelectBill(Long.parseLong(primaryKeyValues[0].toString()));
            String ruletype = ruleObject.getString("ruletype");
            // 根据所属分组找到对应卡片
            String formId = RuleTypeNodeEnum.getStrategyByGroupId(ruleObject.getDynamicObject("group").getString("id")).getFormId();
            String orgid = ruleObject.getDynamicObject("org").getString("id");
            // The rule's org is passed to the card only when it is a tax main; otherwise no orgid
            // param is set.
            if ((boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.parseLong(orgid)).getData()) {
                baseShowParameter.getShowParameter().getCustomParams().put("orgid", orgid);
            }
            baseShowParameter.setFormId(formId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            // The card opens in ADDNEW status while setPkId below still points at the source rule.
            baseShowParameter.getShowParameter().getCustomParams().put("iscopy", Boolean.TRUE);
            // 复制时不复制关联实体
            baseShowParameter.getShowParameter().getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
            //复制时不显示空白行
            baseShowParameter.getShowParameter().getCustomParams().put("CopyEmptyRow", Boolean.FALSE);
            baseShowParameter.getShowParameter().getCustomParams().put("ruletype", ruletype);
            baseShowParameter.setPkId(primaryKeyValues[0]);
            this.getView().showForm(baseShowParameter);
        }

        //获取过滤条件中的创建组织、规则类型，并携带至预置规则下载界面
        if ("downloadrule".equals(operationKey)) {
            // Filter values are read from the list's filter state; an absent filter becomes an
            // empty list, so the checks below treat it like no selection.
            List<Object> orgList = getControlFilters().getFilters().get("org.id") == null ? new ArrayList<>(0) : getControlFilters().getFilters().get("org.id").getValue();
            List<Object> ruletypeList = getControlFilters().getFilters().get("ruletype") == null ? new ArrayList<>(0) : getControlFilters().getFilters().get("ruletype").getValue();
            // Exactly one non-blank org is required; for example choosing two orgs shows a tip and
            // no form opens. These run after the operation, so they only return instead of
            // cancelling.
            if (CollectionUtils.isEmpty(orgList) || orgList.size() != 1 || StringUtil.isBlank(String.valueOf(orgList.get(0)))) {
                this.getView().showTipNotification(ResManager.loadKDString("过滤条件中请选中单个创建组织。", "AbstractRuleCollectTreeListPlugin_9", "taxc-tccit", new Object[0]));
                return;
            }
            if (CollectionUtils.isEmpty(ruletypeList) || ruletypeList.size() != 1 || StringUtil.isBlank(String.valueOf(ruletypeList.get(0)))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择过滤条件中的规则类型。", "AbstractRuleCollectTreeListPlugin_10", "taxc-tccit", new Object[0]));
                return;
            }
            // 选中的组织只能是纳税主体
            String org = String.valueOf(orgList.get(0));
            // The org passes only when the lookup succeeds and returns a record.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(org));
            boolean valiableOrg = result.isSuccess() && result.getData() != null;
            if (!valiableOrg) {
                this.getView().showTipNotification(ResManager.loadKDString("当前税务组织的纳税主体信息未审核或使用状态为不可用，无法执行当前操作。", "AbstractRuleCollectTreeListPlugin_11", "taxc-tccit", new Object[0]));
                return;
            }
            String ruleType = String.valueOf(ruletypeList.get(0));
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tpo_rule", true);
            listShowParameter.setCustomParam("org", org);
            listShowParameter.setCustomParam("ruleType", ruleType);
            // Subclasses decide which parent roots the preset list sees; the default is an empty
            // list.
            listShowParameter.setCustomParam("parent", getParentRootIds());
            // The operation key doubles as the action id that closedCallBack matches for the
            // download.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, operationKey));
            this.getView().showForm(listShowParameter);
        }
        //批量下载预置规则tpo_rule
        if ("batchdownloadrule".equals(operationKey)) {
            // The current request's org must be among the orgs this user may view preset rules
            // for; otherwise an error shows and nothing opens.
            List<Long> allPermOrgs = OrgGroupService.getAllPermOrgs("tpo", "tpo_rule", "47150e89000000ac");
            RequestContext context = RequestContext.get();
            Long orgId = context.getOrgId();
            if (!allPermOrgs.contains(orgId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户无预置规则的“查看”权限，请联系管理员。", "AbstractRuleCollectTreeListPlugin_12", "taxc-tccit", new Object[0]));
                return;
            }
            // Opened without filter panels and without a close callback, so closedCallBack does
            // not run when this list closes.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.setBillFormId("tpo_rule");
            showParameter.setCustomParam("operateSource", "downloadFromBusiness");
            showParameter.setCustomParam("operateType", operationKey);
            // Unlike the single download, the org comes from the request context rather than the
            // list filters.
            showParameter.setCustomParam("org", orgId);
            showParameter.setCustomParam("parent", getParentRootIds());
            // 打开预置规则列表
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Default returns an empty list; subclasses may override it to scope the preset-rule list by
     * parent.
     */
    protected List<Long> getParentRootIds() {
        return new ArrayList<>(0);
    }

    /**
     * Pass-through to the base handler; toolbar work happens in the operation events instead.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    //	指定完共享方案后关闭回调事件
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (allocationSharePlan.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // With no data returned nothing is changed or saved.
            if (null == returnData) {
                return;
            }

            BillList list = this.getControl("billlistap");
            // Rule ids are read from the list selection when the callback fires, not captured when
            // the picker was opened.
            Object[] ruleIds = list.getSelectedRows().getPrimaryKeyValues();
            List<Long> collectRuleIds = Arrays.stream(ruleIds).map(s -> Long.parseLong(s.toString())).collect(Collectors.toList());
            List<ListSelectedRow> sharePlanSelectedRow = (List<ListSelectedRow>) closedCallBackEvent.getReturnData();
            List<Object> sharePlanidList = sharePlanSelectedRow.stream().map(s -> s.getPrimaryKeyValue()).collect(Collectors.toList());

            // Full share plans are loaded because rows are appended to their ruleentity entries
            // and the plans are saved as a whole.
            DynamicObject[] sharePlanArray = BusinessDataServiceHelper.load(sharePlanidList.toArray(), EntityMetadataCache.getDataEntityType(sharePlanFormId()));
            StringBuilder errorMeg = new StringBuilder();
            for (DynamicObject dynamicObject : sharePlanArray) {
                DynamicObjectCollection ruleentity = dynamicObject.getDynamicObjectCollection("ruleentity");
                for (DynamicObject rule : ruleentity) {
                    // A rule already present in any chosen plan is reported and removed from
                    // collectRuleIds, so it is added to no plan; for example with rules 1, 2 and 3
                    // selected and plan A already holding 2, only 1 and 3 are appended to every
                    // chosen plan.
                    long existsRuleId = rule.getDynamicObject("rule").getLong("id");
                    if (collectRuleIds.contains(existsRuleId)) {
                        errorMeg.append(String.format(ResManager.loadKDString("操作失败，规则名称为 %1$s 的规则, 已存在 %2$s 共享方案中。\n", "AbstractRuleCollectTreeListPlugin_6", "taxc-tccit", new Object[0]), rule.getDynamicObject("rule").getString("name"), dynamicObject.getString("name")));
                        collectRuleIds.removeIf(s -> s == existsRuleId);
                    }

                }

            }

            // The failure message is shown, but processing continues and the remaining rules are
            // still saved.
            if (StringUtil.isNotEmpty(errorMeg)) {
                this.getView().showMessage(ResManager.loadKDString("指定共享方案失败", "AbstractRuleCollectTreeListPlugin_7", "taxc-tccit", new Object[0]), errorMeg.toString(), MessageTypes.Default);
            }

            for (DynamicObject sharePlan : sharePlanArray) {
                DynamicObjectCollection ruleentity = sharePlan.getDynamicObjectCollection("ruleentity");
                for (Long ruleId : collectRuleIds) {
                    DynamicObject entryObject = ruleentity.addNew();
                    entryObject.set("rule", ruleId);
                    // Each rule is reloaded to find its group; a missing rule or group gives an
                    // empty group id to the enum lookup.
                    String groupId = Optional.ofNullable(getSelectBill(ruleId)).map(s -> s.getDynamicObject("group")).map(s -> s.getString("id")).orElseGet(() -> "");
                    RuleTypeNodeEnum ruleTypeNodeEnum = RuleTypeNodeEnum.getStrategyByGroupId(groupId);
                    entryObject.set("type", ruleTypeNodeEnum.getType());


                }
            }
            // All chosen plans are saved in one call, even when no rows were appended.
            SaveServiceHelper.save(sharePlanArray);
            // Success is shown only when no rule was rejected, so a partial assignment shows just
            // the failure message.
            if (StringUtil.isBlank(errorMeg)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "AbstractRuleCollectTreeListPlugin_8", "taxc-tccit", new Object[0]));
            }

        }

        if ("downloadrule".equals(closedCallBackEvent.getActionId())) {
            List<Object> orgList = getControlFilters().getFilters().get("org.id") == null ? new ArrayList<>(0) : getControlFilters().getFilters().get("org.id").getValue();
            List<Object> ruletypeList = getControlFilters().getFilters().get("ruletype") == null ? new ArrayList<>(0) : getControlFilters().getFilters().get("ruletype").getValue();
            Object returnData = closedCallBackEvent.getReturnData();
            // The filters are read again now; an empty org or ruletype filter, or no returned
            // selection, ends the callback silently.
            if (kd.bos.orm.util.CollectionUtils.isEmpty(orgList) || kd.bos.orm.util.CollectionUtils.isEmpty(ruletypeList) || null == returnData) {
                return;
            }
            // Uses the first filter values; afterDoOperation checked for a single value only when
            // the picker opened.
            Long org = Long.parseLong(String.valueOf(orgList.get(0)));
            String ruleType = String.valueOf(ruletypeList.get(0));

            List<ListSelectedRow> sharePlanSelectedRow = (List<ListSelectedRow>) closedCallBackEvent.getReturnData();
            // Primary keys are cast straight to Long.
            List<Long> ruleList = sharePlanSelectedRow.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toList());

            // The remote preset-rule service receives the chosen rule ids, the org and the rule
            // type.
            TaxResult<String> downloadResult = ServiceInvokeUtils.invokeTaxcTpoService(Map.class, "PresetRuleService", "downloadRule", new Object[]{ruleList, org, ruleType});

            // The service's returned text is shown only when a result came back.
            if(downloadResult != null){
                getView().showMessage(downloadResult.getData());
            }


        }


    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
    }


    //	分组对应具体卡片
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled so the rule opens in the card form that
        // matches its group instead.
        args.setCancel(true);
        BillList list = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject ruleObject = getSelectBill(pkid);
        // The rule is reloaded to find its group, which selects the card form opened in EDIT
        // status on this record.
        String groupId = ruleObject.getDynamicObject("group").getString("id");
        // 根据所属分组找到对应卡片的菜单
        String formId = RuleTypeNodeEnum.getStrategyByGroupId(groupId).getFormId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("groupId", groupId);
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the full rule record by primary key; the copy, hyperlink and share-plan callback paths
     * all use it.
     */
    private DynamicObject getSelectBill(Long pkid) {
        return BusinessDataServiceHelper.loadSingle(pkid, TCCIT_ALL_RULE_CONFIG);
    }

    /**
     * Returns the single selected main org, or the request's org when zero or several are
     * selected. When that org is not a tax main, it falls back to the default org if the default
     * org is one, and otherwise returns 0. For example, selecting orgs A and B gives the request
     * org; if that is not a tax main and equals the default org, the result is 0.
     */
    public Long getCreateOrgId() {
        List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
        Long orgId;
        if (selectedMainOrgIds.size() != 1) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = selectedMainOrgIds.get(0);
        }
        // 我的空间不是纳税主体时
        if (!(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
            // 默认组织是当前组织时找不到税务组织
            if (orgId.compareTo(PermissionUtils.getDefaultOrgId()) == 0) {
                // Checking the default org again would give the same answer, so it returns 0
                // directly.
                return 0L;
            }
            // 默认组织不是纳税主体时 找不到税务组织
            if (!(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(PermissionUtils.getDefaultOrgId()).getData()) {
                return 0L;
            }
            // 默认组织是纳税主体
            orgId = PermissionUtils.getDefaultOrgId();
        }
        return orgId;
    }


    // 指定共享方案时打开的列表表单标识
    protected abstract String sharePlanFormId();

    // 获取根节点ID
    protected abstract Long getParentTreeId();

    //共享方案列表按编码规则类型过滤
    protected String getCodeRuleType(String billFormId) {
        // Only the three known group list forms map to a share-rule code type; any other form id
        // gets an empty string.
        if ("tccit_year_rule_group".equals(billFormId)) return ShareRuleTypeEnum.HJ.getCodeRuleType();
        if ("tccit_yj_rule_group".equals(billFormId)) return ShareRuleTypeEnum.YJ.getCodeRuleType();
        if ("tccit_book_rule_group".equals(billFormId)) return ShareRuleTypeEnum.TZ.getCodeRuleType();
        return "";
    }
}
