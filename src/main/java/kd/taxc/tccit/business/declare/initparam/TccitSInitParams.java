/*
 * Extends the default declaration parameters with the period, organisation and group data needed
 * to fill a corporate income tax report. buildBizParam takes the parent's map and derives
 * last-year and current-year boundaries and the previous quarter end from the request's start and
 * end strings. It then adds keys filled by the lookups below. Those lookups query report headers
 * in tcvat_nsrxx, the previous period's main sheet, the org's tax main record, its active group
 * declaration plan and bastax_taxorg. When nothing is found they fall back to fixed defaults such
 * as "", "0", "1" or "false". Every value is put into the map as a string.
 */
package kd.taxc.tccit.business.declare.initparam;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.common.utils.DateRangeUtils;

/**
 * 纳税申报初始化参数对象参数
 *
 */
public class TccitSInitParams extends DefaultInitParams {

    /**
     * Used only to log the exception swallowed in getNumberByName.
     */
    private static Log logger = LogFactory.getLog(TccitSInitParams.class);
    public static final String QYSDSYB = "qysdsyb";
    public static final String QYSDSJB = "qysdsjb";
    private static final String REGISTYEAR = "registyear"; //设立年份
    private static final String ADVANCE_PAY_MODE = "advancepaymode"; // 预缴方式,用于判断纳税调整减少额数据填报
    private static final String BUSINESS_TYPE = "businesstype";
    private static final String REGISTMONTH = "registmonth"; //设立当月
    private static final String DECLARE_COMPANY_TYPE = "companytype"; //企业类型
    private static final String PREYEARSBBID = "preyearsbbid"; // 上一年度申报主表id
    private static final String PREPERIODSBBID = "preperiodsbbid"; //上一周期申报主表id
    private static final String LASTYEAR_STARTDATE = "lastYearStartDate"; //上一年度起始时间
    private static final String LASTYEAR_ENDDATE = "lastYearEndDate"; // 上一年度截止时间
    private static final String BEGINYEAR = "beginYear"; // 当前申报开始的年份起始时间
    private static final String ENDYEAR = "endYear"; // 当前申报开始的年份结束时间
    private static final String YJ_FZJGMC = "yj_fzjgmc"; //预缴对应总机构名称
    private static final String FZJGMC = "fzjgmc";
    private static final String YJ_FZJGNSRSBH = "yj_fzjgnsrsbh"; //预缴对应总机构纳税人识别号
    private static final String FZJGNSRSBH = "fzjgnsrsbh"; //纳税人识别号
    private static final String IS_FANGDICHAN_COMPANY = "isfangdichan"; //是否地产企业
    private static final String ZJG_SBBID = "zjgSbbid"; //总机构申报id
    /**
     * This constant serves twice: as the date field read from the tax main record, and as the
     * parameter key under which the registration quarter, not the date, is put.
     */
    private static final String REGISTERTIME = "registertime"; //成立时间

