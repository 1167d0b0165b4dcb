/*
 * Drives the edit page for the seasonal enterprise income tax draft, which moves through focus
 * pages "1", "2" and "3" in one of two modes chosen by the draftpurpose custom parameter: "nssb",
 * the default, or "sjjt". Page creation and field changes decide which toolbar buttons are
 * visible. They check the tax org, its branch status, its resident type and overlapping drafts,
 * and in "sjjt" mode also the provision share plan and the accounting org. Entering page "2"
 * dispatches an asynchronous calculation task, and its completion callback reopens inner page "2";
 * reset, refetch and export act on the policy, detail and split records for one org and period. An
 * audited draft can also be turned into a provision bill through a remote business service. The
 * page cache carries state between handlers, notably orgid, skssqq, skssqz, draftpurpose,
 * declaretype, levytype, orglist and the cached bill and declare statuses.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.provision.impl.QysdsjbCreateProvisionServiceImpl;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.AbstractDraftPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.ExcelUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.apitude.ApitudeMiddService;
import kd.taxc.tccit.business.batch.DeclareHelperService;
import kd.taxc.tccit.business.calc.SeasonalCalcTask;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.ApportionService;
import kd.taxc.tccit.business.draft.BranchCalcPageService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.DraftMainService;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.common.utils.DateRangeUtils;
import kd.taxc.tccit.common.utils.DraftEntityUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 所得税税费申报编辑页面
 */
public class TccitDeclarationPlugin extends AbstractDraftPlugin implements IDraftTypeObserver, BeforeF7SelectListener {

    /**
     * Keys used at once as page cache keys, calculation task parameters and child page custom
     * parameters. The same string is written and read on each side, so renaming one breaks the
     * hand-off of display flags, declare type, org list and levy type.
     */
    public static final String SHOW_NONTAX = "shownontax";
    public static final String SHOW_TREDUCED = "showtreduced";
    public static final String SHOW_INCRED = "showincred";
    public static final String SHOW_TECH_INCRED = "showtechincred";
    public static final String DECLARETYPE = "declaretype";
    public static final String ORG_LIST = "orglist";
    public static final String LEVY_TYPE = "levytype";
    /**
     * Toolbar item and operation keys. afterDoOperation compares operate keys against them, and
     * setVisible and setEnable take them to show, hide or disable buttons.
     */
    public static final String UNSUBMIT_KEY = "unsubmit";
    public static final String AUDIT_KEY = "audit";
    public static final String UNAUDIT_KEY = "unaudit";
    public static final String CHECKJTD_KEY = "checkjtd";
    public static final String DELETEJTD_KEY = "deletejtd";
    public static final String VIEWFLOWCHART_KEY = "viewflowchart";
    public static final String EXPORTSHEET="exportsheet";
    /**
     * Helpers held per plugin instance: declareHelperService gives the default accounting org for
     * a tax org, branchCalcPageService runs the split pre-check and loads split rows, and
     * apportionService returns branch share bills for the export.
     */
    private DeclareHelperService declareHelperService = new DeclareHelperService();
    private BranchCalcPageService branchCalcPageService = new BranchCalcPageService();
    private ApportionService apportionService = new ApportionService();
    /**
     * Registers this plugin as the before-F7 listener of the accountorg field so beforeF7Select
     * can narrow the selectable accounting orgs. super runs first so the base class registrations
     * stay in place.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit accountorgBase = this.getView().getControl("accountorg");
        accountorgBase.addBeforeF7SelectListener(this);
    }

    /**
     * 新建时触发
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The show status is read up front. In "sjjt" mode, EDIT takes the accounting org stored
        // on the declare main record instead of the default for the tax org.
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // The provision-bill, unsubmit, audit and quick-setting buttons start hidden.
        // setButtonVisible and setBtnStatus reveal them later according to bill status and focus
        // page.
        this.getView().setVisible(false, "newjtd", UNSUBMIT_KEY, AUDIT_KEY,UNAUDIT_KEY, CHECKJTD_KEY, DELETEJTD_KEY,"fastsetting");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing draftpurpose means "nssb". The other handlers repeat this default, so both
        // modes read the same parameter in the same way.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose","nssb");

        // org and skssqz are read from the model only after the base creation has run, so they are
        // taken once the base setup is done.
        super.afterCreateNewData(e);

        boolean isSjjt = "sjjt".equals(draftpurpose);

        // A missing org becomes id 0 instead of null, so the lookups below receive 0 rather than
        // failing when a null Long is unboxed.
        Long taxOrg = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);

        Date endDate = (Date) this.getModel().getValue("skssqz");

        // Within this method, recalc stays hidden unless the cached bill status is exactly "A"; an
        // absent or different status hides it.
        boolean isNotSubmitOrAudit = "A".equals(getPageCache().get("cache_billstatus"));


        if (isSjjt) {
            // 编辑时取申报主表的核算组织，新建时根据税务组织带出默认核算组织
            Long mainPkId = (Long) customParams.getOrDefault("mainPkId", 0L);
            // queryOne returns null when no main record matches mainPkId, which itself defaults to
            // 0, so the Optional falls back to accounting org 0.
            Long accountorg = Optional.ofNullable(
                            QueryServiceHelper.queryOne("tpo_declare_main_tsd",
                                    "accountorg",
                                    new QFilter[]{new QFilter("id", "=", mainPkId)}))
                    .map(s -> s.getLong("accountorg"))
                    .orElseGet(() -> 0L);

            // Example: in status EDIT with a main record whose accountorg is 1001, the field gets
            // 1001. In any other status the helper's default for the tax org is used. An id of 0
            // disables the field, is cached as "0", and ends the setup just below.
            Long accountOrgId = status.equals(OperationStatus.EDIT) ? accountorg : declareHelperService.getDefaultAccountOrg(taxOrg);
            this.getModel().setValue("accountorg", accountOrgId);
            this.getView().setEnable(accountOrgId.compareTo(0L) != 0, "accountorg");
            this.getPageCache().put("accountorg", String.valueOf(accountOrgId));
            if (accountOrgId == 0) {
                return;
            }
            // The share-plan check runs only when at least one of orgid, skssqq or skssqz is
            // missing from the custom parameters. With all three present, creation goes straight
            // on to the branch and resident checks.
            if (customParams.get("orgid") == null || customParams.get("skssqq") == null || customParams.get("skssqz") == null) {
                // Without both period dates no share plan can be queried, so next, export, recalc
                // and forward are hidden and the setup stops.
                if (getModel().getDataEntity().getDate("skssqq") == null || getModel().getDataEntity().getDate("skssqz") == null) {
                    this.getView().setVisible(false, "next", "exportsheet", "recalc");
                    this.getView().setVisible(false, "forward");
                    return;
                }
                DynamicObjectCollection sharePlans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                        Lists.newArrayList(taxOrg),
                        DeclareTaxType.QYSDS.getBaseTaxId(),
                        AccrualConstant.TAXSYSTEM_CHINA,
                        getModel().getDataEntity().getDate("skssqq"),
                        getModel().getDataEntity().getDate("skssqz")).getData();
                // The usable plan is the first one whose rule has a blank booktype. An empty
                // result, no such plan, or a rule whose enable flag is "0" all count as no usable
                // plan. The same test appears in propertyChanged, getTaxLimits and
                // confirmCallBack, so a change to it should be made in all four places.
                Optional<DynamicObject> jtfa = sharePlans.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
                if (sharePlans.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "TccitDeclarationPlugin_0", "taxc-tccit", new Object[0]));
                    this.getView().setVisible(false, "next", "exportsheet", "recalc");
                    this.getView().setVisible(false, "forward");
                    return;
                }

            }
        }
        // The accounting org field is visible only in "sjjt" mode. In "nssb" mode it stays hidden
        // even though the model may still hold a value.
        getView().setVisible(isSjjt, "accountorg");
        // A branch, as judged by isFzjg for the period end date, gets no draft: next and recalc
        // are hidden and an error notification ends the setup.
        boolean fzjg = OrgGroupService.isFzjg(taxOrg, endDate);
        this.getView().setVisible(!fzjg, "next");
        this.getView().setVisible(!fzjg && isNotSubmitOrAudit, "recalc");
        if (fzjg) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "TccitDeclarationPlugin_1", "taxc-tccit", new Object[0]));
            return;
        }
        // The income tax card decides residency. A missing card counts as supported, while
        // residenttype "fjmqy" hides next, recalc and refetch and shows an error.
        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(String.valueOf(taxOrg));
        this.getView().setVisible(qysdsCard == null || !"fjmqy".equals(qysdsCard.getString("residenttype")), "next");
        this.getView().setVisible((qysdsCard == null || !"fjmqy".equals(qysdsCard.getString("residenttype"))) && isNotSubmitOrAudit, "recalc", "refetch");
        if (qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("非居民企业暂不支持编制底稿", "TccitDeclarationPlugin_2", "taxc-tccit", new Object[0]));
            return;
        }
        // doCustomInAfterCreateNewData writes no_need_load_data. "true" means an overlapping draft
        // was found, so the steps are reset to the first page with no progress, and next and
        // recalc stay hidden.
        String noNeedLoadData = getView().getPageCache().get("no_need_load_data");
        if ("true".equals(noNeedLoadData)) {
            DraftStepsUtils.resetSteps(getDeclarePageMap().size(), "0", "0", getView());
            this.getView().setVisible(false, "next", "recalc");
        } else {
            this.getView().setVisible(true, "next");
            this.getView().setVisible(isNotSubmitOrAudit, "recalc");
        }
        // In the workflowview scene next is hidden whatever the earlier checks decided; loadData
        // opens page "3" directly in this scene.
        if ("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene"))) {
            this.getView().setVisible(false, "next");
        }

        // refetch ends up hidden on every path that reaches the end of creation; setBtnStatus may
        // show it again for a "sjjt" draft in status "A".
        this.getView().setVisible(false, "refetch");

    }

    /**
     * 自定义 创建时参数校验
     */
    @Override
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {

        // Asks DraftMainService.hasIntersection whether another draft for the same org, dates and
        // purpose overlaps. The outcome is cached as no_need_load_data ("true" on conflict,
        // "false" otherwise) for afterCreateNewData, and false is returned after showing the
        // service's message.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");

        DataResultVo dataResultVo = DraftMainService.hasIntersection(orgId, skssqq, skssqz, draftpurpose);
        if (!dataResultVo.getSuccess()) {
            this.getView().showErrorNotification(dataResultVo.getMessage());
            this.getView().getPageCache().put("no_need_load_data", "true");
            return false;
        } else {
            this.getView().getPageCache().put("no_need_load_data", "false");
        }
        return true;
    }

