/*
 * Drives a form that pairs a tree of summary schemes valid for the chosen tax period with an
 * embedded list of share ledger rows filtered by the clicked node. Creating the form caches the
 * user's permitted orgs and then builds the tree. Building the tree selects a default node and
 * fires a node click, which checks permission, compares the scheme with its ledger rows and
 * reopens the child list with node ids and period as parameters. Toolbar clicks are validated and
 * permission-checked here, then forwarded to the child list as "bar"-prefixed items. The page
 * cache carries the current node, all scheme ids, the child page id, a root flag and permission
 * data between these steps.
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tccit.business.taxbook.BranchShareServiceHelper;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;

/**
 * 分支机构分契企业所得税分摊插件
 */
public class BranchSharePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final Log LOGGER = LogFactory.getLog(BranchSharePlugin.class);
    private static final String KEY_SEARCH = "entitysearchap";
    private static final String KEY_TREEVIEW = "orgtree";
    private static final String KEY_TOOLBAR = "toolbarap";
    /**
     * Page-cache key that is reset to "false" before each tree search.
     */
    private static final String NO_RIGHT = "noRight";
    private static final String CURRENT_NODE = "CURRENT_NODE"; // 当前方案
    /**
     * Page-cache key for the comma-joined ids of every scheme node. When the root node is clicked,
     * these ids are sent to the list and to the scheme check.
     */
    private static final String NODEIDS = "nodeIds";
    private static final String FILTERORG = "filterOrg";
    private static final String PERIOD = "period";
    /**
     * Page-cache key and list parameter that mark a click on the root node, so isChangedGroup
     * skips its checks.
     */
    private static final String IS_ROOT = "isRoot";
    private static final String ENTITY_NAME = "tccit_branch_share_bill";
    /**
     * Page-cache key holding the page id of the embedded list, so toolbar and period handlers can
     * reach that child view.
     */
    private static final String LISTCONTENT = "listcontent";
    private static final String BILLLISTAP = "billlistap";
    private static final String ORG_GROUP_ENTITY_NAME = "tctb_org_group_latest";

    /**
     * Id of the synthetic top node, which stands for all schemes rather than one scheme.
     */
    private static final String ROOT_NODE_ID = "0";

    @Override
    public void initialize() {
        // Registering this plugin means clicks on tree nodes, including clicks fired in code by
        // setDefaultNode, reach treeNodeClick.
        TreeView tree = this.getView().getControl(KEY_TREEVIEW); // 树
        tree.addTreeNodeClickListener(this); // 注册树节点点击事件

        // Toolbar clicks are routed to beforeItemClick, which decides whether each one is
        // forwarded to the child list.
        this.addItemClickListeners(KEY_TOOLBAR);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search searchBox = this.getControl(KEY_SEARCH); // 搜索框
        IFormView view = this.getView();
        IPageCache pageCache = getPageCache();
        TreeView treeView = this.getControl(KEY_TREEVIEW); // 树形控件

        // 搜索框监听
        searchBox.addEnterListener(searchEnterEvent -> {
            // Only non-empty text starts a search. The text is lower-cased and trimmed, matching
            // the lower-cased "number" that createTreeView stores in each node's data.
            if (!StringUtil.isEmpty(searchEnterEvent.getText())) {
                List<String> dataKey = new ArrayList<>();
                dataKey.add("number");
                pageCache.put(NO_RIGHT, String.valueOf(false));

                SearchUtil.searchMember(searchEnterEvent.getText().toLowerCase().trim(), false,
                        view, pageCache, treeView, KEY_TREEVIEW, dataKey);
            } else {
                // Empty input clears the cached search results before the prompt is shown.
                this.getPageCache().put("_resultlist", null);

                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键", "BranchSharePlugin_0", "taxc-tccit"));
            }
        });

        // Registers the buttons that step through search results; no click handler for them
        // appears in this class.
        this.addClickListeners(new String[]{"searchbefore", "searchnext"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache pageCache = getPageCache();

        DynamicObjectCollection orgList = TreeUtils.getOrgLists();
        // With no orgs, the method returns before permissions are cached and before the tree is
        // built, so the tree stays empty.
        if (orgList == null || orgList.isEmpty()) {
            return;
        }

        // 获取当前用户下所有权限组织
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        // Both values are stored as strings. currentOrgNoRight and createTreeView later parse them
        // back from JSON.
        pageCache.put("hasAllOrgPerm", Objects.toString(hasPermOrgResult.hasAllOrgPerm()));
        pageCache.put("hasPermOrgs", Objects.toString(hasPermOrgResult.getHasPermOrgs()));

        Date period = (Date) this.getModel().getValue(PERIOD);
        this.createTreeView(period);
    }

    /**
     * 创建树形控件，显示汇总方案，选中默认节点，过滤列表明细数据
     */
    private void createTreeView(Date period) {
        // A null period stops the build before the old tree nodes are deleted.
        if (period == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择所属税期", "BranchSharePlugin_1", "taxc-tccit"));
            return;
        }
        // 获取权限信息
        List<Long> hasPermOrgs = SerializationUtils.fromJsonStringToList(getPageCache().get("hasPermOrgs"), Long.class);
        // 查询有效方案汇总统计
        List<DynamicObject> enableOrgs = BranchTaxbookBusinessService.queryEnableOrgGroups(hasPermOrgs, period);

        TreeView tree = this.getView().getControl(KEY_TREEVIEW);
        tree.deleteAllNodes();

        List<TreeNode> nodeList = new ArrayList<>(enableOrgs.size());
        TreeNode parentNode = new TreeNode();
        parentNode.setParentid("");
        parentNode.setId(ROOT_NODE_ID);
        parentNode.setText(ResManager.loadKDString("全部汇总方案", "BranchSharePlugin_16", "taxc-tccit"));
        nodeList.add(parentNode);

        // Collects the node ids cached under NODEIDS. The trailing comma is removed afterwards;
        // with no schemes, that removal also strips the initial "0" and leaves an empty string.
        StringBuilder nodeIds = new StringBuilder("0");

        for (DynamicObject enableOrg : enableOrgs) {
            String id = enableOrg.getString("id");

            TreeNode schemeNode = new TreeNode();
            schemeNode.setParentid(ROOT_NODE_ID);
            schemeNode.setId(id);
            schemeNode.setText(enableOrg.getString("name"));

            Map<String, String> data = new LinkedHashMap<>(8);
            // The lower-cased number is stored as node data so the search box can match it under
            // the "number" key.
            data.put("number", enableOrg.getString("number").toLowerCase());
            schemeNode.setData(data);

            nodeList.add(schemeNode);
            nodeIds.append(id).append(",");
        }

        // 去掉最后一个逗号
        nodeIds.deleteCharAt(nodeIds.length() - 1);
        getPageCache().put(NODEIDS, nodeIds.toString());

        TreeUtils.build(tree, nodeList, getPageCache(), false);
        this.getView().getPageCache().put("isRefresh", "true");

        // 设置默认选中的节点，优先保留当前方案，否则选择当前登录组织所属的汇总方案
        String currentNodeId = getPageCache().get(CURRENT_NODE);
        // Keeps the previously selected scheme only if it is a real scheme, not the root, and its
        // id appears in the new id string. propertyChanged removes CURRENT_NODE first, so a period
        // change always falls back to the login org's default scheme.
        if (EmptyCheckUtils.isNotEmpty(currentNodeId) && !ROOT_NODE_ID.equals(currentNodeId)
                && nodeIds.toString().contains(currentNodeId)) {
            this.setDefaultNode(tree, currentNodeId);
        } else {
            long loginOrgId = RequestContext.get().getOrgId();
            String defaultOrgGroup = BranchTaxbookBusinessService.getDefaultOrgGroup(loginOrgId,enableOrgs);
            this.setDefaultNode(tree, defaultOrgGroup);
        }

        // 展开树形
        TreeUtils.expand(tree, getPageCache(), 1);
    }

    /**
     * 设置树的默认节点，并切换列表
     */
    private void setDefaultNode(TreeView tree, String defaultNodeId) {
        // focusNode only highlights the node. The explicit treeNodeClick runs treeNodeClick and so
        // switches the list to the node.
        TreeNode node = TreeUtils.getTreeNode(getPageCache(), tree, defaultNodeId);
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        if (PERIOD.equals(name)) {
            // Clearing the period does not rebuild the tree. It blanks the child list's cached
            // period and refreshes that list, and sendFormAction pushes the child's update to the
            // client.
            Object newValue = changeSet[0].getNewValue();
            if (Objects.isNull(newValue)) {
                IFormView childView = this.getView().getView(getPageCache().get(LISTCONTENT));
                childView.getPageCache().put(PERIOD, null);
                childView.invokeOperation("refresh");
                this.getView().sendFormAction(childView);
                return;
            }
            // 清空缓存，防止查询错误
            getPageCache().remove(CURRENT_NODE);
            // 属期被切换，需重新加载方案列表的数据
            createTreeView((Date) newValue);
        }
    }

    /**
     * 汇总方案切换或二级节点切换时，需用其它条件过滤明细数据
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String current = getPageCache().get(CURRENT_NODE);
        // checkPeriod returns true when no period is set, and the click is then ignored.
        if (checkPeriod()) {
            return;
        }
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        TreeNode treeNode = TreeUtils.getTreeNode(getPageCache(), treeView, nodeId);

        // 判断当前用户是否有权限查看当前节点所属的汇总主方案
        boolean isNotHavePermForTaxUnit = this.currentOrgGroupNoRight(Long.parseLong(nodeId));
        if (isNotHavePermForTaxUnit) {
            if (null != treeNode) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("当前用户没有“%s”组织的权限，请联系管理员。", "BranchSharePlugin_3", "taxc-tccit"), treeNode.getText()));
            }
            TreeUtils.checkNode(getPageCache(), treeView, current);
            return;
        }


        // Loading is shown only while the list is being switched.
        this.getView().showLoading(null);
        changeNode(nodeId);
        this.getView().hideLoading();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView childView = this.getView().getView(getPageCache().get(LISTCONTENT));
        // If no child list has been opened yet, no toolbar item is handled here.
        if (childView == null) {
            return;
        }
        BillList billList = childView.getControl(BILLLISTAP);
        Date period = (Date) this.getModel().getValue(PERIOD);
        List<String> itemList = Arrays.asList("viewsumscheme", "refresh", "datacollect",
                "calcshare", "submit", "newdata", "audit");
        // These items need a period. A missing period shows an error, and the click is neither
        // handled nor forwarded.
        if (itemList.contains(itemKey)) {
            if (this.checkPeriod()) {
                return;
            }
        }
        // Viewing a scheme and refreshing are fully handled on this form and never forwarded to
        // the child list.
        if ("viewsumscheme".equals(itemKey)) {
            // 查看汇总方案
            this.doViewSumScheme(period);
        } else if ("refresh".equals(itemKey)) {
            // 刷新列表
            this.createTreeView(period);
        } else {
            if ("import".equals(itemKey)) {
                // 导入
                int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), "tccit", "tccit_branch_share", "4730fc9f000003ae");
                if (hasPrem != 1) {
                    return;
                }
            }
            if ("datacollect".equals(itemKey)) {
                // 采集数据
                int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), "tccit", "tccit_branch_share", "4BFDNW+KTO6K");
                if (hasPrem != 1) {
                    return;
                }
                // A true result means the collection was refused, so the item is not forwarded.
                // With no rows selected on a non-root node, all rows were selected so the
                // forwarded item acts on them.
                if (this.doDataCollect(billList, period)) return;
            } else if ("calcshare".equals(itemKey)) {
                // 计算分摊
                int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), "tccit", "tccit_branch_share", "4BFDR=I7E6Z5");
                if (hasPrem != 1) {
                    return;
                }
                // Returns true only when the service threw a KDBizException. After a successful
                // recalculation, "barcalcshare" is still forwarded to the child list.
                if (this.doCalcShare(billList, period)) {
                    return;
                }
            } else if ("submit".equals(itemKey)) {
                // 提交
                int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), "tccit", "tccit_branch_share", "804f6478000000ac");
                if (hasPrem != 1) {
                    return;
                }
                // Submission is forwarded only when every selected row's rate is in [0,1] and each
                // of their schemes sums to exactly 1 for the year.
                if (!this.checkShareRate(billList.getSelectedRows().getPrimaryKeyValues(), period)) {
                    return;
                }
            } else if ("newdata".equals(itemKey)) {
                // 重取汇总方案
                String currentNode = getPageCache().get(CURRENT_NODE);
                if (StringUtil.isBlank(currentNode)) {
                    currentNode = getPageCache().get(NODEIDS);
                }
                BranchTaxbookBusinessService.newData(currentNode,period);
                this.getView().showSuccessNotification(ResManager.loadKDString("完成汇总方案同步。", "BranchShareServiceHelper_7", "taxc-tccit"));
                // After synchronizing, the key is replaced so the child list receives "barrefresh"
                // instead of "barnewdata".
                itemKey = "refresh";
            } else {
                // Every key not matched above reaches this branch. Besides unsubmit, audit and
                // unaudit, that includes import and any other toolbar key; only unsubmit, audit
                // and unaudit need a permission check here.
                if ("unsubmit".equals(itemKey)) {
                    // 撤销提交
                    int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), "tccit", "tccit_branch_share", "80513207000000ac");
                    if (hasPrem != 1) {
                        return;
                    }
                } else if ("audit".equals(itemKey)) {
                    // 审核
                    int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), "tccit", "tccit_branch_share", "47162f66000000ac");
                    if (hasPrem != 1) {
                        return;
                    }
                } else if ("unaudit".equals(itemKey)) {
                    // 反审核
                    int hasPrem = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), "tccit", "tccit_branch_share", "47165e8e000000ac");
                    if (hasPrem != 1) {
                        return;
                    }
                }
                // Stamps operator and time on the eligible selected rows before the item is
                // forwarded to the child list.
                writeOperate(billList.getSelectedRows().getPrimaryKeyValues(), itemKey);
                billList.refresh();
            }
            // Forwards the click to the child list under the "bar"-prefixed key. sendFormAction
            // then pushes the child view's changes to the client.
            billList.itemClick("bar" + itemKey, itemKey);
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * Returns true when the action must stop because no period is set; callers return early on
     * true.
     */
    private boolean checkPeriod() {
        Date period = (Date) this.getModel().getValue(PERIOD);
        if (period == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择所属税期", "BranchSharePlugin_1", "taxc-tccit"));
            return true;
        }
        return false;
    }

    /**
     * 校验每条明细的分配比例是否在[0,1]范围内，以及每个汇总方案的分配比例合计值是否等于1
     */
    private boolean checkShareRate(Object[] ids, Date period) {
        List<String> msgList = new ArrayList<>();
        //数据范围校验
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(ENTITY_NAME));
        // The range check stops at the first out-of-range row and shows one error. For example, a
        // rate of 1.2 or -0.1 fails, while 0 and 1 pass.
        for (DynamicObject bill : bills) {
            BigDecimal sharerate = bill.getBigDecimal("sharerate");
            if (BigDecimal.ZERO.compareTo(sharerate) > 0 || BigDecimal.ONE.compareTo(sharerate) < 0) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("%s（税务组织）当前分配比例超出数值范围[0,1]，请检查并修改分配比例明细数据。", "BranchShareServiceHelper_6", "taxc-tccit"),
                                bill.getString("org.name"))
                );
                return false;
            }
        }

        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(period);
        //查询当年全部明细数据
        QFilter periodFilter = new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear);
        QFilter usableFilter = new QFilter("usable", "=", "1");
        //提取本次操作选择的汇总方案
        Map<String, String> sumschemeMap = Arrays.stream(bills).collect(Collectors.toMap(k -> k.getDynamicObject("sumscheme").getString("id"), v -> v.getDynamicObject("sumscheme").getString("name"), (key1, key2) -> key1));
        for (Map.Entry<String, String> entry : sumschemeMap.entrySet()) {
            String key = entry.getKey();
            QFilter sumschemeFilter = new QFilter("sumscheme", "=", Long.parseLong(key));
            DynamicObjectCollection rateList = QueryServiceHelper.query(ENTITY_NAME, "sharerate", new QFilter[]{sumschemeFilter, periodFilter, usableFilter});
            BigDecimal sumrate = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(rateList)) {
                sumrate = rateList.stream().map(e -> e.getBigDecimal("sharerate")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            // compareTo ignores scale, so 1.00 passes. For example, rates 0.3, 0.5 and 0.2 sum to
            // 1.0 and pass, while 0.3 and 0.5 sum to 0.8 and add a message.
            if (sumrate.compareTo(BigDecimal.ONE) != 0) {
                String msg = ResManager.loadKDString("汇总方案<%1$s>分配比例合计值为%2$s，不等于1，请检查并修改分配比例明细数据", "BranchSharePlugin_4", "taxc-tccit");
                // A zero sum is printed as BigDecimal.ZERO, so a sum such as 0.00 shows as 0.
                msgList.add(String.format(msg, entry.getValue(), sumrate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : sumrate));
            }
        }
        if (CollectionUtils.isEmpty(msgList)) {
            return true;

        } else if (msgList.size() > 1) {
            //大于1
            String showMsg = msgList.stream().collect(Collectors.joining(
                    System.getProperty("line.separator")
            ));
            this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
            OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            operationResult.setMessage(showMsg);
            this.getView().showOperationResult(operationResult);
        } else {
            this.getView().showErrorNotification(msgList.get(0));
        }
        return false;
    }

    /**
     * 重新计算分配比例
     */
    private boolean doCalcShare(BillList billList, Date period) {
        // Recalculates for the cached current node, which may be the root id "0" or null if no
        // node has been selected yet.
        String nodeId = getPageCache().get(CURRENT_NODE);
        try {
            BranchShareServiceHelper.doCalcShare(this.getView(), nodeId, period);
            this.getView().showSuccessNotification(ResManager.loadKDString("已重新计算分配比例", "BranchSharePlugin_2", "taxc-tccit"));
            billList.refresh();
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * 采集数据
     */
    private boolean doDataCollect(BillList billList, Date period) {
        if (period == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择所属税期", "BranchSharePlugin_1", "taxc-tccit"));
            return true;
        }
        String nodeId = getPageCache().get(CURRENT_NODE);
        int selectedRowCount = billList.getSelectedRows().size();
        if (selectedRowCount == 0) {
            // With no selection on the root node, the user must pick rows, because the root stands
            // for all schemes.
            if (ROOT_NODE_ID.equals(nodeId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要采集数据的组织", "BranchSharePlugin_8", "taxc-tccit"));
                return true;
            }
            billList.selectAllRows();
        }
        return false;
    }

    /**
     * 查看汇总方案
     */
    private void doViewSumScheme(Date period) {
        String currentNode = getPageCache().get(CURRENT_NODE);
        // Only a concrete scheme can be opened; an empty current node or the root is refused.
        if (EmptyCheckUtils.isEmpty(currentNode) || ROOT_NODE_ID.equals(currentNode)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择具体的汇总方案", "BranchSharePlugin_6", "taxc-tccit"));
            return;
        }
        if (period == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择所属税期", "BranchSharePlugin_1", "taxc-tccit"));
            return;
        }
        PageShowCommon.showBill(ShowType.MainNewTabPage, ORG_GROUP_ENTITY_NAME,
                Long.parseLong(currentNode), this.getView(), null, OperationStatus.VIEW);
        BranchShareServiceHelper.addViewSumSchemeLog(currentNode);
    }

    /**
     * 根据组织过滤条件查询所属汇总方案
     *
     * @param orgFilter
     */
    private DynamicObject queryOrgGroup(QFilter orgFilter) {
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter statusFilter = new QFilter("status", "=", "2");
        Date period = (Date) this.getModel().getValue(PERIOD);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        // Keeps schemes whose validity overlaps the period's year: they take effect on or before
        // its last day and have no invalid date or one on or after its first day.
        QFilter dateFilter = new QFilter("effectdate", "<=", lastDateOfYear)
                .and(new QFilter("invaliddate", ">=", firstDateOfYear).or(new QFilter("invaliddate", "=", null)));
        // Loads just the id of the single match with the latest invalid date. The scheme is then
        // reloaded with its org rows, which currentOrgGroupNoRight reads.
        DynamicObject[] latestGroupIds = BusinessDataServiceHelper.load(ORG_GROUP_ENTITY_NAME, "id", new QFilter[]{taxtypeFilter, statusFilter, dateFilter, orgFilter}, "invaliddate desc", 1);
        if (latestGroupIds == null || latestGroupIds.length == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ORG_GROUP_ENTITY_NAME, "id,orgrow.orgid,orgrow.declaration,orgrow.shareid,participation", new QFilter[]{new QFilter("id", "=", latestGroupIds[0].get("id"))});
    }

    /**
     * 更改列表的数据
     */
    private void changeNode(String nodeId) {
        Map<String, Object> customParams = new HashMap<>();
        // The root node expands to every cached scheme id; any other node sends only its own id.
        String nodes = ROOT_NODE_ID.equals(nodeId) ? getPageCache().get(NODEIDS) : nodeId;
        customParams.put(NODEIDS, nodes);
        // Passes through whatever filter text is cached under FILTERORG.
        customParams.put(FILTERORG, getPageCache().get(FILTERORG));

        Date period = (Date) this.getModel().getValue(PERIOD);

        if (period == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择所属税期", "BranchSharePlugin_1", "taxc-tccit"));
            return;
        }

        TreeView treeView = this.getControl(KEY_TREEVIEW);
        TreeNode root = TreeUtils.getCache(getPageCache(), treeView.getKey(), TreeNode.class);
        // The cached tree root decides the root flag, independently of the id passed in.
        if (root != null && StringUtils.equals(nodeId, root.getId())) {
            customParams.put(IS_ROOT, true);
        }
        // isChangedGroup reads the root flag from this page's cache.
        getPageCache().put(IS_ROOT, String.valueOf(customParams.containsKey(IS_ROOT)));
        // The consistency check runs before CURRENT_NODE is updated and before the list is shown.
        // It only reports problems and does not block the switch, unless it found the scheme
        // expired: the tree was then rebuilt without it and has shown its new default node.
        if (StringUtil.isNotBlank(nodes)) {
            // 判断方案是否变更 且 更新明细数据的变更
            isChangedGroup(nodes, period);
            // A null node means the tree was rebuilt without this node because the scheme was
            // found expired. The list switch is dropped, leaving the rebuilt tree's own default
            // click in effect.
            if (TreeUtils.getTreeNode(getPageCache(), treeView, nodeId) == null) {
                return;
            }
        }
        customParams.put(PERIOD, DateUtils.format(period));
        // 当前主方案
        getPageCache().put(CURRENT_NODE, nodeId);

        // Opens the entity list inside the "listcontent" container. The returned page id is cached
        // so later toolbar and period handlers can reach it.
        String childPageId = PageShowCommon.showBillList("listcontent", ENTITY_NAME, this.getView(), customParams);

        getPageCache().put(LISTCONTENT, childPageId);
    }

    /**
     * 判断汇总方案是否变更 且 更新明细数据的变更
     */
    private void isChangedGroup(String nodeIds, Date period) {
        // 第一级节点并不查询数据
        List<Long> nodeList = Arrays.stream(nodeIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        // Reads the flag written by changeNode just before this call, so root clicks skip all
        // checks. The id list is parsed before this check and is not used on the root path.
        String isRoot = getPageCache().get(IS_ROOT);
        if ("true".equals(isRoot)) {
            return;
        }
        // 查询是否存在
        //查询汇总方案的明细数据
        DynamicObject[] orgGroups = BranchTaxbookBusinessService.queryOrgGroup(nodeList);
        // No matching scheme means it is no longer valid. The tree is rebuilt, which also picks
        // and clicks a new default node.
        if (orgGroups.length <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前方案已失效！", "BranchSharePlugin_17", "taxc-tccit"));
            //重新加载树
            createTreeView(period);
            return;
        }
        // Only the first returned scheme is compared with the ledger.
        String groupId = orgGroups[0].getString("id");
        String groupName = orgGroups[0].getString("name");
        //查询对应主表数据
        DynamicObjectCollection taxbookList = BranchTaxbookBusinessService.getTaxbookData(period, Long.parseLong(groupId));
        // With no ledger rows for the scheme and period, there is nothing to compare and no
        // message is shown.
        if (CollectionUtils.isEmpty(taxbookList)) {
            return;
        }

        //总机构
        DynamicObjectCollection orgrow = orgGroups[0].getDynamicObjectCollection("orgrow");
        // Takes the first org row and the first ledger row whose declaration is "2"; the first is
        // checked against the scheme's share flag below.
        Optional<DynamicObject> gtotalOrg = orgrow.stream().filter(e -> "2".equals(e.getString("declaration"))).findFirst();
        Optional<DynamicObject> ttotalOrg = taxbookList.stream().filter(e -> "2".equals(e.getString("declaration"))).findFirst();
        if (gtotalOrg.isPresent()) {
            DynamicObject headOrgRow = gtotalOrg.get();
            long headOrgId = headOrgRow.getDynamicObject("orgid").getLong("id");
            // If that org is not enabled as of the first day of the period's year, the scheme is
            // treated as expired and the tree is rebuilt.
            List<Long> enableOrg = BranchTaxbookBusinessService.filterEnableOrg(Collections.singletonList(headOrgId), DateUtils.getFirstDateOfYear(period));
            if (CollectionUtils.isEmpty(enableOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前方案已失效！", "BranchSharePlugin_17", "taxc-tccit"));
                //重新加载树
                createTreeView(period);
                return;
            }
            // When the scheme row's share flag is set, the ledger must also hold a declaration "2"
            // row with its flag set. Otherwise a warning is shown and the remaining checks are
            // skipped.
            if (headOrgRow.getBoolean("shareid") && !ttotalOrg.isPresent()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前<%s>方案或税务组织状态存在更新变动，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_18", "taxc-tccit"), groupName));
                return;
            } else if (headOrgRow.getBoolean("shareid") && ttotalOrg.isPresent() && !ttotalOrg.get().getBoolean("shareid")) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前<%s>方案或税务组织状态存在更新变动，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_18", "taxc-tccit"), groupName));
                return;
            }
        }
        //查询组织的企业所得税分支机构
        List<Long> branchOrgIds = orgrow.stream().filter(e -> "3".equals(e.getString("declaration"))).map(e -> e.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
        List<Long> groupNsztOrg = BranchTaxbookBusinessService.getNsztOrg(branchOrgIds);
        //过滤出当年已启用的组织
        List<Long> enableGroupList = BranchTaxbookBusinessService.filterEnableOrg(groupNsztOrg, DateUtils.getFirstDateOfYear(period));
        List<DynamicObject> gList = orgrow.stream().filter(e -> enableGroupList.contains(e.getDynamicObject("orgid").getLong("id"))).collect(Collectors.toList());
        //查询台账
        Map<Long, DynamicObject> tMap = taxbookList.stream().filter(e -> "1".equals(e.getString("hbfnszt"))).filter(e -> "3".equals(e.getString("declaration"))).collect(Collectors.toMap(k -> k.getLong("org"), Function.identity(), (v1, v2) -> v1));

        // Only the first mismatch is reported. For example, three enabled scheme rows against two
        // ledger rows trigger the count message, and the per-org checks do not run.
        if (gList.size() != tMap.size()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前<%s>方案或税务组织状态存在更新变动，两边数据量不一致，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_19", "taxc-tccit"), groupName));
            return;
        }

        for (DynamicObject row : gList) {
            DynamicObject taxbook = tMap.get(row.getDynamicObject("orgid").getLong("id"));
            if (Objects.isNull(taxbook)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前<%s>方案或税务组织状态存在更新变动，两边组织不完全一致，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_20", "taxc-tccit"), groupName));
                return;
            }
            // Share flags are compared as strings, so each scheme row must have a matching ledger
            // row whose flag has the same text.
            if (!row.getString("shareid").equals(taxbook.getString("shareid"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前<%s>方案或税务组织状态存在更新变动，存在同组织分摊状态不一致，请重新进行数据采集并计算分配比例，否则当前汇总方案分摊台账数据不可用。", "BranchSharePlugin_21", "taxc-tccit"), groupName));
                return;
            }
        }
    }

    /**
     * 根据组织查询所属汇总方案，判断当前用户是否对该方案中的组织都没有权限
     *
     * @param orgId
     * @return false - 有权限， true - 无权限
     */
    private boolean currentOrgGroupNoRight(long orgId) {
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", orgId);
        DynamicObject orgGroup = queryOrgGroup(orgFilter);

        // When no valid scheme contains the org, the user is treated as permitted.
        if (orgGroup == null) {
            return false;
        }

        // Reports no right only if every org row of the scheme is unpermitted. One permitted org
        // allows access, and a scheme with no org rows also counts as no right.
        return orgGroup.getDynamicObjectCollection("orgrow").stream().allMatch(d -> currentOrgNoRight(getPageCache(), d.getString("orgid.id")));
    }

    /**
     * 判断当前用户是否没有查看该组织的权限
     *
     * @param pageCache 页面缓存
     * @param nodeId    组织ID，或组织编码、名称的关键字
     * @return false - 有权限， true - 无权限
     */
    private boolean currentOrgNoRight(IPageCache pageCache, String nodeId) {

        // 获取权限信息
        Boolean hasAllOrgPerm = SerializationUtils.fromJsonString(pageCache.get("hasAllOrgPerm"), boolean.class);
        List<Long> hasPermOrgs = SerializationUtils.fromJsonStringToList(pageCache.get("hasPermOrgs"), Long.class);

        if (StringUtils.isNumeric(nodeId)) {
            // A numeric value is checked directly as an org id. A null or false all-org flag means
            // the id must be in the cached permitted list.
            return (null == hasAllOrgPerm || !hasAllOrgPerm) && !hasPermOrgs.contains(Long.parseLong(nodeId));
        } else {
            // Any other text is matched against org number or name with a contains-style like
            // query. The user has no right unless at least one matching org is permitted, or all
            // orgs are permitted.
            DynamicObjectCollection collection = QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("number", "like", "%" + nodeId + "%").or("name", "like", "%" + nodeId + "%")});
            return (null == hasAllOrgPerm || !hasAllOrgPerm) && collection.stream().noneMatch(v -> hasPermOrgs.contains(v.getLong("id")));
        }
    }


    /**
     * Loads and saves each row one at a time. It only stamps the current user's name and the
     * formatted time onto the row; the status field is left as it is.
     */
    private static void writeOperate(Object[] ids,String itemKey) {
        for (Object id : ids) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
            String billstatus = bill.getString("billstatus");
            String declaration = bill.getString("declaration");
            String participation = bill.getString("participation");
            // Rows with declaration "2" whose participation is "false" are never stamped.
            if ("2".equals(declaration) && "false".equals(participation)) {
                continue;
            }
            // Skip rules by status: "A" rows are stamped only for submit, "B" rows for anything
            // except submit and unaudit, and "C" rows only for unaudit. For example, audit on a
            // "B" row is saved, and audit on an "A" row is skipped.
            if ("A".equals(billstatus) && !"submit".equals(itemKey)) {
                continue;
            }
            if ("B".equals(billstatus) && "submit".equals(itemKey)) {
                continue;
            }
            if ("B".equals(billstatus) && "unaudit".equals(itemKey)) {
                continue;
            }
            if ("C".equals(billstatus) && !"unaudit".equals(itemKey)) {
                continue;
            }
            RequestContext context = RequestContext.get();
            bill.set("operator", context.getUserName());
            bill.set("operatetime", DateUtils.formatHMS(new Date()));
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }
}
