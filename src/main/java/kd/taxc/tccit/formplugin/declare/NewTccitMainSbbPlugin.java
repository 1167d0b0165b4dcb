/*
 * Drives an annual enterprise income tax declaration form on top of the base declaration report
 * plugin: it keeps the tax period fields in a yearly range, gates saving and organisation
 * switching with a series of organisation checks, and computes summary figures after the report
 * loads. On a refresh it can pause the form behind a confirm dialog that offers to pre-select
 * cells from last year's declared report, and confirmCallBack then resumes the display with those
 * values merged in. Its methods share state through the page cache: orgid, skssqq, skssqz, the
 * declare-type keys, the reportId/formShowParam/operationStatus triple saved for the callback, and
 * the initStartAndEndDate flag that suppresses date snapping during programmatic initialisation.
 */
package kd.taxc.tccit.formplugin.declare;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.DeclareCellDataParamsDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareCellServiceHelper;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPluginNew;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.policy.YearReportPreSelectService;
import kd.taxc.tccit.business.sbb.SbbQueryService;
import kd.taxc.tccit.common.utils.DateRangeUtils;

import org.apache.commons.collections.CollectionUtils;

public class NewTccitMainSbbPlugin extends AbstractDeclareReportPluginNew {

	/**
	 * Page-cache key whose value "true" tells propertyChanged not to snap the period dates, so
	 * dates set during initialisation are left as given.
	 */
	public static final String INIT_START_AND_END_DATE = "initStartAndEndDate";

	public void init() {
	}

	/**
	 * Ignores all its arguments and only asks the base class to initialise the start and end
	 * dates.
	 */
	public void initPeriod(IDataModel model, IPageCache pageCache, String orgId,
			Map<String, Object> customParams) {
		initStartAndEndDate(true);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

	}

	/**
	 * Always passes FALSE to the base load, whatever needMsg the caller supplied.
	 */
	@Override
	public void loadData(Date startDate, Date endDate, Boolean needMsg) {
		super.loadData(startDate, endDate, Boolean.FALSE);
	}