    /*
     * 核心编辑页面模型字段改变后调用
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // After the base handling, only org, skssqq, skssqz and accountorg changes are acted on;
        // changes to any other field do nothing here.
        super.propertyChanged(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose","nssb");
        boolean isSjjt = "sjjt".equals(draftpurpose);

        String name = e.getProperty().getName();
        // Org and both period dates share one path. All three values are re-read from the model
        // instead of the change set, so the checks below always see the current combination.
        if (name.equals("org") || name.equals("skssqq") || name.equals("skssqz")) {
            Long taxOrg = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
            Date startDate = (Date) this.getModel().getValue("skssqq");
            Date endDate = (Date) this.getModel().getValue("skssqz");

            if (name.equals("org")) {
                // 根据税务组织查询征收方式
                String levytype = OrgGroupService.getLevyType(taxOrg);
                // The levy type is cached because the calculation parameters, createCustomParams
                // and the export all read LEVY_TYPE from the page cache, not from the model.
                getPageCache().put(LEVY_TYPE, levytype);
                DynamicObject qysdsCard = OrgGroupService.getQysdsCard(String.valueOf(taxOrg));
                this.getView().setVisible(qysdsCard == null || !"fjmqy".equals(qysdsCard.getString("residenttype")), "next", "recalc", "refetch");
                if (qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("非居民企业暂不支持编制底稿", "TccitDeclarationPlugin_2", "taxc-tccit", new Object[0]));
                    this.getView().setVisible(false, "fastsetting", "refresh");
                    return;
                }
            }
            if (name.equals("skssqq") || name.equals("skssqz")) {
                // Only the first change row is used. A picked date is widened to the full period
                // of the first tax limit: DateRangeUtils returns startdate and enddate, and both
                // model dates are overwritten with them. An empty tax limit array leaves the
                // picked date as it is.
                Date newValue = (Date) e.getChangeSet()[0].getNewValue();
                String[] taxLimits = getTaxLimits();
                if (newValue != null && taxLimits != null && taxLimits.length > 0) {
                    // 计算根据周期可选时间范围
                    Map<String, Date> dateRange = DateRangeUtils.getDateRange(taxLimits[0], newValue);
                    this.getModel().setValue("skssqq", dateRange.get("startdate"));
                    this.getModel().setValue("skssqz", dateRange.get("enddate"));
                }
            }
            // In "sjjt" mode any org or date change resets the accounting org to the tax org's
            // default, which discards a manual choice. Default 0 disables the field and shows the
            // accounting-org error, formatted with the org name or an empty string.
            if (isSjjt) {
                // 根据税务组织带出默认核算组织
                Long defaultAccountOrg = declareHelperService.getDefaultAccountOrg(taxOrg);
                this.getModel().setValue("accountorg", defaultAccountOrg);
                this.getView().setEnable(defaultAccountOrg > 0L, "accountorg");
                this.getPageCache().put("accountorg", String.valueOf(defaultAccountOrg));
                if (defaultAccountOrg == 0) {
                    String msg = String.format(ResManager.loadKDString("计提底稿核算组织不能为空。", "TccitDeclarationPlugin_3", "taxc-tccit", new Object[0]),
                            Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getString("name")).orElse(""));
                    this.getView().showErrorNotification(msg);
                }
                // Without both dates the tab content is hidden along with navigation, export,
                // recalc and the setup buttons, and the handler stops before the branch and
                // overlap checks.
                if (getModel().getDataEntity().getDate("skssqq") == null || getModel().getDataEntity().getDate("skssqz") == null) {
                    this.getView().setVisible(false, "next", EXPORTSHEET, "recalc");
                    this.getView().setVisible(false, "forward", "fastsetting", "refresh", "tabcontent");
                    return;
                }
                // The tab content is shown before the share plan test and hidden again when no
                // usable plan is found, so a stale tab from an earlier period does not remain.
                this.getView().setVisible(true, "tabcontent");
                DynamicObjectCollection sharePlans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                        Lists.newArrayList(taxOrg),
                        DeclareTaxType.QYSDS.getBaseTaxId(),
                        AccrualConstant.TAXSYSTEM_CHINA,
                        getModel().getDataEntity().getDate("skssqq"),
                        getModel().getDataEntity().getDate("skssqz")).getData();

                Optional<DynamicObject> jtfa = sharePlans.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
                if (sharePlans.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "TccitDeclarationPlugin_0", "taxc-tccit", new Object[0]));
                    this.getView().setVisible(false, "next", EXPORTSHEET, "recalc");
                    this.getView().setVisible(false, "forward", "fastsetting", "refresh", "tabcontent");
                    return;
                }
                this.getView().setVisible(true, "tabcontent");
            }

            boolean isNotSubmitOrAudit = "A".equals(getPageCache().get("cache_billstatus"));
            // Same branch rule as in creation: a branch org loses next and recalc, and fastsetting
            // and refresh are hidden as well.
            boolean fzjg = OrgGroupService.isFzjg(taxOrg, endDate);
            this.getView().setVisible(!fzjg, "next");
            this.getView().setVisible(!fzjg && isNotSubmitOrAudit, "recalc");
            if (fzjg) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "TccitDeclarationPlugin_1", "taxc-tccit", new Object[0]));
                this.getView().setVisible(false, "fastsetting", "refresh");

                return;
            }
            // The overlap check runs only for dates that isValidDateNoMsg accepts. The result of
            // hasIntersection then decides whether next stays visible, and recalc also needs bill
            // status "A".
            if (isValidDateNoMsg(startDate, endDate)) {
                DataResultVo dataResultVo = DraftMainService.hasIntersection(String.valueOf(taxOrg), DateUtils.format(startDate), DateUtils.format(endDate), draftpurpose);
                this.getView().setVisible(dataResultVo.getSuccess(), "next");
                this.getView().setVisible(dataResultVo.getSuccess() && isNotSubmitOrAudit, "recalc");
                if (!dataResultVo.getSuccess()) {
                    this.getView().showErrorNotification(dataResultVo.getMessage());
                    this.getView().setVisible(false, "fastsetting", "refresh");
                    return;
                }
            }
            this.getView().setVisible(false, "refetch");
        }

        // An accounting org change is written straight to the stored draft bill found by draft
        // number and org, so it persists without a page save. If no bill exists yet nothing is
        // written, and a cleared field stores null.
        if (name.equals("accountorg")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            String draftnumber = (String) this.getModel().getValue("draftnumber");
            Long orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getLong("id")).orElseGet(() -> 0L);
            Long accountorgId = Optional.ofNullable(newValue).map(s -> ((DynamicObject) s).getLong("id")).orElseGet(() -> 0L);
            String draftBillName = this.getDraftBillName(draftpurpose);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(draftBillName, "accountorg", new QFilter[]{new QFilter("billno", "=", draftnumber).and(new QFilter("org", "=", orgId))});
            if (dynamicObject != null) {
                dynamicObject.set("accountorg", newValue);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }
    }

    /**
     * Confirmation text for the reset operation, warning that the existing draft data will be
     * cleared and recalculated.
     */
    @Override
    protected String getMsg() {
        return ResManager.loadKDString("重置底稿将导致原有底稿数据被清空且重新计算，是否要执行此操作？", "TccitDeclarationPlugin_40", "taxc-tccit", new Object[0]);
    }

    /**
     * The seasonal step map is installed at construction so the base class knows the pages before
     * any event runs; afterCreateNewData uses its size to reset the steps.
     */
    public TccitDeclarationPlugin() {
        super.setDeclarePageMap(TaxStepsConstant.getTccitSeasonal());
    }

