/*
 * Drives the edit form for a year-table data-fetch rule bill, where rule rows are kept in one
 * combined entry ("entryentity") but edited in several suffixed sub-entries chosen by the bill's
 * type and selected item. On open, the org, rule type and type come from the caller's custom
 * params, and afterBindData either shows the default panel or builds the item's sub-entry panels,
 * splitting saved rows into them. Changing the item clears the old item's sub-entries and shows
 * the new ones. On save, beforeDoOperation validates the sub-entries and merges them back into the
 * combined entry tagged by project type, and afterDoOperation splits them out again for display.
 * Each sub-entry is linked to its combined rows by the DynamicYearRuleEnum's metadata suffix and
 * project type.
 */
package kd.taxc.tccit.formplugin.year.rule;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.TaxMainInfoService;
import kd.taxc.tccit.business.rule.CustomDataSourceService;
import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;
import kd.taxc.tccit.common.enums.RuleTipEnum;
import kd.taxc.tccit.common.utils.DynamicRuleTypeConstantUtils;

/**
 * 年度表公用取数公式配置
 */
public class DynamicTccitRuleEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, BasedataFuzzySearchListener {

    /**
     * Combined entry that is persisted; each dynamic sub-entry key is this name plus a rule enum's
     * metadata suffix, and its field keys carry the same suffix.
     */
    private static final String ENTITY_KEY = "entryentity";
    private static final String META_ENTITY_PREFIX = ENTITY_KEY;
    /**
     * The bare prefix names the default panel; the prefix plus a metadata suffix names the panel
     * of one dynamic sub-entry.
     */
    private static final String FLEX_PANEL_PREFIX = "advconap";
    public static final String RULE_TYPE_DSALE = "dsale";
    public static final String RULE_TYPE = "type";
    public static final String SPACE_STRING = " ";
    /**
     * Checked with the sub-entry suffix appended by hasNullFields; a row with any of these still
     * null blocks the save.
     */
    private static String[] FIELDS_NONULL = {"bizname", "table", "amountfield", "datadirection", "absolute", "datatype"};
    /**
     * Bill types for which an item change rebuilds the sub-entries and initEntry splits saved rows
     * into them.
     */
    private static Set<String> DYNAMIC_TYPES = Sets.newHashSet("ajust", "dsale", "zcajust", "srajust", "tssx", "other", "period", "income", "ssyh");
    /**
     * Item numbers that always get TIP6 on their tip labels in addTips, whatever their project
     * type.
     */
    private static Set<String> tip6Items = Sets.newHashSet("701030401", "701030402", "701030501", "701030502", "701030503", "701030701", "701030702", "7010312");
    /**
     * Item numbers that always get TIP7 on their tip labels in addTips.
     */
    private static Set<String> tip7Items = Sets.newHashSet("701030301", "701030302", "701030601", "701030602");
    /**
     * Rule enums whose tip is chosen by the org's code rather than by project type in addTips.
     */
    private static Set<DynamicYearRuleEnum> ASSETS_RULE_TYPES = Sets.newHashSet(DynamicYearRuleEnum.ASSETSORIGINALRULE, DynamicYearRuleEnum.ASSETSSUMDEPRECIATERULE, DynamicYearRuleEnum.ASSETSABNORMALINCOMERULE);

    // -------------------------------------------------------------初始化----------------------------------------------------------

    @Override
    public void registerListener(EventObject e){

        super.registerListener(e);

        // The item field gets both the F7 list listener and the fuzzy-search listener, so both
        // ways of picking an item pass through this plugin.
        BasedataEdit item = this.getControl("item");
        item.addBeforeF7SelectListener(this);
        BasedataEdit baseDataEdit = this.getControl("item");
        baseDataEdit.addBasedataFuzzySearchListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller passes orgid, ruletype and type as custom params; a missing key sets the
        // field to null.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        this.getModel().setValue("org", orgid);
        Object ruletype = customParams.get("ruletype");
        this.getModel().setValue("ruletype", ruletype);
        Object type = customParams.get("type");
        this.getModel().setValue("type", type);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill keeps its other values but takes the org from the caller's custom params.
        this.getModel().setValue("org", this.getView().getFormShowParameter().getCustomParams().get("orgid"));
    }

