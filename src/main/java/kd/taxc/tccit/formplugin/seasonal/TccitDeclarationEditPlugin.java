/*
 * Runs the edit form of a declaration report: it works out a declare company type from the org and
 * period end, shows one of two panel sets, and fills summary fields such as bqybtse, bqjmse and
 * bqynssde from stored report rows, then writes the payable amount back to the tctb_declare_main
 * record. Which fields are read depends on the templateid and cache_sbbid page-cache values and,
 * for type "311", on the parent org's report. Edits to either period date snap both dates to a
 * season or month range chosen by getTaxLimits, except while the INIT_START_AND_END_DATE flag is
 * "true". The page cache is the shared state: orgid, skssqq and skssqz are stored there as strings
 * and read by almost every method.
 */
package kd.taxc.tccit.formplugin.seasonal;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPluginNew;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.sbb.SbbQueryService;
import kd.taxc.tccit.common.utils.DateRangeUtils;

/**
 * The private getters that build summary amounts are called from calStaticData; getCurrentSbbid is
 * also used by updateTaxDeclareMain.
 */
public class TccitDeclarationEditPlugin extends AbstractDeclareReportPluginNew {

    /**
     * Default template type; it is also the report type used when looking up the current and
     * parent report ids.
     */
    private static final String TEMPLATE_TYPE = "qysdsjb";
    /**
     * Template type returned when the org's card has levytype "hdzs"; under it, propertyChanged
     * rejects orgs with residenttype "fjmqy".
     */
    private static final String TEMPLATE_TYPE_HDZS = "qysds_hdzs_jb";
    /**
     * Declare company types that show panels 30, 32 and 34 and report sjlre as taxable income
     * under the generic template.
     */
    private static final Set<String> NON_BRANCH_TYPES = Sets.newHashSet("100","210","220","230");
    /**
     * Page-cache key whose value "true" stops propertyChanged from snapping the period dates while
     * orgCheckResultHandle re-initialises them.
     */
    public static final String INIT_START_AND_END_DATE = "initStartAndEndDate";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 根据申报日期和组织判断申报企业类型
        String orgid = getPageCache().get("orgid");
        String endDate = getPageCache().get("skssqz");
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, endDate);
        setVisibleOrHide(declareCompanyType);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Only the save button is guarded; every other item key goes straight to the parent
        // handler.
        if ("save".equals(key)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // With no org selected the check is skipped and save proceeds to the parent.
            if (null != org && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","TccitDeclarationEditPlugin_0", "taxc-tccit", new Object[0]));
                // Cancelling and returning here keeps the parent's save handling from running for
                // an unusable org.
                evt.setCancel(true);
                return;
            }
        }
        super.beforeItemClick(evt);
    }

    @Override
    public void loadData(Date startDate, Date endDate, Boolean needMsg) {
        // The caller's needMsg argument is discarded and FALSE is passed every time.
        super.loadData(startDate, endDate, Boolean.FALSE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is looked at, so a batch change is handled by its
        // first row.
        ChangeData change = e.getChangeSet()[0];
        // 监听申报日期开始结束变化，调整申报期间取值的问题
        if (name.equals("skssqq") || name.equals("skssqz")) {
            String initStartAndEndDate = getPageCache().get(INIT_START_AND_END_DATE);
            // While the flag is "true" the dates written by initStartAndEndDate are kept as they
            // are; otherwise each new date is replaced by the range around it.
            if (!"true".equals(initStartAndEndDate)) {
                Date newValue = (Date) change.getNewValue();
                if (newValue != null) {
                    // getTaxLimits yields a single element, "season" or "month", which sets the
                    // length of the range; a cleared date (null) is left unchanged.
                    Map<String, Date> dateRange = DateRangeUtils.getDateRange(getTaxLimits()[0], newValue);
                    this.getModel().setValue("skssqq", dateRange.get("startdate"));
                    this.getModel().setValue("skssqz", dateRange.get("enddate"));
                }
            }
        }
        // 申报开始日期或组织变化时交由父类处理
        if (name.equals("skssqq") || name.equals("org")) {
            super.propertyChanged(e);
        }

        if (name.equals("org")) {
            // 核定征收模板下，非居民企业组织不允许选择
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            String templateType = this.getTemplateType();
            if (TEMPLATE_TYPE_HDZS.equals(templateType)) {
                // A cleared org is looked up with id "0" rather than skipped.
                DynamicObject qysdsCard = OrgGroupService.getQysdsCard(newValue != null ? ((DynamicObject) newValue).getString("id") : "0");
                // Putting the old value back fires another org change, which runs the same check
                // against the previous org.
                if (qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))) {
                    //校验不通过，将组织赋值为上一次的值
                    getModel().setValue("org", oldValue);
                }
            }
        }
    }
    /**
     * A true checkResult restores the previous org; false accepts orgid and reloads the period and
     * data for it.
     */
    public void orgCheckResultHandle(String oldorgid, String orgid, boolean checkResult) {
        if (checkResult) {
            this.getModel().setValue("org", oldorgid);
        } else {
            this.getPageCache().put("orgid", orgid);
            // Both keys get the new id, so the accepted org becomes the baseline for the next
            // check.
            this.getPageCache().put("oldorgid", orgid);
            // The flag must be set before initStartAndEndDate and cleared afterwards; otherwise
            // the date writes would be snapped again by propertyChanged.
            getPageCache().put(INIT_START_AND_END_DATE, "true");
            initStartAndEndDate(true);
            this.getPageCache().put(INIT_START_AND_END_DATE, "false");
            // Data is loaded with the dates now in the model, which initStartAndEndDate has just
            // set.
            loadData((Date) this.getModel().getValue("skssqq"), (Date) this.getModel().getValue("skssqz"), Boolean.FALSE);
        }
    }

    /**
     * 检查当前税务组织的企业所得税配置是否可用于申报
     * @param orgid 组织id
     * @param skssqq 申报开始日期
     * @param skssqz 申报结束日期
     * @return 检查结果 true：可用； false：不可用
     */
    @Override
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        // A non-resident card is rejected first with a tip; a missing card skips both checks here
        // and leaves the decision to the parent.
        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
        if (qysdsCard != null && "fjmqy".equals(qysdsCard.getString("residenttype"))) {
            this.getView().showTipNotification(ResManager.loadKDString("非居民企业申报表模板尚未维护，暂不支持申报。","TccitDeclarationEditPlugin_1", "taxc-tccit", new Object[0]));
            return false;
        }
        //企业所得税获取参数中是否可核定零申报 获取零申报参数
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgid));
        // The zero-declare rejection applies only when the parameter is on and the card's levytype
        // is "hdzs"; in all other cases the parent check decides.
        if (zerodeclare && qysdsCard != null && "hdzs".equals(qysdsCard.getString("levytype"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("该组织当前征收方式不支持核定零申报。","TccitDeclarationEditPlugin_2", "taxc-tccit", new Object[0]));
            return false;
        }
        return super.checkOrgTaxConfig(orgid, skssqq, skssqz);
    }

    protected String[] getTaxLimits() {
        // With no org in the cache, "0" is passed to the deadline lookup, and draftpurpose falls
        // back to "nssb".
        String orgId = this.getPageCache().get("orgid") != null ? this.getPageCache().get("orgid") : "0";
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String draftpurpose = (String)customParams.getOrDefault("draftpurpose", "nssb");

        // For example, an org that isAjsb reports as true gets {"season"}, and propertyChanged
        // then snaps edited dates to that range.
        Boolean isAjflag = DeadlineService.isAjsb(orgId,draftpurpose);
        // 按季申报返回季度期限，否则按月
        if (isAjflag) {
            return new String[] {"season"};
        }
        return new String[] {"month"};
    }


    public String getTemplateType() {
        String templateType = TEMPLATE_TYPE;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The recalc parameter must be a Boolean if present; when it is absent it counts as false.
        boolean recalc = (boolean) customParams.getOrDefault("recalc", false);
        // Opening from history without recalculation trusts the templatetype passed in, or the
        // default when none was passed.
        if ("history".equals(customParams.get("from")) && !recalc) {
            return (String) customParams.getOrDefault("templatetype", templateType);
        }
        String orgid = this.getPageCache().get("orgid");
        if (StringUtil.isEmpty(orgid)) {
            return templateType;
        }
        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
        // A card whose levytype is neither "czzs" nor "hdzs" falls back to the default, as does a
        // missing card.
        if (qysdsCard != null) {
            String levytype = qysdsCard.getString("levytype");
            if ("czzs".equals(levytype)) {
                templateType = TEMPLATE_TYPE;// 查账征收
            } else if ("hdzs".equals(levytype)) {
                templateType = TEMPLATE_TYPE_HDZS;// 核定征收
            }
            return templateType;
        }
        return templateType;
    }

    /**
     * Matches the exact period start and end dates and either template type; orgid must be
     * numeric, and the type argument is not read.
     */
    public DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
        QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter q2 = new QFilter("skssqq", "=", DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter("skssqz", "=", DateUtils.stringToDate(endDate));
        QFilter q4 = new QFilter("type", "=", TEMPLATE_TYPE).or("type", "=", TEMPLATE_TYPE_HDZS);
        return QueryServiceHelper.queryOne(
                "tcvat_nsrxx", "id,billstatus,billno,zerodeclare", new QFilter[] {q1, q2, q3, q4});
    }

    /**
     * The data map and sheet id are ignored; every callback recomputes all summary fields from
     * stored data.
     */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
        calStaticData();
    }

    /**
     * The model, page cache, org id and custom parameters passed in are not used; dates are
     * re-derived from the form's own state.
     */
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId,
                           Map<String, Object> customParams) {
        // 根据组织重新设置初始的申报开始结束日期
        initStartAndEndDate(true);
    }

    /**
     * Recomputes every summary field and the declare-main amount from the ids and dates currently
     * in the page cache.
     */
    protected void calStaticData() {
        String cache_sbbid = getPageCache().get("cache_sbbid");// 申报表id

        String templateid = getPageCache().get("templateid");// 模板id

        String orgid = getPageCache().get("orgid");
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        // 根据申报日期和组织判断申报企业类型
        String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, endDate);
        // The computed type is cached so other handlers can read it without recomputing it.
        getPageCache().put("declareCompanyType", declareCompanyType);
        Boolean noNeedApply = DeclareCompanyTypeUtils.noNeedApply(declareCompanyType, orgid, startDate, endDate);
        this.getView().setVisible(!noNeedApply, "summary1", "tabcontent");
        // For an org that needs no separate filing, the report area is hidden and the method
        // returns before any field is written or the declare main is updated.
        if (noNeedApply) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地预缴所得税的分支机构，无需独立填报申报表！","TccitDeclarationEditPlugin_3", "taxc-tccit", new Object[0]));
            return;
        }

        // The org group supplies the parent org id and the org whose taxpayer name is used to pick
        // this branch's share in getFpbl.
        DynamicObject orgGroup = DeclareCompanyTypeUtils.getOrgGroup(orgid, endDate);
        String parentId = "";
        String orgname = "";
        // Without a group, parentId and orgname stay empty.
        if (orgGroup != null) {
            parentId = orgGroup.getString("parentid");
            long fzorgId = orgGroup.getLong("orgid");
            DynamicObject taxOrg = BusinessDataServiceHelper.loadSingleFromCache("bastax_taxorg",
                    new QFilter[] {new QFilter("org", "=", fzorgId)});
            orgname = taxOrg.getString("taxpayer");
        }
        // 本期应补退税额
        BigDecimal bqybtse =
                this.getBqybtse(orgid, declareCompanyType, templateid, cache_sbbid);
        this.getModel().setValue("bqybtse", bqybtse);

        // YNSDSDE
        this.getModel().setValue("ynssde", this.getYnssde(parentId, declareCompanyType));
        // BQJMSE
        this.getModel().setValue("bqjmse",
                this.getBqjmse(orgid, declareCompanyType, templateid, cache_sbbid));
        // FPBL
        this.getModel().setValue("fpbl", this.getFpbl(parentId, declareCompanyType, orgname));
        // 本期应纳税所得额
        this.getModel().setValue("bqynssde", this.getBqynssde(orgid, declareCompanyType, templateid, cache_sbbid));
        // FPSDSE
        BigDecimal fpsdse = this.getFpsdse(orgid, declareCompanyType, orgname);
        this.getModel().setValue("fpsdse", fpsdse);

        // Panels are switched after the values are set, so both panel sets hold current values.
        setVisibleOrHide(declareCompanyType);

        // 更新申报主表
        BigDecimal amount = declareCompanyType.equals("311") ? fpsdse : bqybtse;
        updateTaxDeclareMain(orgid, amount);
    }

    /**
     * The parameter name aside, it receives whichever amount calStaticData chose, which for type
     * "311" is fpsdse.
     */
    private void updateTaxDeclareMain(String orgid, BigDecimal bqybtse) {
        String sbbid = this.getCurrentSbbid(orgid, 0);
        String defaultSbbid = "0";
        // An empty id or "0" means no current report was found, so nothing is loaded or saved.
        if (StringUtil.isEmpty(sbbid) || defaultSbbid.equals(sbbid)) {
            return;
        }
        // Only the bqybtse field of the loaded record is changed before it is saved back.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid),
                "tctb_declare_main");
        if (object != null) {
            object.set("bqybtse", bqybtse);
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    private BigDecimal getFpsdse(String orgid, String declareCompanyType, String name) {
        // For type "311" this reads the same fsjybsdse column that getBqybtse reads under the
        // generic template, so both amounts match there.
        if (declareCompanyType.equals("311")) {
            String sbbid = this.getCurrentSbbid(orgid, 0);
            return SbbQueryService.getQysdsZb(sbbid, "fsjybsdse");
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getFpbl(String parentId, String declareCompanyType, String name) {
        // The ratio comes from the parent org's report, summed over the rows that match this org's
        // taxpayer name.
        if (declareCompanyType.equals("311")) {
            String sbbid = this.getParentSbbid(parentId);
            return SbbQueryService.getSumQysdsZjgxx(sbbid, "fpbl", name);
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getYnssde(String parentId, String declareCompanyType) {
        // The model field ynssde is filled from the parent report's ynsdse column, and only for
        // type "311".
        if (declareCompanyType.equals("311")) {
            String sbbid = this.getParentSbbid(parentId);
            return SbbQueryService.getQysdsZjgxx(sbbid, "ynsdse");
        }
        return BigDecimal.ZERO;
    }

    private BigDecimal getBqynssde(String orgid, String declareCompanyType, String templateid,
                                   String cache_sbbid) {

        // The template id picks the data source: the 2015 table, the hdzs 2018 table, or the
        // current report looked up by org and period.
        if (this.isQysdsJb2015Template(templateid)) {
            DynamicObject qysdsZb2015 = SbbQueryService.getQysdsZb2015(cache_sbbid);
            // byynsdse 为零时取 sjlre
            return qysdsZb2015 == null ? BigDecimal.ZERO
                    : qysdsZb2015.getBigDecimal("byynsdse").compareTo(BigDecimal.ZERO) == 0
                            ? qysdsZb2015.getBigDecimal("sjlre")
                            : qysdsZb2015.getBigDecimal("byynsdse");
        } else if (this.isQysdsHDCITQR2020Template(templateid)) {
            return SbbQueryService.getHdzs2018Zb(cache_sbbid, "ynssde");
        } else {
            String sbbid = this.getCurrentSbbid(orgid, 0);
            // Only the types in NON_BRANCH_TYPES ("100", "210", "220", "230") carry a taxable income amount;
            // others report zero.
            if (NON_BRANCH_TYPES.contains(declareCompanyType)) {
                return SbbQueryService.getQysdsZb(sbbid, "sjlre");
            } else {
                return BigDecimal.ZERO;
            }
        }
    }

    private boolean isQysdsJb2015Template(String templateid) {
        // Compares against one fixed template id; templateid comes from the page cache.
        return "895435166112038912".equals(templateid);
    }

    private boolean isQysdsHDCITQR2020Template(String templateid) {
        return "935447447721750528".equals(templateid);
    }

    private String getCurrentSbbid(String orgid, int month) {
        String startdate = this.getPageCache().get("skssqq");
        String enddate = this.getPageCache().get("skssqz");
        // The report type is fixed to "qysdsjb" whatever the template type, and the month argument
        // is passed through as given.
        return YbnsrService.queryYbnsrPre(orgid, "qysdsjb", startdate, enddate, month);
    }

    private String getParentSbbid(String orgid) {
        String startdate = this.getPageCache().get("skssqq");
        String enddate = this.getPageCache().get("skssqz");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid)); // 组织
        QFilter typeFilter = new QFilter("type", "=", "qysdsjb"); // 报表
        // The parent report must fall inside the current period: its start on or after skssqq and
        // its end no later than the last moment of the skssqz day.
        QFilter skssqqfilter = new QFilter("skssqq", ">=", DateUtils.stringToDate(startdate)); // SKSSQQ
        QFilter skssqzfilter = new QFilter("skssqz", "<=",
                DateUtils.getDayLast(DateUtils.stringToDate(enddate))); // SKSSQZ
        QFilter[] qFilterArr = new QFilter[] {orgFilter, typeFilter, skssqqfilter, skssqzfilter};
        DynamicObjectCollection parentDeclarations =
                kd.bos.servicehelper.QueryServiceHelper.query("tcvat_nsrxx", " * ", qFilterArr);
        // If several reports match, the first row returned is used; no match gives an empty
        // string.
        if (null != parentDeclarations && parentDeclarations.size() > 0) {
            return parentDeclarations.get(0).getString("id");
        }
        return "";
    }

    private BigDecimal getBqjmse(String orgid, String declareCompanyType, String templateid,
                                 String cache_sbbid) {
        if (this.isQysdsJb2015Template(templateid)) {
            // The 2015 path takes the total of the relief-detail row, or zero when that row is
            // missing.
            DynamicObject qysdsFbJmmx2015 = SbbQueryService.getQysdsFbJmmx2015(cache_sbbid);
            return qysdsFbJmmx2015 == null ? BigDecimal.ZERO : qysdsFbJmmx2015.getBigDecimal("total");
        } else if (this.isQysdsHDCITQR2020Template(templateid)) {
            return SbbQueryService.getHdzs2018Zb(cache_sbbid, "jfhtjxxwlqy");
        } else {
            String sbbid = this.getCurrentSbbid(orgid, 0);
            return SbbQueryService.getQysdsZb(sbbid, "jmsdse");
        }
    }

    private BigDecimal getBqybtse(String orgid, String declareCompanyType, String templateid,
                                  String cache_sbbid) {
        if (this.isQysdsJb2015Template(templateid)) {
            DynamicObject qysdsZb2015 = SbbQueryService.getQysdsZb2015(cache_sbbid);

            // For example, byswjgqdyjsde 0, bysjynsdse 0 and bysjybsdse 80 give 80; a non-zero
            // byswjgqdyjsde of 40 gives 40.
            if (declareCompanyType.equals("100")) {
                // 依次取 byswjgqdyjsde、bysjynsdse 中非零者，都为零时取 bysjybsdse
                return qysdsZb2015 == null ? BigDecimal.ZERO
                        : qysdsZb2015.getBigDecimal("byswjgqdyjsde").compareTo(BigDecimal.ZERO) == 0
                                ? (qysdsZb2015.getBigDecimal("bysjynsdse").compareTo(
                                        BigDecimal.ZERO) == 0 ? qysdsZb2015.getBigDecimal("bysjybsdse")
                                                : qysdsZb2015.getBigDecimal("bysjynsdse"))
                                : qysdsZb2015.getBigDecimal("byswjgqdyjsde");
            } else if (Lists.newArrayList("210", "220").contains(declareCompanyType)) {
                // For example, zjgstsdse 100 plus czjzfpsdse 50 plus zjgdlscjybmyftsdse 30 gives
                // 180; any of these being null would make add throw.
                return qysdsZb2015 == null ? BigDecimal.ZERO
                        : qysdsZb2015.getBigDecimal("zjgstsdse")
                                .add(qysdsZb2015.getBigDecimal("czjzfpsdse"))
                                .add(qysdsZb2015.getBigDecimal("zjgdlscjybmyftsdse"));
            } else if (Lists.newArrayList("311", "312").contains(declareCompanyType)) {
                // Types "311" and "312" take jgfpsdse; types not listed report zero under the 2015
                // template.
                return qysdsZb2015 == null ? BigDecimal.ZERO
                        : qysdsZb2015.getBigDecimal("jgfpsdse");

            } else {
                return BigDecimal.ZERO;
            }
        } else if (isQysdsHDCITQR2020Template(templateid)) {
            // Under the hdzs 2018 template and the generic one the declare company type is not
            // considered.
            return SbbQueryService.getHdzs2018Zb(cache_sbbid, "bqsjybsdse");
        } else {
            String sbbid = this.getCurrentSbbid(orgid, 0);
            return SbbQueryService.getQysdsZb(sbbid, "fsjybsdse");
        }
    }

    private void setVisibleOrHide(String declareCompanyType) {
        // NON_BRANCH_TYPES types show panels 30, 32 and 34; every other type shows 31, 33 and 35, so exactly
        // one set is visible.
        if (NON_BRANCH_TYPES.contains(declareCompanyType)) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap30", "flexpanelap32", "flexpanelap34");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap31", "flexpanelap33", "flexpanelap35");
        } else {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap30", "flexpanelap32", "flexpanelap34");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap31", "flexpanelap33", "flexpanelap35");
        }
    }

    public void init() {
    }

    public String getTaxType() {
        return null;
    }

    /***
     * 查询申报主表，返回申报状态、单据状态和数据类型
     */
    public Map<String, Object> chooseDeclareFormByDataType(String orgid, String type, String startDate, String endDate) {
        // Each value defaults to an empty string, so callers get all three keys even when no
        // record exists.
        Map<String, Object> map = new HashMap<>(16);
        // This calls the static three-argument overload, which also returns declarestatus,
        // datatype and type; the type argument is not used.
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate);
        String declareStatus = "";
        String billstatus = "";
        String datatype = "";
        if (null != declareMain) {
            declareStatus = declareMain.getString("declarestatus");
            billstatus = declareMain.getString("billstatus");
            datatype = declareMain.getString("datatype");
            // taxPayerType is written only when a record exists, so with no match any earlier
            // cached value stays.
            getPageCache().put("taxPayerType", declareMain.getString("type"));
        }
        map.put("declarestatus", declareStatus);
        map.put("billstatus", billstatus);
        map.put("datatype", datatype);
        return map;
    }


    public static DynamicObject getDeclareMain(String orgid, String startDate, String endDate) {
        QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter q2 = new QFilter("skssqq", "=", DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter("skssqz", "=", DateUtils.stringToDate(endDate));
        // The "in" filter matches the same two template types as the or-filter in the instance
        // overload, but more columns are selected here.
        QFilter q4 = new QFilter("type", "in", Arrays.asList(TEMPLATE_TYPE, TEMPLATE_TYPE_HDZS));
        return QueryServiceHelper.queryOne(
                "tcvat_nsrxx", "id,billstatus,declarestatus,datatype,type", new QFilter[] {q1, q2, q3, q4});
    }

    protected String getUniKey(String orgId, String skssqq, String skssqz,
                               String templateType) {
        // "%1s" to "%4s" are minimum widths, not positions: shorter values get leading spaces, so
        // ("9", "ab", "c", "xyz") gives "9_ab_  c_ xyz", while longer values pass through
        // unchanged.
        return String.format("%1s_%2s_%3s_%4s", orgId, skssqq, skssqz, templateType);
    }
}