    /**
     * Entered before moving to a step, but acts only when the focus page is "2". It packs org,
     * dates, job id and cached values into a map and calls dispatch, which runs the task class
     * from getTaskClassName. setAsyn("1") marks the step asynchronous, and taskEndCallBack later
     * shows page "2".
     */
    @Override
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {
        // 仅在第二页执行计算
        if (!"2".equals(draftPluginDto.getFocusPage())) {
            return;
        }

        String orgId = draftPluginDto.getOrgId();
        String startdate = draftPluginDto.getStartDate();
        String enddate = draftPluginDto.getEndDate();
        String focusPage = draftPluginDto.getFocusPage();

        Map<String, Object> params = new HashMap<>(16);
        params.put("orgid", orgId);
        params.put("startdate", startdate);
        params.put("enddate", enddate);
        params.put("focusPage", focusPage);
        // The refetch key always carries "recalc". The caller's intent travels in operateType,
        // which is "refetch" when the refetch confirmation calls this method.
        params.put("refetch", "recalc");
        params.put("jobid", this.getJobId());
        String operateType = draftPluginDto.getOperateType();
        params.put("operateType", operateType);

        // ORG_LIST must already be cached as a JSON string list; checkBeforeNextStep and the
        // refetch branch of confirmCallBack write it. Each id is parsed to Long, so a missing
        // cache entry or a non-numeric entry throws.
        List<String> orglist = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(ORG_LIST), List.class);
        params.put(ORG_LIST, orglist.stream().map(Long::parseLong).collect(Collectors.toList()));
        params.put(DECLARETYPE, getPageCache().get(DECLARETYPE));
        params.put(SHOW_NONTAX, getPageCache().get(SHOW_NONTAX));
        params.put(SHOW_TREDUCED, getPageCache().get(SHOW_TREDUCED));
        params.put(SHOW_INCRED, getPageCache().get(SHOW_INCRED));
        params.put("draftpurpose", getPageCache().get("draftpurpose"));
        params.put(LEVY_TYPE, getPageCache().get(LEVY_TYPE));
        draftPluginDto.setAsyn("1");
        dispatch(params);
    }

    /**
     * Runs when the dispatched calculation ends. The task data is a JSON map, and its orgid entry
     * is used to reopen inner page "2" with the fresh results.
     */
    @Override
    public void taskEndCallBack(TaskInfo taskInfo) {
        String data = taskInfo.getData();
        Map<String, String> customs = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
        String calcType = customs.get("calcType");
        String focusPage = customs.get("focusPage");
        String orgid = customs.get("orgid");
        showInnerTbPage("2", orgid);
    }

    @Override
    protected String getTaskClassName() {
        return SeasonalCalcTask.class.getName();
    }

    /**
     * Switching to edit status only hides refetch here; the base class decides everything else
     * about edit mode.
     */
    @Override
    protected void markEditStatus() {
        this.getView().setVisible(false, "refetch");
    }

    /**
     * Builds an EngineModel carrying the same cached values as runEngineBeforeNextStep, plus the
     * seasonal policy for the org, the model's dates parsed by stringToDate2, and the purpose. The
     * purpose defaults to "nssb" when the cache holds none.
     */
    private EngineModel createEngineModel(DraftPluginDto draftPluginDto) {
        EngineModel engineModel = new EngineModel(draftPluginDto.getOrgId(), draftPluginDto.getStartDate(), draftPluginDto.getEndDate());

        List<String> orglist = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(ORG_LIST), List.class);
        engineModel.addCustom("orglist", orglist.stream().map(Long::parseLong).collect(Collectors.toList()));
        engineModel.addCustom(DECLARETYPE, getPageCache().get(DECLARETYPE));
        engineModel.addCustom(SHOW_NONTAX, getPageCache().get(SHOW_NONTAX));
        engineModel.addCustom(SHOW_TREDUCED, getPageCache().get(SHOW_TREDUCED));
        engineModel.addCustom(SHOW_INCRED, getPageCache().get(SHOW_INCRED));
        engineModel.addCustom("draftpurpose", getPageCache().get("draftpurpose"));
        engineModel.addCustom(LEVY_TYPE, getPageCache().get(LEVY_TYPE));
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.parseLong(engineModel.getOrgId()), DateUtils.stringToDate2(engineModel.getStartDate()), DateUtils.stringToDate2(engineModel.getEndDate()), (String) engineModel.getCustom().getOrDefault("draftpurpose", "nssb"));
        engineModel.addCustom("policy", policy);
        return engineModel;
    }
    /**
     * Returns the period kind that picked dates snap to; propertyChanged uses the first element.
     * An inactive tax main record gives an empty array after an error. An existing draft derives
     * the kind from the custom-param dates. "nssb" chooses season or month from the deadline
     * setting. "sjjt" uses the passed limit when viewing a draft, otherwise the plan rule's cycle,
     * or an empty array without a usable plan.
     */
    @Override
    protected String[] getTaxLimits() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose","nssb");

        // A missing cached orgid becomes "0" so that Long.parseLong does not fail on null.
        String orgId = getPageCache().get("orgid") != null ? getPageCache().get("orgid") : "0";
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");

        TaxResult<DynamicObject> isEnableResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
        if (!isEnableResult.isSuccess()) {
            this.getView().showErrorNotification(isEnableResult.getMessage());
            return new String[0];
        }
        DynamicObject existingDraft = StatusUtils.queryOne("draft_qysdsjb", orgId, skssqq, skssqz, draftpurpose);

        if (existingDraft != null) {
            String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
            return new String[]{taxLimit};
        }
        // "month" is the result for any draftpurpose other than "nssb" and "sjjt" when no draft
        // exists yet.
        String[] taxlimit = {"month"};
        if ("nssb".equals(draftpurpose)) {
            // 根据纳税期限确定按季或按月
            Boolean isAjflag = DeadlineService.isAjsb(orgId);
            // DeadlineService.isAjsb decides the kind: true gives "season", false gives "month".
            // For example, an org with a quarterly deadline snaps a picked date to its quarter.
            taxlimit = isAjflag ? new String[]{"season"} : new String[]{"month"};
        } else if ("sjjt".equals(draftpurpose)) {
            // 查看底稿时直接使用传入的周期，否则取计提方案的周期
            if("true".equals(customParams.get("viewDraft"))){
                return new String[]{(String) customParams.get("limit")};
            }
            DynamicObjectCollection sharePlans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                    Lists.newArrayList(Long.valueOf(orgId)),
                    DeclareTaxType.QYSDS.getBaseTaxId(),
                    AccrualConstant.TAXSYSTEM_CHINA,
                    getModel().getDataEntity().getDate("skssqq"),
                    getModel().getDataEntity().getDate("skssqz")).getData();
            Optional<DynamicObject> jtfa = sharePlans.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
            if (sharePlans.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                return new String[]{};
            } else {
                return new String[]{jtfa.get().getString("ruleentity.rule.cycle")};
            }
        }
        return taxlimit;
    }



    /**
     * Template type used for draft lookups, status updates and the child page parameters;
     * confirmCallBack and setBtnStatus compare against the same literal.
     */
    @Override
    public String getTemplateType() {
        return "draft_qysdsjb";
    }
    /**
     * Builds the child page parameters for a step from the cached flags, with levy type falling
     * back to "czzs" when blank. Page "3" also receives the template type, the draft number and
     * ParentCache. refresh is "false" only when status is "3", so reaching page "3" in status "3"
     * does not reload the declaration table.
     */
    @Override
    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(SHOW_NONTAX, getPageCache().get(SHOW_NONTAX));
        customParams.put(SHOW_TREDUCED, getPageCache().get(SHOW_TREDUCED));
        customParams.put(SHOW_INCRED, getPageCache().get(SHOW_INCRED));
        customParams.put(SHOW_TECH_INCRED, getPageCache().get(SHOW_TECH_INCRED));
        customParams.put(DECLARETYPE, getPageCache().get(DECLARETYPE));
        customParams.put("draftpurpose", getPageCache().get("draftpurpose"));
        customParams.put(LEVY_TYPE, StringUtil.isNotBlank(getPageCache().get(LEVY_TYPE)) ? getPageCache().get(LEVY_TYPE) : "czzs");
        if ("3".equals(focuspage)) {
            customParams.put("templatetype", this.getTemplateType());
            customParams.put("draftnumber", this.getModel().getValue("draftnumber"));
            customParams.put("ParentCache", "true");
            customParams.put("refresh", String.valueOf(!"3".equals(status)));// refresh 表示切换到申报表后是否重新加载申报表
        }
        return customParams;
    }

    /**
     * Gate before moving on; it shows an error and returns false on the first failure. Blank dates
     * and branch orgs fail for every step. Status "1" on page "2" adds checks against the policy
     * child page and caches the org list. Page "3" checks the asset adjustment amounts.
     */
    @Override
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose","nssb");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(draftpurpose);
        // 所属税期起止不能为空
        if (StringUtil.isBlank(startdate) || StringUtil.isBlank(enddate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("所属税期起或止不能为空。", "TccitDeclarationPlugin_38", "taxc-tccit", new Object[0]));
            return false;
        }
        // An empty orgId is treated as 0 so parsing does not throw; org 0 then goes through the
        // branch check like any other id.
        boolean fzjg = OrgGroupService.isFzjg(Long.parseLong(StringUtil.isEmpty(orgId) ? "0" : orgId), DateUtils.stringToDate2(enddate));
        if (fzjg) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "TccitDeclarationPlugin_1", "taxc-tccit", new Object[0]));
            return false;
        }
        //保存后的校验
        if ("1".equals(status) && "2".equals(focusPage)) {
            // These checks read the policy child page registered under declarepageid, so that page
            // must be open whenever status "1" meets focus page "2".
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TccitDeclarationPlugin_5", "taxc-tccit", new Object[0]));
                return false;
            }
            IFormView policyview = this.getView().getView(getPageCache().get("declarepageid"));
            // 个体经营企业不支持企业所得税
            DynamicObject registertype = (DynamicObject) policyview.getModel().getValue("registertype");
            // A registertype whose longnumber begins with "400" is rejected; a missing
            // registertype passes.
            if (registertype != null && registertype.getString("longnumber").startsWith("400")){
                this.getView().showErrorNotification(ResManager.loadKDString("企业所得税功能未向个体经营企业开放，请在基础资料修改企业登记注册类型","TccitDeclarationPlugin_6", "taxc-tccit", new Object[0]));
                return false;
            }
            // 汇总组织为非纳税主体时不允许保存
            DynamicObjectCollection treeentryentity = policyview.getModel().getEntryEntity("treeentryentity");
            // Only the first row whose declaration is "2" is checked. If its tax org has
            // istaxpayer "0" in bastax_taxorg, the step fails.
            Optional<DynamicObject> first = treeentryentity.stream().filter(s -> "2".equals(s.get("declaration"))).findFirst();
            if (first.isPresent() && QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{
                    new QFilter("id", "=", first.get().get("taxorg.id")),
                    new QFilter("istaxpayer", "=", "0")})) {
                this.getView().showErrorNotification(ResManager.loadKDString("汇总组织为非纳税主体，保存失败, 请修改汇总方案。", "TccitDeclarationPlugin_7", "taxc-tccit", new Object[0]));
                return false;
            }
            // 分支机构存在被修改为禁用的税务组织的情况 不允许计算
            DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg",
                    "status,org.name as name,org.id as id",
                    new QFilter[]{new QFilter("id", "in",
                            treeentryentity.stream().map(s -> s.get("taxorg.id")).collect(Collectors.toList())),new QFilter("status", "=", "0")});
            List<Long> thirdOrgs = treeentryentity.stream().filter(e-> "312".equals(e.getString("kdqjyqylx"))).map(s -> s.getLong("taxorg.id")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
                Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
                if (exists.isPresent()) {
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "TccitDeclarationPlugin_8", "taxc-tccit", new Object[0]));
                    for (DynamicObject object : bastaxTaxorgList) {
                        builder.append(String.format(ResManager.loadKDString("【%s】", "TccitDeclarationPlugin_9", "taxc-tccit", new Object[0]), object.getString("name")));
                    }
                    builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先修改汇总方案后同步更新分支机构分摊台账"
                            , "TccitDeclarationPlugin_11", "taxc-tccit", new Object[0]));
                    this.getView().showErrorNotification(builder.toString());
                    return false;
                }
            }
            // 缓存汇总方案的组织集合
            List<String> orglist = treeentryentity.stream().map(e -> e.getString("taxorg_id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(orglist)){
                orglist.add(orgId);
            }
            getPageCache().put(ORG_LIST, SerializationUtils.toJsonString(orglist));
            // "sjjt" drafts cannot proceed without an accounting org; the message is formatted
            // with the org name, or an empty string when there is no org.
            if ("sjjt".equals(draftpurpose) && this.getModel().getValue("accountorg") == null) {
                String msg = String.format(ResManager.loadKDString("计提底稿核算组织不能为空。", "TccitDeclarationPlugin_3", "taxc-tccit", new Object[0]),
                        Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getString("name")).orElse(""));
                this.getView().showErrorNotification(msg);
                return false;
            }

            //分配占比保存前校验
            DataResultVo dataResultVo = BranchTaxbookBusinessService.checkBrankShare(Long.parseLong(orgId),
                    DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
            // The branch share check either fails, which blocks the step, or passes with a
            // message, which is shown only as a tip while the step continues.
            if (!dataResultVo.getSuccess()) {
                this.getView().showErrorNotification(dataResultVo.getMessage());
                return false;
            } else if (StringUtil.isNotBlank(dataResultVo.getMessage())) {
                this.getView().showTipNotification(dataResultVo.getMessage());
            }
        }
        // The filters match records for the org whose period starts on or after startdate and ends
        // no later than the last moment of enddate. getDayLast keeps records that end on that last
        // day.
        String declaretype = getPageCache().get(DECLARETYPE);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter startFilter = new QFilter("skssqq", ">=", DateUtils.stringToDate(startdate));
        QFilter endFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(DateUtils.stringToDate(enddate)));
        if (focusPage.equals("3")) {
            // 汇总分支机构分摊的总收入、职工薪酬和资产总额
            if ("210".equals(declaretype)) {
                DynamicObjectCollection summaryList = QueryServiceHelper.query(draftTypeObjectVo.getApportion().getNumber(), "id,income,emolument,totalassets",
                        new QFilter[]{orgFilter, startFilter, endFilter});
                BigDecimal totalIncome = BigDecimal.ZERO;
                BigDecimal totalemolument = BigDecimal.ZERO;
                BigDecimal totalassets = BigDecimal.ZERO;
                for (DynamicObject summary : summaryList) {
                    totalIncome = totalIncome.add(summary.getBigDecimal("income"));
                    totalemolument = totalemolument.add(summary.getBigDecimal("emolument"));
                    totalassets = totalassets.add(summary.getBigDecimal("totalassets"));
                }
            }
        }

        // On page "3" each asset adjustment row must have a current amount of at least 0 and at
        // least the previous amount, and the first failing row stops the step. Example: current 50
        // with previous 80 fails the second test; current -1 fails the first.
        if (focusPage.equals("3")) {
            // 校验本期纳税调整金额应大于等于0且不小于上期纳税调整金额
            DynamicObjectCollection assertAcceList = QueryServiceHelper.query(draftTypeObjectVo.getAssertAcce().getNumber(), "id,currentadjustamount,preadjustamount",
                    new QFilter[]{orgFilter, startFilter, endFilter});
            for (DynamicObject object : assertAcceList) {
                BigDecimal currentadjustamount = object.getBigDecimal("currentadjustamount");
                BigDecimal preadjustamount = object.getBigDecimal("preadjustamount");
                if (currentadjustamount.compareTo(BigDecimal.ZERO) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("本期纳税调整金额应大于等于0", "TccitDeclarationPlugin_12", "taxc-tccit", new Object[0]));
                    return false;
                }
                if (currentadjustamount.compareTo(preadjustamount) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("本期纳税调整金额应大于等于上期纳税调整金额", "TccitDeclarationPlugin_13", "taxc-tccit", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the id of the seasonal policy for the org, exact start and end dates and
     * draftpurpose, or null when none matches. The refetch branch of confirmCallBack depends on it
     * to find the policy and rebuild the org list.
     */
    @Override
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", customParams.getOrDefault("draftpurpose","nssb"));

        return QueryServiceHelper.queryOne("tccit_seasonal_policy", "id", new QFilter[]{orgFilter, skssqqzFilter,draftpurposeFilter});
    }

    /**
     * Full reset for one org and exact period. deleteAllDraftExceptAdjustData first clears
     * details, draft entries and intermediate data; then the seasonal policy for the purpose and
     * the tax adjustment records are deleted, both of which a refetch keeps.
     */
    @Override
    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        deleteAllDraftExceptAdjustData(templateType, orgId, startdate, enddate);
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", customParams.getOrDefault("draftpurpose","nssb"));
        DeleteServiceHelper.delete("tccit_seasonal_policy", new QFilter[]{orgFilter, skssqqzFilter,draftpurposeFilter});
        QFilter[] orgAndDateFilter = {new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate))};
        //纳税调增调减
        DeleteServiceHelper.delete(draftTypeObjectVo.getAdjustRecord().getNumber(), orgAndDateFilter);
    }

    /**
     * 删除季度底稿除了纳税调整表
     */
    protected void deleteAllDraftExceptAdjustData(String templateType, String orgId, String startdate, String enddate) {
        // Clears what a calculation rebuilds and keeps the adjustment records. It deletes
        // calculation detail rows for the org and exact period, then, if the draft exists, empties
        // its entryentity, resets ismodified to 0 and saves, and finally clears the intermediate
        // data. The entity names come from the DraftTypeObjectVo for the purpose.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.get("draftpurpose");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        Date startDate = DateUtils.stringToDate(startdate);
        Date endDate = DateUtils.stringToDate(enddate);
        QFilter[] orgAndDateFilter = {new QFilter("org", "=", Long.parseLong(orgId)),
                new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate))};
        //季度计算明细
        DeleteServiceHelper.delete(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), orgAndDateFilter);
        // The draft header stays; only its entries are cleared and saved, so its number, status
        // and other header fields remain.
        DynamicObject dgobject = StatusUtils.queryOne(templateType, orgId, startdate, enddate, draftpurpose);
        if (dgobject != null) {
            String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
            DynamicObject draft = BusinessDataServiceHelper.loadSingle(dgobject.get("id"), entity);
            draft.set("ismodified", 0);
            //清空底稿分录
            DynamicObjectCollection entryentity = draft.getDynamicObjectCollection("entryentity");
            entryentity.clear();
            SaveServiceHelper.save(new DynamicObject[]{draft});
        }
        //清理底稿对应的中间数据
        new ApitudeMiddService(draftTypeObjectVo).clearMiddApitude(Long.valueOf(orgId), startDate, endDate);
    }

    /**
     * Draft number prefix: "EITACCURE-" for "sjjt" and "CIT-" otherwise, followed by the draft
     * type DeclareCompanyTypeService returns for the org and formatted period end. Example: "nssb"
     * with type T gives "CIT-T". org must already be set on the model.
     */
    @Override
    protected String getNumberPrefix() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose","nssb");

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Date skssqq = (Date)this.getModel().getValue("skssqq");
        Date skssqz = (Date)this.getModel().getValue("skssqz");

        String billType = DeclareCompanyTypeService.getDgType(org.getString("id"), DateUtils.format(skssqz), "seasonal");

        return "sjjt".equals(draftpurpose) ? "EITACCURE-" + billType : "CIT-" + billType;
    }

    /**
     * Opens inner page "3" directly in the workflowview scene and page "1" otherwise, both for the
     * cached org.
     */
    @Override
    protected void loadData(Date startDate, Date endDate) {
        if ("workflowview".equals(this.getView().getFormShowParameter().getCustomParam("scene"))) {
            showInnerTbPage("3", getPageCache().get("orgid"));
        } else {
            showInnerTbPage("1", getPageCache().get("orgid"));
        }
    }

    /**
     * After the base visibility rules, a "nssb" draft whose cached declare status is "B" or "C" is
     * locked. Submit, edit, audit and setup buttons are hidden; createsbb comes back only on page
     * "3", and export is hidden on page "2". Every other case goes to setBtnStatus.
     */
    @Override
    protected void setButtonVisible(String focuspage) {
        super.setButtonVisible(focuspage);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String)customParams.getOrDefault("draftpurpose", "nssb");

        DynamicObject draft = StatusUtils.queryOne(this.getTemplateType(), getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), draftpurpose);
        // 纳税申报底稿的申报状态为 B 或 C 时隐藏编辑相关按钮
        if ("nssb".equals(draftpurpose) && draft != null && ("B".equals(getPageCache().get("cache_declarestatus")) || "C".equals(getPageCache().get("cache_declarestatus")))) {
            // The flowchart button is hidden too while the bill itself is still in status "A".
            if ("A".equals(draft.getString("billstatus"))) {
                this.getView().setVisible(false, VIEWFLOWCHART_KEY);
            }
            this.getView().setVisible(false, "submit", UNSUBMIT_KEY, "edit", AUDIT_KEY, UNAUDIT_KEY, "createsbb", "fastsetting");
            if ("3".equals(focuspage)) {
                this.getView().setVisible(true, "createsbb");
            }else if("2".equals(focuspage)){
                this.getView().setVisible(false,EXPORTSHEET);
            }
            return;
        }
        setBtnStatus(draft,focuspage);
    }

   /**
    * Limits the accounting org picker to the ids returned by the org take-relation for the current
    * tax org and the model's period. A missing org queries with id 0.
    */
   @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Long taxOrg = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
        Date startDate = (Date) this.getModel().getValue("skssqq");
        Date endDate = (Date) this.getModel().getValue("skssqz");
        // 过滤出核算到账组织关系完整的核算组织
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxOrg), startDate, endDate);

        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        customQFilters.add(new QFilter("id", "in", orgRelations));
    }


    /**
     * Creates a provision bill for the draft. The draft must not already have one, must be audited
     * ("C"), and provision item JTSX-0001 must be enabled; without a seasonal policy it returns
     * silently. Branch provisions are created first when the split applies. Then one request is
     * sent to TaxprovisionService, and on success the draft is flagged.
     */
    @Override
    protected void newJtd() {
        super.newJtd();
        ArrayList<Object> requests = new ArrayList<>();
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
        // 所得税季报生成计提单据
        String orgid = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");

        // The draft is found from the cached org, dates and purpose; the checks below read
        // generatebusinessdoc and billstatus from it.
        DynamicObject declare = queryDraftBillObject(this.getTemplateType(), orgid, skssqq, skssqz, draftpurpose);
        // 已生成计提单时不再生成
        if (declare.getString("generatebusinessdoc").equals("true")) {
            this.getView().showTipNotification(ResManager.loadKDString("该底稿已生成计提单。", "TccitDeclarationPlugin_14", "taxc-tccit", new Object[0]));
            return;
        }
        //底稿生成计提单操作仅已审核状态的支持操作。
        Object billstatus = declare.get("billstatus");
        if (!"C".equals(billstatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅允许已审核的底稿生成计提单。", "TccitDeclarationPlugin_15", "taxc-tccit", new Object[0]));
            return;
        }
        // 计提事项为启用状态判断
        DynamicObject item = QueryServiceHelper.queryOne("itp_proviston_item", "id",
                new QFilter[]{new QFilter("number", "=", "JTSX-0001"),new QFilter("enable", "=",Boolean.TRUE)});
        if (item == null) {
            this.getView().showTipNotification(ResManager.loadKDString("计提事项未启用。", "TccitDeclarationPlugin_16", "taxc-tccit", new Object[0]));
            return;
        }
        DynamicObject seasonalPolicy = SeasonalPolicyService.getPolicy(Long.valueOf(orgid), DateUtils.stringToDate2(skssqq),DateUtils.stringToDate2(skssqz),draftpurpose);
        if (null ==  seasonalPolicy){
            return;
        }
        // 汇总分摊 计提金额处理
        if (branchCalcPageService.checkBeforeCalcSplit(seasonalPolicy.getString("draftpurpose"),
                seasonalPolicy.getString("declaretype"),
                seasonalPolicy.getString("levytype"),
                "A")
                && (seasonalPolicy.getString("declaretype").equals("210") || seasonalPolicy.getString("declaretype").equals("220") || seasonalPolicy.getString("declaretype").equals("230")) && "czzs".equals(seasonalPolicy.getString("levytype"))){
            // Reached only when the split pre-check passes for status "A", declaretype is 210, 220
            // or 230, and levytype is "czzs". Each split row's branch org needs a default
            // accounting org. The first branch without one stops the whole operation with a tip
            // naming it, before any provision is created.
            DynamicObject[] branchOrgArray = BusinessDataServiceHelper.load("tccit_seasonal_split_sjjt", "branchorgid,branchybtse,org,draftnumber,skssqq,skssqz", new QFilter[]{new QFilter("draftnumber", "in", declare.getString("billno"))});
            for (DynamicObject dynamicObject : branchOrgArray) {
                Long accountingOrgId = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(dynamicObject.getDynamicObject("branchorgid").getLong("id")).getData();
                if (null == accountingOrgId ) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("【%s】计提核算组织不能为空",
                                    "TccitDeclarationPlugin_17", "taxc-tccit", new Object[0]),
                            dynamicObject.getDynamicObject("branchorgid").getString("name")));
                    return;
                }
            }
            // Branch provisions are created for this single draft before the main request, so a
            // failure of the main request below does not undo them.
            QysdsjbCreateProvisionServiceImpl qysdsjbCreateProvisionService = new QysdsjbCreateProvisionServiceImpl();
            qysdsjbCreateProvisionService.createBranchProvision(AccrualListEnum.QYSDSJB,Collections.singletonList(declare));
        }
        String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
        DynamicObject draftBill = BusinessDataServiceHelper.loadSingle(declare.get("id"),
                entity);
        // The request list holds one map from createParams. It is serialized to JSON for
        // createTaxprovision, and the JSON reply is read back as BaseResult.
        requests.add(createParams(draftBill, item));
        String response = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb",
                "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(requests)});
        BaseResult result = SerializationUtils.fromJsonString(response, BaseResult.class);
        // On OK the draft is marked generatebusinessdoc and saved, view and delete of the
        // provision bill are enabled, new creation and unaudit are disabled, and an operation log
        // is written. Any other code only shows the returned message and leaves the draft
        // unchanged.
        if (result.getCode().equals(BaseResult.OK)) {
            List<Map<String, String>> createdBills = (List<Map<String, String>>) result.getData();
            String billno = draftBill.getString("billno");

            //更新底稿 生成计提单状态
            draftBill.set("generatebusinessdoc", true);
            SaveServiceHelper.save(new DynamicObject[]{draftBill});
            this.getView().showSuccessNotification(ResManager.loadKDString("生成计提单成功。", "TccitDeclarationPlugin_18", "taxc-tccit", new Object[0]));
            this.getView().setVisible(false, VIEWFLOWCHART_KEY);
            this.getView().setEnable(false, "newjtd", UNAUDIT_KEY);
            this.getView().setEnable(true, CHECKJTD_KEY, DELETEJTD_KEY);

            //添加操作履历
            String operateDescription = String.format(ResManager.loadKDString("编号%s，生成计提单成功", "TccitDeclarationPlugin_19", "taxc-tccit", new Object[0]), billno);
            OperatorDialogUtils.operateDialog("qysds", "tccit_sjjt_list",
                    ResManager.loadKDString("生成计提单", "TccitDeclarationPlugin_20", "taxc-tccit", new Object[0]),
                    operateDescription,
                    draftBill.getLong("org.id"));
        } else {
            this.getView().showErrorNotification(result.getMessage());
        }
    }

    /**
     * Maps a draft to one provision request. total is bqybtse of the first entry, or 0 when there
     * are no entries; the map also holds fixed codes for taxtype, taxsystem and coins, the org and
     * accountorg ids, the period dates, the entity type and number, and the current user as
     * creator and modifier. accountorg must be set on the draft.
     */
    public Map<String, Object> createParams(DynamicObject draftBill, DynamicObject item) {
        Map<String, Object> map = new HashMap<>(16);

        List<DynamicObject> entryentity = (List<DynamicObject>) draftBill.get("entryentity");
        if (entryentity.size() > 0) {
            Object bqybtse = entryentity.get(0).get("bqybtse");
            map.put("total", bqybtse);
        } else {
            map.put("total",new BigDecimal(0));
        }
        DynamicObject org = (DynamicObject) draftBill.get("org");
        DynamicObject accountorg = (DynamicObject) draftBill.get("accountorg");
        String billno = draftBill.getString("billno");
        String userId = RequestContext.get().getUserId();
        map.put("taxtype", 3);
        map.put("taxsystem", 1);
        map.put("coins", 1);
        map.put("provistonitem", item.get("id"));
        map.put("taxorg", org.getLong("id"));
        map.put("accountorg", accountorg.getLong("id"));
        map.put("startdate", draftBill.get("skssqq"));
        map.put("enddate", draftBill.get("skssqz"));
        String draftpurpose = draftBill.getString("draftpurpose");
        String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
        map.put("entitytype", entity);
        map.put("entitynumber", billno);
        map.put("creator", userId);
        map.put("modifier", userId);
        map.put("entrydate", draftBill.get("skssqz"));
        return map;
    }
    /**
     * Field key of the attachment panel, supplied to the base draft plugin.
     */
    @Override
    public String getAttachmentFieldName() {
        return "attachmentpanelap";
    }

    /**
     * Container key of the attachment panel, paired with getAttachmentFieldName.
     */
    @Override
    public String getAttachmentPanelName() {
        return "flexpanelapat";
    }
    // 确认回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Handles answers to the confirmation dialogs, and only on Yes. recalc runs the base
        // reset, logs it, and for a "sjjt" draft rechecks the share plan. refetch keeps the policy
        // and adjustment data, deletes the other engine data, rebuilds the org list and reruns the
        // calculation.
        String callBackId = e.getCallBackId();
        if ("recalc".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            super.confirmCallBack(e);
            String orgId = getPageCache().get("orgid");
            String draftpurpose = this.getDraftpurpose();
            String templateType = this.getTemplateType();
            String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
            String operateDescription = String.format(ResManager.loadKDString("编号%s，重新计算成功", "TccitDeclarationPlugin_21", "taxc-tccit", new Object[0]), getModel().getValue("draftnumber"));
            OperatorDialogUtils.operateDialog("qysds", entity, ResManager.loadKDString("重新计算", "TccitDeclarationPlugin_22", "taxc-tccit", new Object[0]), operateDescription, StringUtil.isNotEmpty(orgId) ? Long.parseLong(orgId) : RequestContext.get().getOrgId());
            // After a "sjjt" recalc the share plan is tested again, and without a usable plan
            // navigation, export and recalc are hidden. The reset itself has already run by then.
            if (templateType.equals("draft_qysdsjb") && draftpurpose.equals("sjjt")) {
                DynamicObjectCollection sharePlans = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                        Lists.newArrayList(Long.valueOf(orgId)),
                        DeclareTaxType.QYSDS.getBaseTaxId(),
                        AccrualConstant.TAXSYSTEM_CHINA,
                        getModel().getDataEntity().getDate("skssqq"),
                        getModel().getDataEntity().getDate("skssqz")).getData();
                Optional<DynamicObject> jtfa = sharePlans.stream().filter(s -> StringUtil.isBlank(s.getString("ruleentity.rule.booktype"))).findFirst();
                if (sharePlans.size() == 0 || !jtfa.isPresent() || jtfa.get().getString("ruleentity.rule.enable").equals("0")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "TccitDeclarationPlugin_0", "taxc-tccit", new Object[0]));
                    this.getView().setVisible(false, "next", EXPORTSHEET, "recalc");
                    this.getView().setVisible(false, "forward");
                }
            }
        }
        // Refetch works only on cached values. Without a cached org it stops with an error before
        // anything is deleted.
        if ("refetch".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            String orgId = getPageCache().get("orgid");
            String startdate = getPageCache().get("skssqq");
            String enddate = getPageCache().get("skssqz");
            String draftpurpose = getPageCache().get("draftpurpose");
            if(orgId == null){
                getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。","TccitMainPlugin_11","taxc-tccit",new Object[]{}));
                return;
            }
            String templateType = this.getTemplateType();
            EngineHandler handler = EngineHandlerFactory.createHandler(TemplateEnum.getEnumByDraftType(templateType).getDeclareType());
            EngineModel engineModel = this.getEngineModel(orgId, startdate, enddate, draftpurpose);
            engineModel.addCustom("operateType", "refetch");
            List<IEngine> engineList =  handler.getEngineList();
            // Every engine except SeasonalPolicyEdit deletes its data for the model, so the policy
            // record and its tree entries survive and can rebuild the org list below.
            engineList.forEach(engine -> {
                if (!(engine instanceof SeasonalPolicyEdit)){
                    engine.deleteData(engineModel);
                }
            });
            deleteAllDraftExceptAdjustData(templateType, orgId, startdate, enddate);
            // 记录重新取数操作
            getPageCache().put("operateType","refetch");
            String newFocusPage = "2";
            String status = StatusUtils.getStatus(this.getTemplateType(), orgId, startdate, enddate, draftpurpose);
            // 查询当期季度政策
            DynamicObject policyRow = this.queryDynamicObject(null,
                     this.getTemplateType(),
                     orgId,
                    startdate,
                    enddate);
            // Without a policy row the org list cannot be rebuilt, so the refetch fails with an
            // exception after the engine data has already been deleted.
            if (policyRow == null) {
                throw new KDBizException("Org Params Error!");
            }
            Long policyId = policyRow.getLong("id");
            DynamicObject policy = BusinessDataServiceHelper.loadSingle(policyId,
                    "tccit_seasonal_policy");
            DynamicObjectCollection orgcol = policy.getDynamicObjectCollection("treeentryentity");
            // The org list comes from the stored policy's tree entries; an empty list falls back
            // to the current org, as in checkBeforeNextStep.
            List<String> orglist = new ArrayList<>(16);
            if (CollectionUtils.isNotEmpty(orgcol)){
                orglist = orgcol.stream().map(el -> el.getString("taxorg_id")).collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(orglist)){
                orglist.add(orgId);
            }
            getPageCache().put(ORG_LIST, SerializationUtils.toJsonString(orglist));
            // Calls runEngineBeforeNextStep with focus page "2" and operate type "refetch", so the
            // calculation is dispatched. It then moves the status to page "2", flags the policy
            // child page with isfetchData, and refreshes and pushes that page. Any exception is
            // rethrown as KDBizException with the original message appended.
            try {
                //重新计算底稿
                runEngineBeforeNextStep(new DraftPluginDto(orgId,
                        startdate,
                        enddate,
                        status,
                        newFocusPage,
                        "refetch"));
                StatusUtils.updateStatus(this.getTemplateType(), orgId, startdate, enddate, newFocusPage, draftpurpose);
                String pageid = getPageCache().get("declarepageid");
                IFormView childView = this.getView().getView(pageid);
                Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
                customParams.put("isfetchData", Boolean.TRUE.toString());
                childView.invokeOperation("refresh");
                childView.updateView();
                getView().sendFormAction(childView);
            } catch (Exception t) {
                throw new KDBizException("Run Engine Params Error Or Refresh Error." + t.getMessage());
            }
        }
    }

    /**
     * Cached draftpurpose, defaulting to "nssb"; setBtnStatus and the recalc branch use it instead
     * of the form's custom parameters.
     */
    private String getDraftpurpose() {
        return getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb" ;
    }

    /**
     * 税务组织为空或不可用时不执行点击
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar clicks reach the base handler only when an org is set and its tax main record is
        // available; otherwise an error is shown and the click is dropped.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空", "TccitDeclarationPlugin_23", "taxc-tccit", new Object[0]));
            return;
        }
        TaxResult<DynamicObject> isEnableResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if (!isEnableResult.isSuccess()) {
            this.getView().showErrorNotification(isEnableResult.getMessage());
            return;
        }
        super.itemClick(evt);
    }

    /**
     * Applies the same org checks as itemClick to operations, but cancels them through
     * args.setCancel so the platform does not run them.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //税务组织为空或不可用时取消操作
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税务组织不能为空", "TccitDeclarationPlugin_23", "taxc-tccit", new Object[0]));
            args.setCancel(true);
            return;
        }
        TaxResult<DynamicObject> isEnableResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if (!isEnableResult.isSuccess()) {
            this.getView().showErrorNotification(isEnableResult.getMessage());
            args.setCancel(true);
            return;
        }
    }

    /**
     * Runs after the base handling. The draft is re-read from the cached org, dates and purpose,
     * so setBtnStatus sees the status left by submit, unsubmit, audit or unaudit. The provision
     * keys view or delete the bill, fastsetting opens the rule list, and other keys do nothing
     * here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
        String orgid = getPageCache().get("orgid");
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        String focuspage = getPageCache().get("focuspage");
        DynamicObject draft = queryDraftBillObject(this.getTemplateType(), orgid, skssqq, skssqz, draftpurpose);
        switch (itemKey) {
            case "submit":
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                setBtnStatus(draft,focuspage);
                break;
            case CHECKJTD_KEY:
                checkJtd(draft);
                break;
            case DELETEJTD_KEY:
                deleteJtd(draft);
                break;
            case "fastsetting":
                openRule();
                break;
        }
    }
    /**
     * Opens the rule group template tree list in a new main tab, passing the cached org and rule
     * type "private".
     */
    private void openRule(){
        Map<String,Object> customParams = new HashMap<>();
        String orgId = getPageCache().get("orgid");
        customParams.put("orgid",orgId);
        customParams.put("ruletype","private");
        PageShowCommon.showBillList("bos_templatetreelist", ShowType.MainNewTabPage,"tccit_yj_rule_group",this.getView(),customParams,null);
    }
    /**
     * Deletes the provision bill linked by the draft's billno, but only while that bill is in
     * status "A". After deletion, creation and unaudit are enabled again, view and delete are
     * disabled, and an operation log is written. A null draft does nothing.
     */
    private void deleteJtd(DynamicObject draft) {
        if (draft != null) {
            DynamicObject jtdObject = DraftMainService.queryJtd(draft.getString("billno"));
            if (jtdObject == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前数据未生成计提单", "TccitDeclarationPlugin_24", "taxc-tccit", new Object[0]));
                return;
            }
            if (!"A".equals(jtdObject.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("只有暂存的全部计提单可以删除", "TccitDeclarationPlugin_25", "taxc-tccit", new Object[0]));
                return;
            } else {
                DraftMainService.deleteJtd(draft);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("删除计提单成功", "TccitDeclarationPlugin_26", "taxc-tccit", new Object[0]));
            this.getView().setVisible(true, VIEWFLOWCHART_KEY);
            this.getView().setEnable(true, UNAUDIT_KEY, "newjtd");
            this.getView().setEnable(false, CHECKJTD_KEY, DELETEJTD_KEY);

            //添加操作履历
            String operateDescription = String.format(ResManager.loadKDString("编号%s，删除计提单成功", "TccitDeclarationPlugin_27", "taxc-tccit", new Object[0]), draft.getString("billno"));
            OperatorDialogUtils.operateDialog("qysds", "tccit_sjjt_list",
                    ResManager.loadKDString("删除计提单", "TccitDeclarationPlugin_28", "taxc-tccit", new Object[0]),
                    operateDescription,
                    draft.getLong("org"));
        }
    }

    /**
     * Opens the provision bill list for the draft's org, taxsystem and billno; a null draft does
     * nothing.
     */
    private void checkJtd(DynamicObject draft) {
        if (draft != null) {
            openProvistonBillPage(draft.getString("org"), draft.getString("taxsystem"), draft.getString("billno"));
        }
    }

    /**
     * Opens the itp_proviston_taxes list in a new main tab, passing the draft billno, org,
     * taxsystem, the current app id and the isFromDraft flag as custom parameters.
     */
    private void openProvistonBillPage(String orgId, String taxsystem,String draftBillNo) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String appid = formShowParameter.getAppId();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParams = Maps.newHashMap();
        customParams.put("isFromDraft", Boolean.TRUE.toString());
        customParams.put("entitynumber", draftBillNo);
        customParams.put("orgId", orgId);
        customParams.put("taxsystem", taxsystem);
        customParams.put("appid", appid);
        listShowParameter.setCustomParams(customParams);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Sets the buttons from the draft's bill status and the focus page. In "sjjt", status A allows
     * recalc and refetch, while B and C show the provision buttons, enabled according to
     * generatebusinessdoc. In "nssb", the provision buttons are hidden; A shows recalc, plus
     * createsbb and export on page "3", and B and C show export only on page "3". With no draft,
     * submit and audit are hidden.
     */
    private void setBtnStatus(DynamicObject draft,String focuspage){
        if(this.getTemplateType().equals("draft_qysdsjb")&&this.getDraftpurpose().equals("sjjt")){
            this.getView().setVisible(false, "createsbb","fastsetting");
            if (draft != null) {
                String billstatus = draft.getString("billstatus");
                if("3".equals(focuspage)){
                    this.getView().setVisible(true,"exportsheet");
                }else {
                    this.getView().setVisible(false,"exportsheet");
                }
                if ("A".equals(billstatus)) {
                    this.getView().setVisible(true, "recalc", "refetch");
                    this.getView().setVisible(false, "edit", "newjtd", CHECKJTD_KEY, DELETEJTD_KEY);
                    if ("1".equals(focuspage)) {
                        this.getView().setVisible(true,"fastsetting");
                    } else if ("2".equals(focuspage)) {
                        this.getView().setVisible(false,"fastsetting");
                    }
                }
                // In status B, newjtd is visible but disabled, and viewing or deleting the
                // provision bill is enabled only when generatebusinessdoc is not "false".
                if ("B".equals(billstatus)) {
                    this.getView().setVisible(true, "newjtd", CHECKJTD_KEY, DELETEJTD_KEY);
                    this.getView().setVisible(false, "recalc", "refetch");
                    this.getView().setEnable(false, "newjtd");
                    if (draft.getString("generatebusinessdoc").equals("false")) {
                        this.getView().setEnable(false, CHECKJTD_KEY, DELETEJTD_KEY);
                    } else {
                        this.getView().setEnable(true, CHECKJTD_KEY, DELETEJTD_KEY);
                    }
                }
                if ("C".equals(billstatus)) {
                    this.getView().setVisible(true, "newjtd", CHECKJTD_KEY, DELETEJTD_KEY);
                    this.getView().setVisible(false, "recalc", "refetch");

                    // In status C, newjtd stays enabled until a bill exists. After that, unaudit
                    // is disabled and the flowchart is hidden, matching what newJtd sets on
                    // success.
                    if (draft.getString("generatebusinessdoc").equals("false")) {
                        this.getView().setVisible(true, VIEWFLOWCHART_KEY);
                        this.getView().setEnable(true, "newjtd");
                        this.getView().setEnable(false, CHECKJTD_KEY, DELETEJTD_KEY);
                    } else {
                        this.getView().setVisible(false, VIEWFLOWCHART_KEY);
                        this.getView().setEnable(true, CHECKJTD_KEY, DELETEJTD_KEY);
                        this.getView().setEnable(false, "newjtd", UNAUDIT_KEY);
                    }
                }
            } else {
                this.getView().setVisible(false, "submit", UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY);
            }
            // Pages "1" and "3" never show refetch in "sjjt" mode, which overrides the status A
            // rule above.
            if (Arrays.asList(new String[]{"1", "3"}).contains(focuspage)){
                this.getView().setVisible(false, "refetch");
            }
        }
        if (this.getTemplateType().equals("draft_qysdsjb") && this.getDraftpurpose().equals("nssb")) {
            this.getView().setVisible(false, "newjtd", CHECKJTD_KEY, DELETEJTD_KEY);
            if (draft != null) {
                String billstatus = draft.getString("billstatus");
                if ("A".equals(billstatus)) {
                    // For "nssb" status A, page "3" gives access to createsbb and export, and
                    // other pages hide them; fastsetting appears only on page "1".
                    if ("3".equals(focuspage)) {
                        this.getView().setVisible(true, "recalc", "createsbb","exportsheet");
                        this.getView().setVisible(false, "edit");
                    } else {
                        this.getView().setVisible(true, "recalc");
                        this.getView().setVisible(false, "edit", "createsbb","exportsheet");
                        if("1".equals(focuspage)){
                            this.getView().setVisible(true,"fastsetting");
                        }else if("2".equals(focuspage)){
                            this.getView().setVisible(false,"fastsetting");
                        }
                    }
                }
                if ("B".equals(billstatus)) {
                    this.getView().setVisible(true, "createsbb");
                    this.getView().setVisible(false, "exportsheet", "recalc", "refetch");
                    if("3".equals(focuspage)){
                        this.getView().setVisible(true,"exportsheet");
                    }
                }
                if ("C".equals(billstatus)) {
                    this.getView().setVisible(true, "createsbb");
                    this.getView().setVisible(false, "exportsheet", "recalc", "refetch");
                    if("3".equals(focuspage)){
                        this.getView().setVisible(true,"exportsheet");
                    }
                }
            } else {
                this.getView().setVisible(false, "submit", UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY);
            }
        }
    }
    /*
    导出表单
     */
    public void export() {
        // Public export entry; all the work is done in exportQysds.
        exportQysds();
    }

    private void exportQysds(){
        // Builds the overview workbook. It reads the number, org and dates from the model,
        // collects calculation data from the draft child page, adds split data unless the levy
        // type is "hdzs", then creates the file from a stored template and opens its URL. org must
        // be set on the model.
        String draftnumber = (String) this.getModel().getValue("draftnumber");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String orgName = org.getString("name");
        String skssqq = DateUtils.format((Date) this.getModel().getValue("skssqq"));
        String  skssqz = DateUtils.format((Date) this.getModel().getValue("skssqz"));


        // 组装导出数据，子页面不存在时不导出
        Map<String, String> excelData = createExcelData(draftnumber, orgName, skssqq, skssqz);
        // Without an open draft child page createExcelData returns null and nothing is exported.
        if (excelData == null)
            return;

        DynamicObject templateObject = TemplateUtils.getTemplateObjectById("qysds_draft_calc", "1752074145069661184");
        String jsonString = templateObject.getString("content_tag");

        String levyType = getPageCache().get(LEVY_TYPE);
        Map<String, String> sheetNameMap = new HashMap<>();
        // sheet2 starts hidden. createTaxAmountSplitZLBExcelData clears this list only after its
        // checks pass, so the split sheet appears only in that case.
        List<String> hidedSheetList = new ArrayList<String> (1);
        hidedSheetList.add("sheet2");
        if("hdzs".equals(levyType)){
            sheetNameMap.put("sheet1",ResManager.loadKDString("纳税总览表（核定征收预缴底稿）", "TccitDeclarationPlugin_32", "taxc-tccit", new Object[0]));
        }else{
            // The form's own custom parameter map is filled with orgid and the formatted dates,
            // because the split lookup reads them from the map it is given.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("orgid",org.getString("id"));
            customParams.put("skssqq",skssqq);
            customParams.put("skssqz",skssqz);
            createTaxAmountSplitZLBExcelData(customParams,excelData,hidedSheetList);
            sheetNameMap.put("sheet1",ResManager.loadKDString("税额计算总览表", "TccitDeclarationPlugin_33", "taxc-tccit", new Object[0]));
            sheetNameMap.put("sheet2",ResManager.loadKDString("税额分摊总览表", "TccitDeclarationPlugin_34", "taxc-tccit", new Object[0]));
        }
        String name = ResManager.loadKDString("纳税总览表", "TccitDeclarationPlugin_35", "taxc-tccit", new Object[0]);
        // File name pattern: draft number, org name, start and end joined by "～", and the
        // localized overview name, each separated by "_".
        String fileName = draftnumber + "_" + orgName + "_" + skssqq + "～" + skssqz+ "_" + name;

        // The two listed entries match the numbered key prefixes written by createExcelData and
        // createTaxAmountSplitZLBExcelData.
        String url = ExcelUtils.createExcelFile( excelData,  jsonString, fileName, Arrays.asList(new String[]{"tccit_seasonal_calc_det#1","tccit_seasonal_split_sjjt#1"}), sheetNameMap,hidedSheetList);
        String serviceAppId = getView().getFormShowParameter().getServiceAppId();
        String entityNum = "tccit_seasonal_declare";
        // The generated URL is registered in the temporary file permission cache for the service
        // app and entity before it is opened.
        PermissionUtils.putTempFilePermissionCache(url,serviceAppId,entityNum , "4730fc9f000004ae");
        getView().openUrl(url);
    }



    private Map<String, String> createExcelData(String draftnumber, String orgName, String skssqq, String skssqz) {
        // Flattens header values and the child draft page into string keys for the template: fixed
        // keys for the header and summary fields, then itemno, name and sumamount keys per entry
        // row, counted from 1. Example: the second row writes tccit_seasonal_calc_det_2_itemno,
        // _2_name and _2_sumamount. Returns null when the page under draftPageId is not open.
        Map<String, String> excelData = new HashMap<>(160);
        excelData.put("draftnumber", draftnumber);
        excelData.put("org", orgName);
        excelData.put("skssqq", skssqq);
        excelData.put("skssqz", skssqz);

        IFormView childView = this.getView().getView(getPageCache().get("draftPageId"));
        if (childView == null) {
            return null;
        }
        IDataModel childModel = childView.getModel();
        String entryEntityName = getPageCache().get("entryEntityName");
        DynamicObjectCollection col = childModel.getEntryEntity(entryEntityName);
        // matchsmall is written as the localized yes or no, and the average values go through
        // DataFormat.formatMicrometer after String.valueOf.
        Boolean matchsmall = (Boolean) childModel.getValue("matchsmall");
        BigDecimal peopleavg = (BigDecimal) childModel.getValue("peopleavg");
        BigDecimal assetsavg = (BigDecimal) childModel.getValue("assetsavg");
        excelData.put("businesstype", getbusinessTypeName(childView, childModel));
        String yes = ResManager.loadKDString("是", "TccitDeclarationPlugin_36", "taxc-tccit", new Object[0]);
        String no = ResManager.loadKDString("否", "TccitDeclarationPlugin_37", "taxc-tccit", new Object[0]);
        excelData.put("matchsmall", matchsmall == true ? yes : no);
        excelData.put("peopleavg", DataFormat.formatMicrometer(String.valueOf(peopleavg)));
        excelData.put("assetsavg", DataFormat.formatMicrometer(String.valueOf(assetsavg)));
        int idx = 1;
        for (DynamicObject object : col) {
            String itemnoKey = "tccit_seasonal_calc_det_" + idx + "_itemno";
            String nameKey = "tccit_seasonal_calc_det_" + idx + "_name";
            String sumamountKey = "tccit_seasonal_calc_det_" + idx + "_sumamount";
            excelData.put(itemnoKey, object.getString("itemno"));
            excelData.put(nameKey, object.getString("name"));
            excelData.put(sumamountKey, DataFormat.formatMicrometer(object.getString("sumamount")));
            idx = idx + 1;
        }
        return excelData;
    }

    /**
     * Adds split rows to the export map. It returns the map unchanged when the split pre-check
     * fails for the cached declare and levy types, or when the first branch share bill has
     * participation set. Otherwise it unhides every sheet and writes numbered seq, branch name,
     * ratios and tax amounts for each split row. The map passed in is both filled and returned.
     */
    private Map<String, String> createTaxAmountSplitZLBExcelData(Map<String, Object> customParams,Map<String, String> excelData, List<String> hidenSheetList) {
       /*
        税款分摊总览表
        */
        //将数据添加进去
        customParams.put(DECLARETYPE, getPageCache().get(DECLARETYPE));
        customParams.put(LEVY_TYPE, getPageCache().get(LEVY_TYPE));
        if (!branchCalcPageService.checkBeforeCalcSplit(customParams)){
            return excelData;
        }
        EngineModel model = new EngineModel(String.valueOf(customParams.get("orgid")), (String) customParams.get("skssqq"), (String) customParams.get("skssqz"));
        List<DynamicObject> branchShareBills = apportionService.getBranchShareBills(model);
        if (CollectionUtils.isNotEmpty(branchShareBills) && branchShareBills.get(0).getBoolean("participation")){
            return excelData;
        }
        // Clearing the hidden list is what makes sheet2 visible in exportQysds, which passes this
        // same list to ExcelUtils.
        hidenSheetList.clear();
        DynamicObject[] splitCollection = branchCalcPageService.loadSeasonalSplitSjjtCollection(customParams);
        int idx = 1;
        for (DynamicObject dynamicObject : splitCollection) {
            excelData.put("tccit_seasonal_split_sjjt_" + idx + "_seq", String.valueOf(idx));
            excelData.put("tccit_seasonal_split_sjjt_" + idx + "_branchorgid", dynamicObject.getDynamicObject("branchorgid").getString("name"));
            //分摊比例：等于0 格式化，否则原样输出
            excelData.put("tccit_seasonal_split_sjjt_" + idx + "_branchspiltratio", dynamicObject.getBigDecimal("branchspiltratio").compareTo(BigDecimal.ZERO) == 0 ? DataFormat.formatMicrometer(dynamicObject.getString("branchspiltratio")) : dynamicObject.getString("branchspiltratio"));
            excelData.put("tccit_seasonal_split_sjjt_" + idx + "_branchybtse", DataFormat.formatMicrometer(dynamicObject.getString("branchybtse")));
            excelData.put("tccit_seasonal_split_sjjt_" + idx + "_branchreductionratio", DataFormat.formatMicrometer(dynamicObject.getString("branchreductionratio")));
            excelData.put("tccit_seasonal_split_sjjt_" + idx + "_branchreductiontax", DataFormat.formatMicrometer(dynamicObject.getString("branchreductiontax")));
            excelData.put("tccit_seasonal_split_sjjt_" + idx + "_sjybtsdse", DataFormat.formatMicrometer(dynamicObject.getString("sjybtsdse")));
            idx = idx + 1;
        }
        return excelData;
    }

    /**
     * Turns the stored businesstype combo value into its localized display name by matching the
     * combo items of the child page control. An unmatched value gives an empty string.
     */
    private String getbusinessTypeName(IFormView childView,IDataModel childModel){
        String businesstype = (String) childModel.getValue("businesstype");
        ComboEdit comboEdit = childView.getControl("businesstype");
        ComboProp property = (ComboProp) comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        return comboItems.stream().filter(e -> businesstype.equals(e.getValue()))
                .map(e -> e.getName().getLocaleValue()).findFirst().orElse("");
    }
}
