package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.engine.refactoring.service.SeasonalDraftEngineDelService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 预缴底稿计算引擎基类：一个引擎算一张底稿（汇总表和取数明细表）。
 * The runner first lets every engine put what it clears into the context (preWorkBeforeDelDraft), then calls
 * calDraftData: doSetDraftData fills the summary and account rows, which go into the context under
 * "&lt;Engine&gt;_summary" and "&lt;Engine&gt;_account", and doHandleRelateData may add rows of other drafts under
 * "&lt;Engine&gt;_summary_relate". Later engines read those rows from the context.
 */
public abstract class AbstractSeasonalDraftEngine implements SeasonalDraftEngineDelService<EngineModel> {

    protected static final Log LOGGER = LogFactory.getLog(AbstractSeasonalDraftEngine.class);

    protected DraftEngineContext draftEngineContext;

    public AbstractSeasonalDraftEngine(DraftEngineContext draftEngineContext) {
        this.draftEngineContext = draftEngineContext;
    }

    @Override
    public DraftEngineContext getDraftEngineContext() {
        return draftEngineContext;
    }

    /**
     * 取数明细表实体；没有明细表的引擎返回 null
     */
    public abstract String getAccountEntityType(EngineModel model);

    /**
     * 汇总表实体
     */
    public abstract String getSummaryEntityType(EngineModel model);