    private static final String IS_GX_TAX = "isGXTax"; //主管税务机关是否为广西

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {

        // This starts from the parent's parameters, and puts below with the same key replace the
        // parent's values.
        Map<String, String> param = super.buildBizParam(requestModel);

        Map<String, Object> extendParams = new HashMap<>();
        // Limits the prior-year annual report lookup to declared reports.
        extendParams.put("declarestatus", "declared");
        //上年
        Date preDate = DateUtils.addYear(DateUtils.stringToDate(requestModel.getSkssqq()), -1);
        // Last year's start comes from skssqq and its end from skssqz, each moved back one year. A
        // request inside one year therefore yields the whole previous calendar year.
        String preStartData = DateUtils.format(DateUtils.getFirstDateOfYear(preDate));
        String preEndData = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.addYear(DateUtils.stringToDate(requestModel.getSkssqz()), -1)));

        // 上季度结束时间
        String lastSeasonEndDate = DateUtils.format(DateUtils.getLastDateOfMonth1(DateUtils.addMonth(DateUtils.stringToDate(requestModel.getSkssqz()), -3)));

        // This looks up the previous year's annual report (qysdsnb) with offset 0. Its id becomes
        // PREYEARSBBID, or "" when there is none.
        DynamicObject preYear = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(),"qysdsnb", preStartData, preEndData, 0,extendParams);
        // 当前申报年度
        String beginYear = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(requestModel.getSkssqq())));
        String endYear = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.stringToDate(requestModel.getSkssqz())));

        // 设立时间
        Date registertime = null;
        // A failed lookup or empty data leaves registertime null, which makes both REGISTYEAR and
        // REGISTMONTH empty strings.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(requestModel.getOrgId());
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            registertime = result.getData().getDate(REGISTERTIME);
        }
        //设立时间
        param.put(REGISTYEAR, registertime != null ? String.valueOf(DateUtils.getYearOfDate(registertime)) : "");
        param.put(REGISTMONTH, registertime != null ? String.valueOf(DateUtils.getMonthOfDate(registertime)) : "");
        //获取上一期预缴方式，用于判断纳税调整减少额数据填报
        param.put(ADVANCE_PAY_MODE, getAdvancePayMode(requestModel.getTemplateType(), requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz()));
        //集团业务类型
        param.put(BUSINESS_TYPE, DeclareCompanyTypeService.getBusinesstype(requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz()));
        param.put(DECLARE_COMPANY_TYPE, DeclareCompanyTypeService.getDeclareCompanyType(requestModel.getOrgId().toString(), requestModel.getSkssqz()));
        // 上一年度申报表id
        param.put(PREYEARSBBID, preYear != null ? preYear.getString("id") : "");
        // 3+4 获取是否需要获取上一期的申报表id
        param.put(PREPERIODSBBID, getPrePeriodSbbid(requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz()));
        // 3+4  获取上一年度的起始日期
        param.put(LASTYEAR_STARTDATE, preStartData);
        // 3+4  获取上一年度的最终日期
        param.put(LASTYEAR_ENDDATE, preEndData);
        // 3+4  开始年
        param.put(BEGINYEAR, beginYear);
        // 3+4  结束年
        param.put(ENDYEAR, endYear);
        // 3+4  起始月份
        param.put("moth", String.valueOf(DateUtils.stringToDate(requestModel.getSkssqq()).getMonth() + 1));
        // 3+4  上一季度的最终日期
        param.put("lastSeasonEndDate", lastSeasonEndDate);
        // 3+4  按申报方案取总机构信息
        DynamicObject fzjgInfos = getFzjgInfos(requestModel.getOrgId(), DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()));
        // A null declaration plan result and a null field both end as "" through Optional, here
        // and on the next line.
        param.put(YJ_FZJGMC, Optional.ofNullable(fzjgInfos).map(s -> s.getString("taxpayer")).orElseGet(() -> ""));
        param.put(YJ_FZJGNSRSBH, Optional.ofNullable(fzjgInfos).map(s -> s.getString("unifiedsocialcode")).orElseGet(() -> ""));

        // The record is read again without checking isSuccess. When it is null, both isfangdichan
        // and IS_GX_TAX come out "false".
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(requestModel.getOrgId()).getData();
        //是否房地产企业
        param.put(IS_FANGDICHAN_COMPANY, getIsFangdichanCompany(taxMain));

        //汇总申报时总机构同期的申报id
        param.put(ZJG_SBBID, getZjgSbbid(requestModel.getOrgId(), DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz())));
        //分支机构名称和纳税人识别号
        param.put(FZJGMC, Optional.ofNullable(getBastaxTaxorgInfo(requestModel.getOrgId())).map(s -> s.getString("taxpayer")).orElseGet(() -> ""));
        // Like the line above, this reads the org's own bastax_taxorg record. The YJ_ keys instead
        // follow the declaration plan, which may point to the collecting org.
        param.put(FZJGNSRSBH, Optional.ofNullable(getBastaxTaxorgInfo(requestModel.getOrgId())).map(s -> s.getString("unifiedsocialcode")).orElseGet(() -> ""));
        //注册地址
        String registeraddressId = OrgGroupService.getRegisteraddressId(requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz());
        param.put("registeraddress", registeraddressId);
        //注册地在深圳市且为分支机构
        Boolean isSzHasGroup = isSzHasGroup(requestModel.getOrgId()) && OrgGroupService.isFzjg(requestModel.getOrgId(), DateUtils.stringToDate2(requestModel.getSkssqz()));
        param.put("isSzHasGroup", isSzHasGroup.toString());
        //纳税人成立时间所在季度
        String registrationQuarter = getBusRegistrationQuarter(requestModel.getOrgId().toString(), requestModel.getSkssqq());
        param.put(REGISTERTIME, registrationQuarter);
        //主管税务机关为广西且集团业务类型为1
        DynamicObject taxoffice = taxMain != null ? taxMain.getDynamicObject("taxoffice") : null;
        // This is true only when the tax office longnumber equals this fixed code and the
        // BUSINESS_TYPE value put earlier in this method is "1". That put must stay before this
        // line.
        param.put(IS_GX_TAX, String.valueOf(taxoffice != null && "14500000000".equals(taxoffice.getString("longnumber")) && "1".equals(param.get(BUSINESS_TYPE))));
        return param;
    }

    /**
     * Returns the quarter of the registration date only when it falls in the start date's year;
     * otherwise, if the date is empty, or if the lookup fails, "1".
     */
    private String getBusRegistrationQuarter(String orgId, String startDate) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
        //纳税人成立时间的季度返回
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            // The year is taken as the first four characters of startDate, so the string must
            // begin with a four-digit year.
            String year = startDate.substring(0, 4);
            Date registertime = result.getData().getDate(REGISTERTIME);
            // A missing registration date maps to year 0, which never equals a parsed four-digit
            // year, so the default "1" is returned.
            int yearOfDate = registertime != null ? DateUtils.getYearOfDate(registertime) : 0;
            if (yearOfDate == Integer.parseInt(year)) {
                // The registration date is passed as both ends of the range. Any result other than
                // quarter2, quarter3 or quarter4 maps to "1".
                String quarter = DateRangeUtils.getQuarter(DateUtils.format(registertime), DateUtils.format(registertime));
                if ("quarter2".equals(quarter)) {
                    return "2";
                }
                if ("quarter3".equals(quarter)) {
                    return "3";
                }
                if ("quarter4".equals(quarter)) {
                    return "4";
                }
                return "1";
            }
        }
        return "1";
    }

    /**
     * Head office id chain: the org's active plan, then the group's head office org, then that
     * org's report header for the same period. Any other plan gives "0".
     */
    private String getZjgSbbid(Long orgId, Date startDate, Date endDate) {
        DynamicObject orgDeclarePlan = getOrgDeclarePlan(orgId, startDate, endDate);
        //汇总纳税（declaration 为 3）时取集团总机构的申报id
        if (orgDeclarePlan != null && "3".equals(orgDeclarePlan.getString("declaration"))) {
            // The plan record's own id is the group id used to find the head office row.
            long groupId = orgDeclarePlan.getLong("id");
            long zjgOrgid = getGroupZjgOrg(groupId);
            return getZjgDeclareId(zjgOrgid, startDate, endDate);
        }
        return "0";
    }

    /**
     * Only a qysdsjb header of that org with exactly the same start and end dates matches;
     * otherwise the result is "0".
     */
    private String getZjgDeclareId(long zjgOrgid, Date startDate, Date endDate) {
        QFilter dateFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
        QFilter orgFilter = new QFilter("org", "=", zjgOrgid);
        DynamicObject declaration = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{dateFilter, orgFilter, typeFilter});
        return Objects.isNull(declaration) ? "0" : declaration.getString("id");
    }

    /**
     * Returns the org on the group row whose declaration is "2".
     */
    private long getGroupZjgOrg(long groupId) {
        QFilter q1 = new QFilter("id", "=", groupId);
        //汇总纳税总机构
        QFilter q2 = new QFilter("orgrow.declaration", "=", "2");
        DynamicObject object = QueryServiceHelper.queryOne("tctb_org_group_latest", "orgrow.orgid as orgid", new QFilter[]{q1, q2});
        // A group without a head office row gives org 0, which has no report, so the id is "0".
        return object == null ? 0L : object.getLong("orgid");
    }

    /**
     * 汇总纳税：分支机构的总机构 declaration: 3
     * 独立纳税：分支机构自己，declaration: 2
     */
    private DynamicObject getFzjgInfos(Long orgid, Date startDate, Date endDate) {
        // For declaration "2" the org's own taxorg record is used, and for "3" the collecting
        // org's record.
        DynamicObject orgDeclarePlan = getOrgDeclarePlan(orgid, startDate, endDate);
        if (orgDeclarePlan != null) {
            String declaration = orgDeclarePlan.getString("declaration");
            if ("2".equals(declaration)) {
                return getBastaxTaxorgInfo(orgid);
            } else if ("3".equals(declaration)) {
                String collectorg = orgDeclarePlan.getString("collectorg");
                // An empty collectorg, or the literal text "null", gives id 0. Any other text must
                // parse as a long, or parseLong throws.
                Long id = StringUtil.isNotEmpty(collectorg) && !"null".equals(collectorg) ? Long.parseLong(collectorg) : 0L;
                return getBastaxTaxorgInfo(id);
            }
        }
        // Any other declaration value also ends here, so callers put empty name and tax id values.
        return null;
    }


    /**
     * Returns unifiedsocialcode and taxpayer, or null when the org has no bastax_taxorg row.
     */
    private DynamicObject getBastaxTaxorgInfo(Long orgid) {
        QFilter orgFilter = new QFilter("org", "=", orgid);
        return QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode, taxpayer", new QFilter[]{orgFilter});
    }

    /**
     * 查询组织在申报期间内生效的企业所得税集团申报方案
     */
    public DynamicObject getOrgDeclarePlan(Long orgid, Date startDate, Date endDate) {
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter q1 = new QFilter("orgrow.orgid", "=", orgid);
        QFilter q2 = new QFilter("taxtype", "=", "qysds");
        QFilter q4 = new QFilter("effectdate", "<=", startDate);
        // A plan counts only if it took effect on or before the period start and has no invalid
        // date, or one on or after the period end. It must therefore cover the whole period.
        QFilter q5 = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", endDate));
        return QueryServiceHelper.queryOne("tctb_org_group_latest", "id,orgrow.orgid as orgid,orgrow.collectorg as collectorg,orgrow.declaration as declaration", new QFilter[]{statusFilter, q1, q2, q4, q5});
    }

    /**
     * Reads advancepaymode from row 1 of the previous period's main sheet: one month back for
     * monthly periods and three for quarterly ones. For any other period length sbbid stays empty,
     * and "1" is returned whenever no row matches.
     */
    private String getAdvancePayMode(String type, String orgId, String startDate, String endDate) {
        String sbbid = "";
        String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate2(startDate), DateUtils.stringToDate2(endDate));
        if ("month".equals(taxLimit)) {
            sbbid = YbnsrService.queryYbnsrPre(orgId, type, startDate, endDate, -1);
        } else if ("season".equals(taxLimit)) {
            sbbid = YbnsrService.queryYbnsrPre(orgId, type, startDate, endDate, -3);
        }

        QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
        // 上一期的预缴方式
        QFilter rowFilter = new QFilter("ewblxh", "=", "1");

        DynamicObject dynamiczb = QueryServiceHelper.queryOne("tccit_qysds_zb", "advancepaymode", new QFilter[]{rowFilter, sbbidFilter});
        return dynamiczb != null ? dynamiczb.getString("advancepaymode") : "1";
    }

    /**
     * 获取上一期的申报id,如果没有则为空
     */
    private String getPrePeriodSbbid(String orgId, String startDate, String endDate) {
        // 年度第一期没有上一期
        if(Objects.equals(startDate,DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(startDate))))){
            return "";
        }
        // Elements 0 and 1 are used as the previous period's start and end, which must equal a
        // qysdsjb header's dates exactly.
        List<Date> dateList = DateUtils.getPreDate(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(DateUtils.format(dateList.get(0)))).and(new QFilter("skssqz", "=", DateUtils.stringToDate(DateUtils.format(dateList.get(1)))));
        QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{dateFilter, orgFilter, typeFilter});
        // When several headers match, the id of the first returned row is used.
        if(CollectionUtils.isEmpty(objects)){
            return "";
        }else {
            return objects.get(0).getString("id");
        }
    }

    /**
     * 设置是否为房地产 false/true
     */
    private String getIsFangdichanCompany(DynamicObject taxMain) {
        // A null record or a failing getInt both give 0, i.e. "0", which yields "false". An id of
        // 7012 becomes "7012" and yields "true".
        String industryId = String.valueOf(getNumberByName(taxMain, "codeandname.id"));
        // 以70开头的为房地产
        if (industryId.startsWith("70")) {
            return Boolean.TRUE.toString();
        }
        return Boolean.FALSE.toString();
    }

    /**
     * This never throws: a missing record returns 0, and any read exception is logged and returns
     * 0.
     */
    private int getNumberByName(DynamicObject taxMain, String column) {
        int number = 0;
        if (taxMain == null) {
            return number;
        }
        try {
            number = taxMain.getInt(column);
        } catch (Exception e) {
            logger.error("getNumberByName异常", e);
        }
        return number;
    }

    /**
     * 根据纳税主体的注册地址，判断其二级行政区划是否为深圳市
     *
     * @param orgId 组织id
     */
    private Boolean isSzHasGroup(Long orgId) {
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            // A registration address of 0 is taken as unset, and the result is false.
            long registeraddress = taxResult.getData().getLong("registeraddress");
            if (registeraddress != 0) {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(registeraddress, "bd_admindivision");
                if (object != null) {
                    String longnumber = object.getString("longnumber");
                    // The division's longnumber is split on dots, and its second segment is looked
                    // up as a division number; for "A.B.C" the lookup uses "B". A longnumber with
                    // a single segment gives false.
                    String[] split = longnumber.split("\\.");
                    if (split.length > 1) {
                        String level2Number = split[1];
                        DynamicObject level2 = QueryServiceHelper.queryOne("bd_admindivision", "id,name,simplespell", new QFilter[]{new QFilter("number", "=", level2Number)});
                        return level2 != null && "SZS".equals(level2.getString("simplespell"));
                    }
                }
            }
        }
        return Boolean.FALSE;
    }
}