    // ------------------------------------------------------------新增---------------------------------------------------------------
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String name = evt.getProperty().getName();
        if ("item".equals(name)) {

            // An org is required because the item list and the tax main lookup both depend on it;
            // without one the F7 is cancelled.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "DynamicTccitRuleEditPlugin_9", "taxc-tccit", new Object[0]));
                evt.setCancel(true);
                return;
            }
            long orgid = org.getLong("id");
            // The org must have tax main data configured, otherwise the selection is cancelled
            // with a message asking the user to configure the registration type.
            DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid).getData();
            if (taxMain == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前组织没有配置‘登记注册类型’，请前往税务信息页面配置相关信息。", "DynamicTccitRuleEditPlugin_0", "taxc-tccit", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            Object type = this.getModel().getValue(RULE_TYPE);

            // 添加根据主表费用化类型过滤字段
            Object costtype = this.getModel().getValue("costtype");


            // Restricts the item list to rows whose type equals the bill's type as text, for
            // example "dsale"; a null type becomes the text "null".
            formShowParameter.getListFilterParameter().setFilter(new QFilter("type", "=", String.valueOf(this.getModel().getValue(RULE_TYPE))));

            // These params let the item list form narrow its rows by org, type, cost type and the
            // fixed template key.
            formShowParameter.setCustomParam("orgid", orgid);
            formShowParameter.setCustomParam("type", type);
            formShowParameter.setCustomParam("costtype", costtype);
            formShowParameter.setCustomParam("template", "qysdsnb");
            formShowParameter.setCaption(new LocaleString(ResManager.loadKDString("取数项目表", "DynamicTccitRuleEditPlugin_1", "taxc-tccit", new Object[0])).getLocaleValue());
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // All seven tip labels start hidden; addTips makes visible only those that receive a tip.
        this.getView().setVisible(Boolean.FALSE, "ruletip1","ruletip2","ruletip3","ruletip4","ruletip5","ruletip6","ruletip7");

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // In edit status the org is locked because the items and sub-entries were chosen for it.
        if (status.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(false, "org");
        }
        // An item with a registered rule type list gets the dynamic sub-entries; otherwise the
        // default panel is shown.
        if (isOpenDynamicEntry(this.getModel().getValue("item"))) {
            this.initEntry();
        } else {
            this.showInitEntry();
        }
    }


    // -------------------------------------------------------------更新-----------------------------------------------------------
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The item list is filtered by cost type through the F7 params, so a cost-type change
        // clears the chosen item.
        if ("costtype".equals(name)) {
            this.getModel().setValue("item",null);
        } else if ("item".equals(name)) {
            if (DYNAMIC_TYPES.contains(String.valueOf(this.getModel().getValue(RULE_TYPE)))) {
                //公用取数规则按照科目的不同动态显示若干固定项目删除
                ChangeData[] changeSet = e.getChangeSet();
                Object newValue = changeSet[0].getNewValue();
                Object oldValue = changeSet[0].getOldValue();
                // Four cases: old and new both dynamic clears the old sub-entries and shows the
                // new; old dynamic and new plain clears and restores the default panel; old plain
                // and new dynamic only shows the new; both plain changes only the view refresh.
                boolean oldType = isOpenDynamicEntry(oldValue);
                boolean newType = isOpenDynamicEntry(newValue);
                // Item numbers, or an empty string when the item was cleared, are the keys for
                // looking up rule type lists.
                String oldItem = String.valueOf(oldValue == null ? "" : ((DynamicObject)oldValue).get("number"));
                String itemnName = String.valueOf(newValue == null ? "" : ((DynamicObject)newValue).get("number"));
                if (oldType) {
                    clearOldEntry(oldItem);
                    if (newType) {
                        showEntryByItemType(itemnName);
                    } else {
                        showInitEntry();
                    }
                } else {
                    if (newType) {
                        showEntryByItemType(itemnName);
                    }
                }
                this.getView().updateView();
                // Resetting the sub-entries is display work, but the item change is a user edit,
                // so the form stays flagged as changed and closing asks to save it.
                this.getModel().setDataChanged(true);
                // Runs after the sub-entries are rebuilt, so the tip appears over the new layout.
                notifyDksszbjMsg(changeSet);
            }
        } else {
            super.propertyChanged(e);
        }
    }

    /**
     * 给出点提示信息
     *
     * @param changeSet
     */
    private void notifyDksszbjMsg(ChangeData[] changeSet) {
        // Only the "tssx" type gives this hint.
        if (StringUtil.equals(String.valueOf(this.getModel().getValue(RULE_TYPE)), "tssx")) {
            Object newValue = changeSet[0].getNewValue();
            if (newValue != null) {
                String itemnumber = ((DynamicObject)newValue).getString("number");
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                // 登记注册类型
                TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
                if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                    DynamicObject taxMain = result.getData();
                    // 登记注册类型编码以662、663开头时不用提示
                    if (itemnumber.startsWith("8010201") && EmptyCheckUtils.isNotEmpty(taxMain)) {
                        String codeNumber = taxMain.getString("codeandname.number");
                        // The hint is skipped for codes starting with "662" or "663"; a code such
                        // as "110" shows it.
                        if (!codeNumber.startsWith("662") && !codeNumber.startsWith("663")) {
                            this.getView().showTipNotification(ResManager.loadKDString("请确认当前组织是否涉及已选的纳税调整项目", "DynamicTccitRuleEditPlugin_2", "taxc-tccit", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Validation and merging run only for Save operations on a bill whose item has dynamic
        // sub-entries.
        if(source instanceof Save && isOpenDynamicEntry(this.getModel().getValue("item"))){
            Object item = this.getModel().getValue("item");
            String itemName = String.valueOf(item == null ? "" : ((DynamicObject)item).get("number"));
            // Validation runs before merging, so a failing bill is cancelled with its combined
            // entry untouched by collectData.
            String msg = validDataOfMustInput(itemName);
            if (StringUtil.isNotBlank(msg)) {
                args.setCancel(true);
                this.getView().showTipNotification(msg);
                return;
            }
            // Rebuilds the combined entry from the sub-entries, since only the combined entry is
            // saved.
            collectData(itemName,args);
        }
        // Reached unless validation cancelled above; bills of any type but "dsale" get spap set to
        // "out".
        if(!RULE_TYPE_DSALE.equals(String.valueOf(this.getModel().getValue(RULE_TYPE)))){
            this.getModel().setValue("spap","out");
        }
    }

    private String validDataOfMustInput(String itemName) {
        StringBuilder msg = new StringBuilder();
        // The rule type list for the bill's type and item number gives the sub-entries to check.
        List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), itemName);
        for(DynamicYearRuleEnum ruleEnum : ruleTypes){
            String suffix = ruleEnum.getMetadatasuffix();
            // Each sub-entry key is the combined key plus the enum's suffix; empty sub-entries are
            // skipped.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(META_ENTITY_PREFIX + suffix);
            if(entryEntity.size() == 0){
                continue;
            }
            for(DynamicObject object : entryEntity) {
                // 需要指定过滤条件的数据源
                DynamicObject table = (DynamicObject)object.get("table" + suffix);
                if(table == null){
                    continue;
                }
                String conditionjson = object.getString("conditionjson" + suffix);
                // Data sources that CustomDataSourceService recognises by table id need a
                // non-blank conditionjson; rows with no table are not checked.
                if ((CustomDataSourceService.isRdesdGxqyyhmx(table.getLong("id")) ||
                        CustomDataSourceService.isRdesdyhmx(table.getLong("id"))) && StringUtil.isBlank(conditionjson)) {
                    String bizNameTips = ResManager.loadKDString("业务名称：", "DynamicTccitRuleEditPlugin_3", "taxc-tccit", new Object[0]);
                    String tableTips = ResManager.loadKDString("数据源：", "DynamicTccitRuleEditPlugin_4", "taxc-tccit", new Object[0]);
                    String needTips = ResManager.loadKDString("需要指定过滤条件", "DynamicTccitRuleEditPlugin_5", "taxc-tccit", new Object[0]);
                    // 业务名称:【研发的】数据源:【跨期发生的研发费用】需要指定过滤条件
                    msg.append(bizNameTips).append("【").append(object.getString("bizname" + suffix)).append("】")
                            .append(tableTips).append("【").append(table.getString("bizname")).append("】")
                            .append(needTips).append("\t\n");
                }
            }
        }
        // An empty string means every row passed, and the caller goes on to merge.
        return msg.toString();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After saving, the model holds the merged combined entry, so it is split back into the
        // sub-entries for display.
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && isOpenDynamicEntry(this.getModel().getValue("item"))) {
            //保存后将数据重新拆分到动态子表
            splitEntryData();
        }
    }



    // ------------------------------------------------------------数据处理-----------------------------------------------------------------
    /**
     * 打开界面时，如果存在动态子表，将子表数据定位到不同子表进行展示
     */
    private void initEntry() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Types outside DYNAMIC_TYPES show the default panel and hide all dynamic sub-entry
        // panels.
        if(DYNAMIC_TYPES.contains(String.valueOf(this.getModel().getValue(RULE_TYPE)))) {
            Object item = this.getModel().getValue("item");
            String name = String.valueOf(item == null ? "" : ((DynamicObject)item).get("number"));
            showEntryByItemType(name);
            Object id = this.getModel().getValue("id");
            // 如果是已保存数据再次打开或复制，拆分子表数据
            if(id != null && (long)id != 0L || (boolean) customParams.getOrDefault("iscopy",false)){
                splitEntryData();
            }
        } else {
            getView().setVisible(Boolean.TRUE, FLEX_PANEL_PREFIX);
            getView().setVisible(Boolean.FALSE, DynamicRuleTypeConstantUtils.getDynamicEntryPanel());
        }
    }

    /**
     * 将一个子表中保持的所有数据拆解到动态子表中，用于展示
     */
    private void splitEntryData() {
        Object item = this.getModel().getValue("item");
        String itemName = String.valueOf(item == null ? "" : ((DynamicObject)item).get("number"));
        DynamicObjectCollection combinedRows = this.getModel().getEntryEntity(ENTITY_KEY);
        // Sorts the combined rows by seq and groups them by projecttype, keeping the order of
        // first appearance; rows A(seq 1), B(seq 2), A(seq 3) give A: [1, 3] and B: [2].
        LinkedHashMap<String, List<DynamicObject>> collectGroup = combinedRows.stream().sorted(Comparator.comparing((DynamicObject a)-> a.getInt("seq")))
                                                                                 .collect(Collectors.groupingBy(b -> b.getString("projecttype"), LinkedHashMap::new, Collectors.toList()));
        List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), itemName);
        if (ruleTypes != null) {
            for(DynamicYearRuleEnum ruleType: ruleTypes) {
                String suffix = ruleType.getMetadatasuffix();
                String projectType = ruleType.getProjecttype();
                // A rule type with no stored rows leaves its sub-entry as it is.
                List<DynamicObject> sourceObjects = collectGroup.get(projectType);
                if (sourceObjects != null && sourceObjects.size()> 0) {
                    // The sub-entry is emptied before refilling so repeated splits do not
                    // duplicate rows.
                    this.getModel().deleteEntryData(META_ENTITY_PREFIX + suffix);
                    DynamicObjectCollection targetEntitys = this.getModel().getEntryEntity(META_ENTITY_PREFIX  + suffix);

                    int count = 1;
                    for(DynamicObject sourceObject : sourceObjects) {
                        DynamicObject target = targetEntitys.addNew();
                        // The id is carried into the sub-entry row so collectData can pass the
                        // same id back on the next save.
                        target.set("id", sourceObject.get("id"));
                        // Row numbers restart at 1 within each sub-entry.
                        target.set("seq", count);
                        target.set("bizname" + suffix, sourceObject.get("bizname"));
                        target.set("projecttype" + suffix, projectType);
                        target.set("table" + suffix, sourceObject.get("table"));
                        target.set("amountfield" + suffix, sourceObject.get("amountfield"));
                        target.set("absolute" + suffix, sourceObject.get("absolute"));
                        target.set("datatype" + suffix, sourceObject.get("datatype"));
                        target.set("datadirection" + suffix, sourceObject.get("datadirection"));
                        target.set("filtercondition" + suffix, sourceObject.get("filtercondition"));
                        target.set("conditionjson" + suffix, sourceObject.get("conditionjson"));
                        target.set("advancedconf" + suffix, sourceObject.get("advancedconf"));
                        target.set("advancedconfjson" + suffix, sourceObject.get("advancedconfjson"));
                        target.set("vatrate" + suffix, sourceObject.get("vatrate"));
                        target.set("exratejson" + suffix, sourceObject.get("exratejson"));
                        count++;
                    }
                    this.getView().updateView(META_ENTITY_PREFIX + suffix);
                }
            }
            // The combined entry is emptied once its rows are spread out; collectData rebuilds it
            // on the next save.
            this.getModel().deleteEntryData(ENTITY_KEY);
            this.getView().updateView(ENTITY_KEY);
            // Moving rows for display is not a user edit, so the form is marked unchanged.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 保存前，所有数据校验，并从动态子表组装到同一表，准备数据入库
     * @param item
     * @param args
     */
    private void collectData(String item, BeforeDoOperationEventArgs args)
    {
        IDataModel model = this.getModel();
        // The combined entry is rebuilt from scratch on every save from the current sub-entry
        // rows.
        model.deleteEntryData(ENTITY_KEY);
        List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), item);
        for(DynamicYearRuleEnum ruleEnum : ruleTypes) {
            String suffix = ruleEnum.getMetadatasuffix();
            DynamicObjectCollection entryEntity = model.getEntryEntity(META_ENTITY_PREFIX + ruleEnum.getMetadatasuffix());   //指向一个动态子表进行数据收集
            if(entryEntity.size() == 0){
                continue;
            }
            // Every merged row gets the enum's project type, which splitEntryData later uses to
            // route it back to this sub-entry.
            String projectType = ruleEnum.getProjecttype();
            for(int i =0; i <entryEntity.size(); i++) {
                DynamicObject pageEntityObject = entryEntity.get(i);
                // A row with a required field still null is not merged; the save is cancelled with
                // a message naming the bill's number.
                if(!hasNullFields(pageEntityObject, suffix)) {  //查看是否有字段没有填写，如没有则可以拼接到一个子表中保存到数据库
                    int newEntryRow = model.createNewEntryRow(ENTITY_KEY);
                    DynamicObject ruleObject = model.getEntryRowEntity(ENTITY_KEY, newEntryRow);
                    // Required fields are copied as they are; optional text fields go through
                    // emptyStr below.
                    ruleObject.set("id", pageEntityObject.get("id"));
                    ruleObject.set("bizname", pageEntityObject.get("bizname" + suffix));
                    ruleObject.set("projecttype", projectType);
                    ruleObject.set("table", pageEntityObject.get("table" + suffix));
                    ruleObject.set("amountfield", pageEntityObject.get("amountfield" + suffix));
                    ruleObject.set("absolute", pageEntityObject.get("absolute" + suffix));
                    ruleObject.set("datatype", pageEntityObject.get("datatype" + suffix));
                    ruleObject.set("datadirection", pageEntityObject.get("datadirection" + suffix));
                    // Empty optional texts are stored as a single space.
                    ruleObject.set("filtercondition", emptyStr(pageEntityObject.getString("filtercondition" + suffix)));
                    ruleObject.set("conditionjson", emptyStr(pageEntityObject.getString("conditionjson" + suffix)));
                    ruleObject.set("advancedconf", emptyStr(pageEntityObject.getString("advancedconf" + suffix)));
                    ruleObject.set("advancedconfjson", emptyStr(pageEntityObject.getString("advancedconfjson" + suffix)));
                    ruleObject.set("vatrate", emptyStr(pageEntityObject.getString("vatrate" + suffix)));
                    ruleObject.set("exratejson", emptyStr(pageEntityObject.getString("exratejson" + suffix)));
                } else {
                    args.setCancel(true);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s：请按要求填写取数规则配置", "DynamicTccitRuleEditPlugin_8", "taxc-tccit", new Object[0]), getModel().getValue("number")));
                }
            }
        }
    }

    /**
     * Replaces an empty string with a single space, so "" becomes " " and "abc" stays "abc".
     */
    private Object emptyStr(String cs) {
        if(StringUtil.isEmpty(cs)){
            return SPACE_STRING;
        }
        return cs;
    }

    // ------------------------------------------------------ UI与内部方法 -----------------------------------------------------------
    /**
     * 取数项目变更时，清理小动态子表数据
     * @param oldItem
     */
    private void clearOldEntry(String oldItem) {
        // Uses the old item's rule type list, so only the sub-entries that item showed are reset.
        List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), oldItem);
        if (ruleTypes != null) {
            for(DynamicYearRuleEnum ruleEnum: ruleTypes){
                String suffix = ruleEnum.getMetadatasuffix();
                // Each sub-entry is emptied and left with one blank row, ready for input under the
                // new item.
                this.getModel().deleteEntryData(META_ENTITY_PREFIX + suffix);   //清理数据
                int newEntryRow = this.getModel().createNewEntryRow(META_ENTITY_PREFIX + suffix);   //增加一个空行
                this.getModel().getEntryRowEntity(META_ENTITY_PREFIX + suffix, newEntryRow);
                this.getView().updateView(META_ENTITY_PREFIX + suffix);
            }
        }
    }

    private void showEntryByItemType(String item){
        // The org id is "0" when no org is set; addTips passes it on to the org code check.
        String orgid = Optional.ofNullable((DynamicObject)this.getModel().getValue("org")).map(s -> s.getString("id")).orElseGet(()->"0");

        // Every panel is hidden first, so only the panels of the current item's rule types end up
        // visible.
        getView().setVisible(Boolean.FALSE, FLEX_PANEL_PREFIX);
        getView().setVisible(Boolean.FALSE, DynamicRuleTypeConstantUtils.getDynamicEntryPanel());
        List<DynamicYearRuleEnum> projectTypes = DynamicRuleTypeConstantUtils.getRuleTypes(
                String.valueOf(this.getModel().getValue(RULE_TYPE)), item);
        if (projectTypes != null) {
            // Panel keys are the prefix plus each rule enum's suffix.
            String[] panels = projectTypes.stream().map(v -> FLEX_PANEL_PREFIX + v.getMetadatasuffix()).collect(Collectors.toList()).toArray(new String[0]);
            if (panels != null) {
                getView().setVisible(Boolean.TRUE, panels);
            }
            for(DynamicYearRuleEnum ruleEnum : projectTypes){
                HashMap<String, Object> map = new HashMap<>();
                // Each panel title is loaded by the enum's title key, with its default text as
                // fallback.
                map.put("text", new LocaleString(ResManager.loadKDString(ruleEnum.getTitledefault(), ruleEnum.getTitlekey(), "taxc-tccit", new Object[0])));
                getView().updateControlMetadata(FLEX_PANEL_PREFIX + ruleEnum.getMetadatasuffix(), map);
                // Only rule enums with a tip key get a tip label.
                if(ruleEnum.getTipKey() != null) {
                    addTips(item, orgid, ruleEnum);
                }
            }
        }
    }

    private void addTips(String item, String orgid, DynamicYearRuleEnum ruleEnum) {

        Boolean tipAdded;
        // Items in tip6Items always get TIP6 and items in tip7Items always get TIP7. Other items use the
        // tip mapped from their project type, and no tip is shown when that mapping is null.
        if (tip6Items.contains(item)) {
            tipAdded = createTip(ruleEnum.getTipKey(), RuleTipEnum.TIP6);
        } else if (tip7Items.contains(item)) {
            tipAdded = createTip(ruleEnum.getTipKey(), RuleTipEnum.TIP7);
        } else if ("DynamicTccitRuleEditPlugin_7".equals(item) && ASSETS_RULE_TYPES.contains(ruleEnum)) {//合计折旧额,固定资产账面原值  异常收入特判
            if (TaxMainInfoService.codes.contains(TaxMainInfoService.getCode(orgid))) {
                tipAdded = createTip(ruleEnum.getTipKey(), RuleTipEnum.TIP6);
            } else {
                tipAdded = createTip(ruleEnum.getTipKey(), RuleTipEnum.TIP7);
            }
        } else {
            // Other items take the tip mapped from the enum's project type; a null mapping adds no
            // tip.
            tipAdded = createTip(ruleEnum.getTipKey(), RuleTipEnum.get(ruleEnum.getProjecttype()));
        }
        // The label is made visible only when a tip was attached, since afterBindData hid them
        // all.
        if (tipAdded) {
            getView().setVisible(Boolean.TRUE, ruleEnum.getTipKey());
        }
    }

    /**
     * Returns false and leaves the label untouched when no tip applies; otherwise adds a text tip
     * with the enum's title and content to the label with this key and returns true.
     */
    Boolean createTip(String key, RuleTipEnum tip) {
        if (tip == null) {
            return Boolean.FALSE;
        }
        Label text = this.getControl(key);
        Tips tips = new Tips();
        tips.setTitle(new LocaleString(tip.getTitle()));
        tips.setContent(new LocaleString(tip.getContent()));
        tips.setType("text");
        text.addTips(tips);
        return Boolean.TRUE;
    }

    private boolean isOpenDynamicEntry(Object item) {
        // An item counts as dynamic when a rule type list exists for the bill's type and the
        // item's number; a null item is looked up as an empty string.
        String name = String.valueOf(item == null ? "" : ((DynamicObject)item).get("number"));
        return DynamicRuleTypeConstantUtils.getRuleTypes(String.valueOf(this.getModel().getValue(RULE_TYPE)), name) != null;
    }

    /**
     * 未开启动态子表项目时,展示默认面板
     */
    private void showInitEntry() {
        // The "dsale" type shows the sub-entries registered under "dsale_default" even when the
        // item has none of its own.
        if(RULE_TYPE_DSALE.equals(String.valueOf(this.getModel().getValue(RULE_TYPE)))) {
            showEntryByItemType("dsale_default");
        } else {
            getView().setVisible(Boolean.TRUE, FLEX_PANEL_PREFIX);
            getView().setVisible(Boolean.FALSE, DynamicRuleTypeConstantUtils.getDynamicEntryPanel());
        }
    }

    // --------------------------------- 数据格式验证 --------------------------------------
    /**
     * 检查必录字段必填校验
     * @param rule
     * @param suffix
     * @return
     */
    private Boolean hasNullFields(DynamicObject rule,
        String suffix) {
        // Only null is treated as missing; with suffix "1", "bizname1" through "datatype1" are
        // checked, and the first null returns true.
        for(String s: FIELDS_NONULL){
            if (rule.get(s+suffix) == null) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        // Empties the fuzzy-search result list for the item field.
        basedataFuzzySearchEvent.getQueryData().clear();
    }
}