    /**
     * The draft kind handed to the rule engine; null for engines that run no rules through it.
     */
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return null;
    }

    /**
     * The account and summary tables are cleared for the org and period (a null table is skipped).
     */
    @Override
    public String[] getDelDraftTables(EngineModel model) {
        // Account table first, then summary table. Engines without an account table put null here.
        return new String[]{getAccountEntityType(model), getSummaryEntityType(model)};
    }

    /**
     * Org and the exact period: skssqq and skssqz equal the period's start and end.
     */
    public QFilter[] getOrgAndDateEqualsFilters(EngineModel model) {
        // Equality filters: a row stored for another span, such as a month inside the quarter
        // being declared, does not match.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(model.getOrgId()));
        QFilter startFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(model.getStartDate()));
        QFilter endFilter = new QFilter("skssqz", "=", DateUtils.stringToDate(model.getEndDate()));
        return new QFilter[]{orgFilter, startFilter, endFilter};
    }

    /**
     * The enabled private and shared rules of the type in custom "ruleTypeEnum" for the org in "currentOrg" (the
     * declaring org when unset), the draft purpose and the levy type ("nssb" and "czzs" when unset).
     */
    public List<DynamicObject> getRules(EngineModel model) {
        Map<String, Object> custom = model.getCustom();
        // Subclasses set this in their getRules override before calling here. It is null if none
        // is set.
        RuleTypeEnum ruleType = (RuleTypeEnum) custom.get("ruleTypeEnum");
        List<DynamicObject> rules = RuleService.getSharingAndOrgRuleList(getCurrentOrg(model), ruleType,
                getCustomString(model, "draftpurpose", "nssb"), getCustomString(model, "levytype", "czzs"));
        // A null result becomes an empty list, so callers can iterate without a check.
        return rules == null ? new ArrayList<>() : rules;
    }

    /**
     * The account rows of every rule of the engine. A branch declare type reads the declaring org only, any other
     * every org of custom "orglist" (the declaring org when the list is missing or empty).
     */
    public List<DynamicObject> getRuleSourceData(EngineModel model) {
        // The list must hold Long values. Branch types ignore it.
        List<Long> orgs = (List<Long>) model.getCustom().get("orglist");
        if (isBranch((String) model.getCustom().get("declaretype")) || orgs == null || orgs.isEmpty()) {
            orgs = Collections.singletonList(Long.parseLong(model.getOrgId()));
        }
        List<DynamicObject> accountList = new ArrayList<>();
        for (Long org : orgs) {
            // currentOrg stays on the model after the loop. getRules and buildRuleEngineDto read
            // it, so it must be set before each org's rules run.
            model.addCustom("currentOrg", org);
            for (DynamicObject rule : getRules(model)) {
                accountList.addAll(getRuleSourceData(model, rule));
            }
        }
        return accountList;
    }

    /**
     * The account rows the rule engine gives for one rule, the org in "currentOrg" and the period, tagged with
     * custom "serialNo".
     */
    public List<DynamicObject> getRuleSourceData(EngineModel model, DynamicObject rule) {
        RuleEngineDto ruleEngineDto = buildRuleEngineDto(model, rule);
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                "RuleEngineService", "getRuleEnginData", new Object[]{ruleEngineDto});
        // Callers add this list directly, so the service's result must carry "account_detail".
        return (List<DynamicObject>) result.get("account_detail");
    }

    public RuleEngineDto buildRuleEngineDto(EngineModel model, DynamicObject rule) {
        RuleEngineDto ruleEngineDto = new RuleEngineDto();
        // OrgId is always the declaring org. TaxOrgId is the org whose rules run, taken from
        // "currentOrg".
        ruleEngineDto.setOrgId(Long.parseLong(model.getOrgId()));
        ruleEngineDto.setTaxOrgId(getCurrentOrg(model));
        ruleEngineDto.setStartDate(DateUtils.stringToDate(model.getStartDate()));
        ruleEngineDto.setEndDate(DateUtils.stringToDate(model.getEndDate()));
        ruleEngineDto.setAccountEntity(getAccountEntityType(model));
        ruleEngineDto.setEntityType(getRuleEngineEntityTypeEnum());
        // Null unless a caller set "serialNo". TreducedEngine sets a fresh one per rule so that
        // account rows and the summary row share it.
        ruleEngineDto.setSerialNo((String) model.getCustom().get("serialNo"));
        ruleEngineDto.setRule(rule);
        return ruleEngineDto;
    }

    /**
     * 取数明细金额合计
     */
    public BigDecimal sumAccountingAmount(List<DynamicObject> accountList) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject account : accountList) {
            // Every row must carry an amount, because adding null throws. An empty list gives
            // zero.
            total = total.add(account.getBigDecimal("amount"));
        }
        return total;
    }

    /**
     * The rows another engine of this run put under the key, else what the query finds in the store.
     */
    public List<DynamicObject> getSummaryDataByEngineKey(String key, Supplier<List<DynamicObject>> query) {
        List<DynamicObject> rows = draftEngineContext.getSummaryDataMap().get(key);
        // Only an absent key falls back to the query. An empty list put by an engine counts as
        // found.
        return rows != null ? rows : query.get();
    }

    public String getSummaryDataMapKey() {
        // Keys use the simple class name, e.g. "TreducedEngine_summary" and
        // "TreducedEngine_summary_relate". Two engine classes with the same simple name would
        // overwrite each other's rows.
        return this.getClass().getSimpleName().concat("_summary");
    }

    public String getRelateDataMapKey() {
        return getSummaryDataMapKey().concat("_relate");
    }

    private String getAccountDataMapKey() {
        return this.getClass().getSimpleName().concat("_account");
    }

    /**
     * 计算底稿：汇总行和取数明细行放入上下文，再处理关联底稿
     */
    public List<DynamicObject> calDraftData(EngineModel model) {
        List<DynamicObject> summaryList = new ArrayList<>();
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        // The lists are filled first, then put into the context, and only then is relate data
        // built. The context holds these same list objects, so rows added to them later are seen
        // by later readers too.
        doSetDraftData(model, summaryList, summaryAccountingList);
        doSetDraftEngineContext(summaryList, summaryAccountingList);
        doHandleRelateData(model, summaryList);
        return summaryList;
    }

    /**
     * 填充汇总行和取数明细行
     */
    public void doSetDraftData(EngineModel model, List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList) {
    }

    /**
     * 由汇总行生成关联底稿行，放入上下文 getRelateDataMapKey()
     */
    public void doHandleRelateData(EngineModel model, List<DynamicObject> summaryList) {
    }

    protected void doSetDraftEngineContext(List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList) {
        doSetDraftEngineContextOfSummary(summaryList);
        // Account rows are stored even when empty. The handler saves a key only when its list has
        // rows.
        draftEngineContext.getSummaryDataMap().put(getAccountDataMapKey(), summaryAccountingList);
    }

    protected void doSetDraftEngineContextOfSummary(List<DynamicObject> summaryList) {
        draftEngineContext.getSummaryDataMap().put(getSummaryDataMapKey(), summaryList);
    }

    /**
     * Whether the declare type reads the declaring org only: the branch types 311 and 312.
     */
    boolean isBranch(String declareType) {
        return "311".equals(declareType) || "312".equals(declareType);
    }

    private Long getCurrentOrg(EngineModel model) {
        Object currentOrg = model.getCustom().get("currentOrg");
        // Going through text accepts both a Long and a String in "currentOrg".
        return Long.parseLong(String.valueOf(currentOrg == null ? model.getOrgId() : currentOrg));
    }

    private String getCustomString(EngineModel model, String key, String defaultValue) {
        Object value = model.getCustom().get(key);
        // An empty string counts as unset, so it falls back to the default.
        return value == null || String.valueOf(value).isEmpty() ? defaultValue : String.valueOf(value);
    }
}