	@SuppressWarnings("unused")
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData change = e.getChangeSet()[0];
		if(name.equals("skssqq") || name.equals("skssqz")){
			String initStartAndEndDate = this.getPageCache().get(INIT_START_AND_END_DATE);
			if (!"true".equals(initStartAndEndDate)) {
				Date newValue = (Date) change.getNewValue();
				if (newValue != null) {
					Map<String, Date> dateRange = DateRangeUtils.getDateRange(getTaxLimits()[0], newValue);
					getModel().setValue("skssqq", dateRange.get("startdate"));
					getModel().setValue("skssqz", dateRange.get("enddate"));
				}

			}
		}
		if(name.equals("skssqq") || name.equals("org")){
			super.propertyChanged(e);	
		}
	}

	/**
	 * A true checkResult restores the previous organisation in the model; false accepts the new
	 * organisation, reinitialises the period and reloads data.
	 */
	public void orgCheckResultHandle(String oldorgid, String orgid, boolean checkResult) {
		if (checkResult) {
			getModel().setValue("org", oldorgid);
		} else {
			getPageCache().put("orgid", orgid);
			getPageCache().put("oldorgid", orgid);
			// 不需要显示确定框，直接切换组织，并刷新表单
			getPageCache().put("initStartAndEndDate", "true");
			initStartAndEndDate(true);
			getPageCache().put("initStartAndEndDate", "false");
			// 加载申报数据
			loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.FALSE);
		}

	}

	/**
	 * Interception only happens for a refresh request; for one, a current-year draft bill, or no
	 * declared qysdsnb report for the same period shifted back one year, falls through to the
	 * normal display, otherwise the display is deferred to the "select" confirm callback.
	 */
	@Override
	protected void showDeclareForm(Map<String, Object> customParams, String orgid, String startDate, String endDate,
			String operationStatus) {
		DeclareRequestModel requestModel = SerializationUtils.fromJsonString(String.valueOf(customParams.get("declareRequestData")), DeclareRequestModel.class);
		// 重新加载
		if (requestModel != null && requestModel.getRefresh()) {
			Date startDateTime = DateUtils.stringToDate2(startDate);
			Date endDateTime = DateUtils.stringToDate2(endDate);
			//上年起始结束日期
			String lastYearStartDate = DateUtils.format(DateUtils.addYear(startDateTime, -1));
			String lastYearEndDate = DateUtils.format(DateUtils.addYear(endDateTime, -1));
			DynamicObject yearDraft = DraftService.getYearDgBill(Long.parseLong(orgid), startDateTime, endDateTime);
			if (yearDraft != null) {
				super.showDeclareForm(customParams, orgid, startDate, endDate, operationStatus);
				return;
			}
			// 查询上年已申报的年报
			Map<String, Object> extendParams = new HashMap<>(16);
			extendParams.put("declarestatus", "declared");
			DynamicObject declareResult = YbnsrServiceHelper.queryYbnsrWithEx(orgid, "qysdsnb", lastYearStartDate, lastYearEndDate,extendParams);
			if (declareResult == null) {
				super.showDeclareForm(customParams, orgid, startDate, endDate, operationStatus);
				return;
			}
			// The confirm callback receives only the dialog event, so the prior report id, the
			// original form parameters and the operation status are parked in the page cache for
			// it to read back.
			String reportId = String.valueOf(declareResult.get("id"));
			getPageCache().put("reportId", reportId);
			TreeUtils.putCache(getPageCache(), "formShowParam", customParams);
			getPageCache().put("operationStatus", operationStatus);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("select", this);
			String msg = ResManager.loadKDString("系统将根据上年申报事项对填报表单进行预勾选，确定继续吗 ？",
					"NewTccitMainSbbPlugin_0", "taxc-tccit", new Object[0]);
			getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBacks);
			return;
		}
		super.showDeclareForm(customParams, orgid, startDate, endDate, operationStatus);
	}

	/**
	 * A null input yields an empty map; otherwise the result holds exactly the keys in
	 * YearReportPreSelectService.cellKeyList, with null values for keys absent from currentMap.
	 */
	protected Map<String, String> bussinessUpdateMap(Map<String, String> currentMap) {
		if (currentMap == null) {
			return new HashMap<>(0);
		}
		List<String> cellKeyList = YearReportPreSelectService.cellKeyList;
		Map<String, String> updaMap = new HashMap<>(cellKeyList.size());
		cellKeyList.forEach(e -> updaMap.put(e, currentMap.get(e)));
		return updaMap;
	}

	public String getTaxType() {
		return "qysds";
	}

    /**
     * getTaxLimits()[0] in propertyChanged relies on this array having at least one entry.
     */
    protected String[] getTaxLimits() {
		return new String[] { "year" };

	}

	/**
	 * The declare company type is cached under sds_declaretype, which clientCallBackMethod later
	 * reads to choose the summary panel; type "311" selects the qysdsnb_fzjg template and every
	 * other value, including null, selects qysdsnb.
	 */
	public String getTemplateType() {
		// 企业所得税年报
		String orgid = this.getPageCache().get("orgid");
		String skssqz = this.getPageCache().get("skssqz");
		String declaretype = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, skssqz);
		getPageCache().put("sds_declaretype", declaretype);
		if ("311".equals(declaretype)) {
			return "qysdsnb_fzjg";
		}
		return "qysdsnb";
	}

	/**
	 * Does nothing until organisation and both dates are set in the model; if sds_declaretype was
	 * never cached the else branch runs, showing summary1 and the calStaticDataZjg figures.
	 */
	public void clientCallBackMethod(Map<String, String> dataMap,String sheetid) {
		String declaretype = this.getPageCache().get("sds_declaretype");
		if(this.getModel().getValue("skssqq")==null || this.getModel().getValue("skssqz")==null || this.getModel().getValue("org")==null){
			return;
		}
		if ("311".equals(declaretype)) {
			this.getView().setVisible(Boolean.TRUE, "summary2");
			this.getView().setVisible(Boolean.FALSE, "summary1");
			calStaticDataFzjg();
		} else {
			this.getView().setVisible(Boolean.FALSE, "summary2");
			this.getView().setVisible(Boolean.TRUE, "summary1");
			calStaticDataZjg();
		}
	}

	/**
	 * Without orgid and both period dates in the page cache the event is ignored entirely, base
	 * handling included.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String startdate = this.getPageCache().get("skssqq");
		String enddate = this.getPageCache().get("skssqz");
		String orgid = this.getPageCache().get("orgid");
		if(orgid == null || startdate == null || enddate == null){
			return;
		}
		// orgType is derived from the page-cache key declaretype, which is distinct from the
		// sds_declaretype key written by getTemplateType.
		String declaretype = this.getPageCache().get("declaretype");
		if("311".equals(declaretype)){
			this.getPageCache().put("orgType", "branch");
		}else{
			this.getPageCache().put("orgType", "head");
		}
		// The trailing 0 is the same status value getA100000Value names sbztUnreported; the id is
		// read before the base handler runs and is used only for the "recalc" history deletion.
		String sbbid = YbnsrService.queryYbnsrPre(orgid, "qysdsnb", startdate, enddate, 0);
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if ("recalc".equals(callBackId) && StringUtils.isNotEmpty(sbbid)) {
			SbbQueryService.deleteDeclareHistoryByCell(sbbid);
		}
		// For the "select" dialog any answer other than Yes still shows the form, just with the
		// original parameters.
		if ("select".equals(callBackId)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> param = TreeUtils.getCache(this.getPageCache(), "formShowParam", Map.class);
			String operationStatus = this.getPageCache().get("operationStatus");
			// 确定进行预勾选
			if ("Yes".equalsIgnoreCase(e.getResultValue())) {
				Long reportId = Long.parseLong(this.getPageCache().get("reportId"));
				// 取上年申报表的单元格值
				DeclareCellDataParamsDto paramsDto = new DeclareCellDataParamsDto();
				paramsDto.setSbbId(reportId);
				paramsDto.setCellKeys(YearReportPreSelectService.cellKeyList);
				TaxResult<Map> result = DeclareCellServiceHelper.getDeclareCellValueStr(paramsDto);
				// Prior-year cell values are copied into a string map and putAll overwrites any
				// same-named keys already in the request's business map, then the request is
				// re-serialised back into the parameters so the base form sees the merged data.
				Map<String, String> data = new HashMap<>(result.getData());
				// 写入当前申报请求的业务数据
				DeclareRequestModel requestModel = SerializationUtils.fromJsonString(String.valueOf(param.get("declareRequestData")), DeclareRequestModel.class);
				requestModel.getBusinessMap().putAll(data);
				param.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
				super.showDeclareForm(param, orgid, startdate, enddate, operationStatus);
				String msg = ResManager.loadKDString("填报表单预勾选完成。", "NewTccitMainSbbPlugin_1",
						"taxc-tccit", new Object[0]);
				this.getView().showSuccessNotification(msg);
				return;
			}
			super.showDeclareForm(param, orgid, startdate, enddate, operationStatus);
			return;
		}
		return;

	}

	@SuppressWarnings("unused")
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		// The base handler runs first; only the save item is then blocked, and only when an
		// organisation id is cached and the tax main check reports false.
		super.beforeItemClick(evt);
		if ("save".equals(key)) {
			String orgid = getPageCache().get("orgid");
			if (null != orgid) {
				TaxResult<?> taxcMainResult = TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgid));
				boolean ifTaxcMain = (Boolean) taxcMainResult.getData();
				if (!ifTaxcMain) {
					this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
							"NewTccitMainSbbPlugin_2", "taxc-tccit", new Object[0]));
					evt.setCancel(true);
					return;
				}
			}
		}
	}

	@SuppressWarnings("unused")
	@Override
	public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
		if (orgid == null || skssqz == null) {
			return true;
		}
		// 判断申报填报类型
		String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, skssqz);
		// 312：不就地年报所得税的分支机构，无需独立申报
		if ("312".equals(declareCompanyType)) {
			getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需独立申报！",
					"NewTccitMainSbbPlugin_3", "taxc-tccit", new Object[0]));
			return false;
		}

		// 判断纳税人登记注册类型
		DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid))
				.getData();
		// With no tax main record the register type becomes empty, so both the prefix check and
		// the zero-declaration check are skipped.
		String registertypeNumber = (taxMain != null) ? taxMain.getString("registertype.longnumber") : "";
		if (StringUtils.isNotEmpty(registertypeNumber) && registertypeNumber.startsWith("400")) {
			getView().showErrorNotification(ResManager.loadKDString("企业所得税功能未向个体经营企业开放，请在基础资料修改企业登记注册类型",
					"NewTccitMainSbbPlugin_4", "taxc-tccit", new Object[0]));
			return false;
		}
		if (taxMain != null) {
			boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit",
					"zerodeclare", Long.parseLong(orgid));
			DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
			if (zerodeclare && qysdsCard != null && "hdzs".equals(qysdsCard.getString("levytype"))) {
				getView().showErrorNotification(ResManager.loadKDString("该组织当前征收方式不支持核定零申报。", "NewTccitMainSbbPlugin_5",
						"taxc-tccit", new Object[0]));
				return false;
			}
		}
		// 判断汇总组织是否可用
		DynamicObjectCollection orgGroupList = OrgGroupService.getOrgGroupDynamicObjects(orgid, skssqz, "qysds", "2");
		if (orgGroupList.size() > 0) {
			Optional<DynamicObject> first = orgGroupList.stream().filter(s -> "2".equals(s.get("declare"))).findFirst();
			if (first.isPresent() && QueryServiceHelper.exists("bastax_taxorg",
					new QFilter[] { new QFilter("id", "=", first.get().getLong("orgrow.orgid")),
							new QFilter("istaxpayer", "=", "0") })) {
				getView().showErrorNotification(ResManager.loadKDString("汇总组织为非纳税主体，保存失败, 请修改汇总方案。", "NewTccitMainSbbPlugin_6",
						"taxc-tccit", new Object[0]));
				return false;
			}

			// 校验禁用的税务组织是否只有三级组织
			DynamicObjectCollection bastaxTaxorgList = QueryServiceHelper.query("bastax_taxorg", "status,org.name as name,org.id as id", new QFilter[] { 
					new QFilter("id", "in", orgGroupList.stream().map(s->s.get("orgrow.orgid")).collect(Collectors.toList())), 
					new QFilter("status", "=", "0") 
				});
			List<Long> thirdOrgs = orgGroupList.stream().filter(e -> "3".equals(e.getString("levelname"))).map(s -> s.getLong("orgrow.orgid")).collect(Collectors.toList());
			// If every disabled organisation is at level "3" the check passes with only a tip;
			// otherwise the error names all disabled organisations, including the level "3" ones.
			if (CollectionUtils.isNotEmpty(bastaxTaxorgList)) {
				Optional<DynamicObject> exists = bastaxTaxorgList.stream().filter(e -> !thirdOrgs.contains(e.getLong("id"))).findFirst();
				if (exists.isPresent()) {
					StringBuilder builder = new StringBuilder(ResManager.loadKDString("存在", "NewTccitMainSbbPlugin_7", "taxc-tccit", new Object[0]));
					for (DynamicObject object : bastaxTaxorgList) {
						builder.append(String.format(ResManager.loadKDString("【%s】", "NewTccitMainSbbPlugin_8", "taxc-tccit", new Object[0]), object.getString("name")));
					}
					builder.append(ResManager.loadKDString("组织为禁用的税务组织，保存失败，请先修改汇总方案后同步更新分支机构分摊台账", "NewTccitMainSbbPlugin_10", "taxc-tccit", new Object[0]));
					getView().showErrorNotification(builder.toString());
					return false;
				} else {
					getView().showTipNotification(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护汇总方案，并核实分支机构税款分摊因素台账的数据准确性","NewTccitMainSbbPlugin_12", "taxc-tccit", new Object[0]));
				}
			}
		}	
		return true;
	}

	/**
	 * 计算应纳税所得额、分配比例、分配所得税额
	 */
	protected void calStaticDataFzjg() {
		String orgid = this.getPageCache().get("orgid");
		String startDate = this.getPageCache().get("skssqq");
		String endDate = this.getPageCache().get("skssqz");
		Date skssqq = DateUtils.stringToDate(startDate);
		Date skssqz = DateUtils.stringToDate(endDate);
		// 申报表id
		String sbbid = SbbQueryService.getSbbidStr(skssqq,skssqz,orgid,"qysdsnb_fzjg");

		// 申报类型
		String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgid, endDate);
		getPageCache().put("declareCompanyType", declareCompanyType);

		if (DeclareCompanyTypeUtils.noNeedApply(declareCompanyType, orgid, startDate, endDate)) {
			this.getView().showErrorNotification(ResManager.loadKDString("当前组织为不就地年报所得税的分支机构，无需独立填报申报表。",
					"NewTccitMainSbbPlugin_11", "taxc-tccit", new Object[0]));
			getView().setVisible(Boolean.FALSE, "summary2", "tabcontent");
			return;
		}
		// 应纳税所得额
		BigDecimal ynssde = getYnssde(orgid, skssqq, skssqz);
		this.getModel().setValue("ynssde", ynssde);
		// 分配比例
		BigDecimal fpbl = getFpbl(orgid, skssqq, skssqz);
		this.getModel().setValue("fpbl", fpbl);
		// 分配所得税额
		BigDecimal fpsdse = getFpsdse(orgid, skssqq, skssqz);
		this.getModel().setValue("fpsdse", fpsdse);

		// 实际所得税额为0时取应补退所得税额，否则取实际所得税额
		BigDecimal ybtsdse = getYbtsdse(orgid, skssqq, skssqz);
		BigDecimal sjsdse = getSjsdse(orgid, skssqq, skssqz);
		// For example, an sjsdse of 0 with an ybtsdse of 1200 writes 1200, while an sjsdse of 800
		// writes 800 whatever ybtsdse is.
		BigDecimal bqybtse = (sjsdse.compareTo(BigDecimal.ZERO) == 0) ? ybtsdse : sjsdse;
		SbbQueryService.updateTaxDeclareMainBySbbid(sbbid, bqybtse);
	}

	/**
	 * 计算申报表信息
	 */
	protected void calStaticDataZjg() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		Date skssqq = (Date) this.getModel().getValue("skssqq");
		Date skssqz = (Date) this.getModel().getValue("skssqz");
		String endDate = DateUtils.format(skssqz);
		String orgid = org.getString("id");
		// 判断申报填报类型
		String declareCompanyType = DeclareCompanyTypeService.getDeclareCompanyType(orgid, endDate);
		getPageCache().put("declareCompanyType", declareCompanyType);
		BigDecimal sjynsdse = getA100000Value(orgid, skssqq, skssqz, declareCompanyType, "sjynsdse");
		this.getModel().setValue("bqybtse", getA100000Value(orgid, skssqq, skssqz, declareCompanyType, "sjynsdse"));

		this.getModel().setValue("ynssde", getA100000Value(orgid, skssqq, skssqz, declareCompanyType, "bnljsjyyjsdse"));

		BigDecimal bqjmse = getA100000Value(orgid, skssqq, skssqz, declareCompanyType, "bnybtsdse");
		this.getModel().setValue("bqjmse", bqjmse);

		// 比例 = sjynsdse * 100 / yysr，yysr为0时显示0.00%
		BigDecimal yysr = getA100000Value(orgid, skssqq, skssqz, declareCompanyType, "yysr");
		if (BigDecimal.ZERO.compareTo(yysr) == 0) {
			this.getModel().setValue("fpbl", "0.00%");
		} else {
			String fpblPercent = sjynsdse.multiply(BigDecimal.valueOf(100L)).divide(yysr, 2, BigDecimal.ROUND_HALF_UP).toString()
					.concat("%");
			this.getModel().setValue("fpbl", fpblPercent);
		}

		SbbQueryService.updateTaxDeclareMain(orgid, skssqq, skssqz, bqjmse);
	}

	/**
	 * Each call looks up the current report id afresh; any declare type other than the four listed
	 * returns zero without reading the report.
	 */
	private BigDecimal getA100000Value(String orgid, Date skssqq, Date skssqz, String declareCompanyType, String column) {
		int sbztUnreported = 0;
		String sbbid = SbbQueryService.getCurrentSbbid(orgid, skssqq, skssqz, sbztUnreported);

		// 仅申报类型100、220、230、210取申报表A100000的值，其余为0
		if (declareCompanyType.equals("100")
				|| declareCompanyType.equals("220")
				|| declareCompanyType.equals("230")
				|| declareCompanyType.equals("210")) {
			return SbbQueryService.getQysdsA100000(sbbid, column);
		}
		return BigDecimal.ZERO;
	}

	/**
	 * 分支机构分配税额
	 */
	private BigDecimal getFpsdse(String orgid, Date skssqq, Date skssqz) {
		// Shares queryBranchObjects with getFpbl, so filling both fields queries the branch record
		// twice; a null record gives zero.
		return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq, skssqz, orgid)).map(s -> s.getBigDecimal("fpse")).orElseGet(() -> BigDecimal.ZERO);
	}
	
	/**
	 * 分支机构分配比例
	 */
	private BigDecimal getFpbl(String orgid, Date skssqq, Date skssqz) {
		return Optional.ofNullable(SbbQueryService.queryBranchObjects(skssqq, skssqz, orgid)).map(s -> s.getBigDecimal("fpbl")).orElseGet(() -> BigDecimal.ZERO);
	}
	
	/**
	 * 总机构应纳所得税额
	 */
	private BigDecimal getYnssde(String orgId, Date skssqq, Date skssqz) {
		// Reads ynsdse from the queryZjgObjects record, zero if there is none.
		return Optional.ofNullable(SbbQueryService.queryZjgObjects(skssqq, skssqz, orgId)).map(s -> s.getBigDecimal("ynsdse")).orElseGet((()-> BigDecimal.ZERO));
	}
	
	/**
	 * 分支机构本期分摊应补（退）所得税额
	 */
	private BigDecimal getYbtsdse(String orgId, Date skssqq, Date skssqz) {
		// getYbtsdse and getSjsdse read two different columns of the same queryZbObjects record,
		// each falling back to zero.
		return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId)).map(s -> s.getBigDecimal("fzjgbqftybtsdse")).orElseGet((()-> BigDecimal.ZERO));
	}
	
	/**
	 * 分支机构实际所得税额
	 */
	private BigDecimal getSjsdse(String orgId, Date skssqq, Date skssqz) {
		return Optional.ofNullable(SbbQueryService.queryZbObjects(skssqq, skssqz, orgId)).map(s -> s.getBigDecimal("fsjybsdse")).orElseGet((()-> BigDecimal.ZERO));
	}

	/**
	 * 组织、起止日期与模板类型拼成的唯一键
	 */
	protected String getUniKey(String orgId, String skssqq, String skssqz, String templateType) {
		// The four parts are joined with underscores; "%1s" only sets a minimum width of one, so
		// non-empty values pass through unchanged, for example "1001", "a", "b", "qysdsnb" gives
		// "1001_a_b_qysdsnb".
		return String.format("%1s_%2s_%3s_%4s", orgId, skssqq, skssqz, templateType);
	}

}
