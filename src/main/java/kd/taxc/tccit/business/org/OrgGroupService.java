/*
 * Static lookups that answer enterprise-income-tax questions from the org-group structure
 * (tctb_org_group_latest), tax main data, user permissions and administrative divisions. Most
 * methods combine filters on org, tax type, status "2" and often billstatus "C" with a validity
 * filter for a date from OrgUtils.getQFilter, then read rows through QueryServiceHelper. The class
 * holds no state. The String overload of exists delegates to the Long one, getQysdsCard builds on
 * loadTaxMainByOrgId, and getRegisteraddressId starts from queryzjgOrgIdForAggregator.
 */
package kd.taxc.tccit.business.org;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;

/**
 * 纳税主体组织架构业务类
 *
 */
public class OrgGroupService {

	/**
	 * 下级id是否在组织架构里
	 *
	 * @param subOrgId
	 */
	public static Boolean exists(Long subOrgId, Date endDate) {

		QFilter ciqLatestQFilter_1 = new QFilter("orgrow.orgid", QFilter.equals, subOrgId);
		QFilter ciqLatestQFilter_2 = new QFilter("taxtype", QFilter.equals, "qysds");
		QFilter ciqLatestQFilter_3 = new QFilter("status", QFilter.equals, "2");
		// Excluding level 1 means only rows below the top of the structure count, so an org that
		// appears only at level 1 answers false.
		QFilter ciqLatestQFilter_4 = new QFilter("orgrow.level", QFilter.not_equals, 1);
		DynamicObject object = QueryServiceHelper.queryOne("tctb_org_group_latest", "effectdate,orgrow.orgid as orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.parentid as parentid,orgrow.orgname as orgname", new QFilter[]{ciqLatestQFilter_1,ciqLatestQFilter_2,ciqLatestQFilter_3,ciqLatestQFilter_4, OrgUtils.getQFilter(endDate)});
		// Unlike most queries here, no billstatus filter applies, so any matching row valid at
		// endDate is enough.
		return object != null;
	}

	/**
	 * 下级id是否在组织架构里
	 *
	 * @param orgNumber
	 */
	public static Boolean exists(String orgNumber, Date endDate) {
		Long orgId = TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNumber).getData();
		// An id of 0 from the number lookup means the org is unknown, and the answer is false
		// without querying the group.
		if (orgId == 0L){
			return Boolean.FALSE;
		}
		return exists(orgId, endDate);
	}

	/**
	 * 获取组织架构信息集合
	 * @param orgid
	 * @param skssqz
	 * @param taxtype
	 * @param status
	 * @return
	 */
	public static DynamicObjectCollection getOrgGroupDynamicObjects(String orgid, String skssqz, String taxtype,String status) {
		// Selects the member rows whose collecting org is the given id, so the result lists the
		// orgs gathered under it rather than the org's own row.
		QFilter ciqLatestQFilter_1 = new QFilter("orgrow.collectorg", QFilter.equals, orgid);
		QFilter ciqLatestQFilter_2 = new QFilter("taxtype", QFilter.equals, taxtype);
		QFilter ciqLatestQFilter_3 = new QFilter("status", QFilter.equals, status);
		QFilter ciqLatestQFilter_4 = new QFilter("billstatus", QFilter.equals, "C");
		// The period-end string is parsed to a date for the validity filter, and rows come back in
		// structure sequence order.
		return QueryServiceHelper.query("tctb_org_group_latest", "orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx,orgrow.levelname as levelname,participation", new QFilter[]{ciqLatestQFilter_2,ciqLatestQFilter_1,ciqLatestQFilter_3, ciqLatestQFilter_4, OrgUtils.getQFilter(DateUtils.stringToDate(skssqz))},"orgrow.seq asc");
	}


	public static DynamicObjectCollection getOrgGroup(String orgid, String endDate, String taxtype, String status) {
		// orgid must be a numeric string, since Long.valueOf throws otherwise.
		QFilter ciqLatestQFilter_1 = new QFilter("orgrow.orgid", QFilter.equals, Long.valueOf(orgid));
		QFilter ciqLatestQFilter_2 = new QFilter("taxtype", QFilter.equals, taxtype);
		QFilter ciqLatestQFilter_3 = new QFilter("status", QFilter.equals, status);
		QFilter ciqLatestQFilter_4 = new QFilter("billstatus", QFilter.equals, "C");
		return QueryServiceHelper.query("tctb_org_group_latest", "orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx", new QFilter[]{ciqLatestQFilter_2,ciqLatestQFilter_1,ciqLatestQFilter_3, ciqLatestQFilter_4,OrgUtils.getQFilter(DateUtils.stringToDate(endDate))});
	}

	public static DynamicObject loadTaxMainByOrgId(String orgId) {
		TaxResult<List<DynamicObject>> tResult = TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(Long.parseLong(orgId)));
		List<DynamicObject> data = tResult.getData();
		// Only the first record is returned when several match; an empty or null list gives null.
		if (EmptyCheckUtils.isNotEmpty(data)) {
			return data.get(0);
		}
		return null;
	}

	/**
	 * 获取被汇总组织id
	 * @param orgid
	 * @return
	 */
	public static List<Long> getOrgIds(Long orgid, Date startDate, Date endDate) {
		List<Long> result = new ArrayList<>();
		// A null orgid is matched as collector "0"; if nothing matches, the result is a
		// one-element list holding null.
		QFilter ciqLatestQFilter_1 = new QFilter("orgrow.collectorg", QFilter.equals, orgid != null ? orgid.toString() : "0");
		QFilter ciqLatestQFilter_2 = new QFilter("taxtype", QFilter.equals, "qysds");
		QFilter ciqLatestQFilter_3 = new QFilter("status", QFilter.equals, "2");
		DynamicObjectCollection objects=QueryServiceHelper.query("tctb_org_group_latest", "orgrow.id,orgrow.pid,orgrow.orgid as orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx", new QFilter[]{ciqLatestQFilter_2,ciqLatestQFilter_1,ciqLatestQFilter_3, OrgUtils.getQFilter(endDate)});
		// With no group rows, the org is treated as collecting only itself, e.g. an org with no
		// members yields a list holding just its own id.
		if(CollectionUtils.isEmpty(objects)){
			result.add(orgid);
		}else{
			// When rows exist, the list is replaced by the member org ids alone, in query order.
			result=objects.stream().map(s->{ return s.getLong("orgid");}).collect(Collectors.toList());
		}
		return result;
	}

	public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String type, String orgid, String enddate) {
		String fields = "orgrow.orgid as orgid, orgrow.declaration as declaration,orgrow.levelname as levelname";
		QFilter ciqLatestQFilter_1 = new QFilter("status", QFilter.equals, "2");
		QFilter ciqLatestQFilter_2 = new QFilter("taxtype", QFilter.equals, type);
		QFilter ciqLatestQFilter_3 = new QFilter("orgrow.collectorg", QFilter.equals, orgid);
		QFilter ciqLatestQFilter_4 = new QFilter("orgrow.declaration", QFilter.equals, "3");
		QFilter ciqLatestQFilter_5 = new QFilter("orgrow.shareid", QFilter.equals, true);
		// A row counts when it became effective on or before the month-end date from
		// getLastDateOfMonth1 and is still valid on that date.
		QFilter ciqLatestQFilter_6 = new QFilter("effectdate", QFilter.less_than_or_equals, DateUtils.getLastDateOfMonth1(DateUtils.stringToDate(enddate))).and("invaliddate", QFilter.large_than_or_equals, DateUtils.getLastDateOfMonth1(DateUtils.stringToDate(enddate)));
		// The OR adds rows effective by that date with no invalid date, which are treated as
		// open-ended.
		ciqLatestQFilter_6 = ciqLatestQFilter_6.or(new QFilter("effectdate", QFilter.less_than_or_equals, DateUtils.getLastDateOfMonth1(DateUtils.stringToDate(enddate))).and(QFilter.isNull("invaliddate")));
		QFilter[] filters = {ciqLatestQFilter_1, ciqLatestQFilter_2, ciqLatestQFilter_3, ciqLatestQFilter_4, ciqLatestQFilter_5, ciqLatestQFilter_6};
		// Only shared rows with declaration "3" under the given collector are returned, ordered by
		// declaration.
		return QueryServiceHelper.query("tctb_org_group_latest", fields, filters, "orgrow.declaration asc");
	}

	public static String getLevyType(Long orgId) {
		QFilter q1 = new QFilter("categoryentryentity.taxtype", "=", "qysds");
		QFilter q2 = new QFilter("orgid", "=", orgId);
		DynamicObject object = QueryServiceHelper.queryOne(TaxcMainConstant.ENTITYNAME,"categoryentryentity.levytype as levytype",new QFilter[]{q1,q2});
		// With no qysds category row for the org, the fallback "czzs" is returned instead of null.
		if(object != null){
			return object.getString("levytype");
		}
		return "czzs";
	}

	/**
	 * 当前组织自身是否分支机构
	 * @param orgid
	 * @param endDate
	 * @return
	 */
	public static boolean isFzjg(Long orgid, Date endDate) {
		// True when at least one approved, status-2 qysds row for this org has declaration "3" and
		// is valid at endDate.
		return QueryServiceHelper.exists("tctb_org_group_latest", new QFilter[]{new QFilter("orgrow.orgid", QFilter.equals, orgid)
				, new QFilter("orgrow.declaration", QFilter.equals, "3")
				,new QFilter("taxtype", QFilter.equals, "qysds")
				,new QFilter("status", QFilter.equals, "2")
				,new QFilter("billstatus", QFilter.equals, "C")
				, OrgUtils.getQFilter(endDate)});
	}

	/**
	 * 根据企业代码判断是否总机构代码范围
	 * @param orgid
	 * @param endDate
	 * @return
	 */
	public static boolean isZjg(String orgid, String endDate) {
		String declareCompanyType = DeclareCompanyTypeService.getDeclareCompanyType(orgid, endDate);
		// Only the three listed company-type codes count; any other value, including null, yields
		// false.
		if (Arrays.asList("210","220","230").contains(declareCompanyType)) {
			return true;
		}
		return false;
	}

	 public  static DynamicObject getQysdsCard(String orgId) {
		DynamicObject object = loadTaxMainByOrgId(orgId);
		if (object != null) {
			// Returns the first qysds entry of the tax main record's category entries, or null if
			// the record or that entry is absent.
			return object.getDynamicObjectCollection("categoryentryentity").stream().filter(a -> "qysds".equals(a.getString("taxtype"))).findFirst().orElseGet(()->null);
		}
		return null;
	}

	public static String queryzjgOrgIdForAggregator(String type, String shareid, String orgid,Date startdate,Date enddate) {
		QFilter ciqLatestQFilter_1 = new QFilter("status", QFilter.equals, "2");
		QFilter ciqLatestQFilter_2 = new QFilter("taxtype", QFilter.equals, type);
		QFilter ciqLatestQFilter_3 = new QFilter("orgrow.shareid", QFilter.equals, shareid);
		QFilter ciqLatestQFilter_4 = new QFilter("orgrow.orgid", QFilter.equals, Long.parseLong(orgid));
		QFilter ciqLatestQFilter_5 = new QFilter("billstatus", QFilter.equals, "C");
		QFilter[] filters= {ciqLatestQFilter_1,ciqLatestQFilter_5,ciqLatestQFilter_2,ciqLatestQFilter_3,ciqLatestQFilter_4, OrgUtils.getQFilter(enddate)};
		// Rows are sorted by org id and only the first row's collecting org is used; with no rows
		// the result is null.
		DynamicObjectCollection rows=QueryServiceHelper.query("tctb_org_group_latest", "orgrow.collectorg as collectorg", filters,"orgrow.orgid");
		if(null != rows && rows.size() > 0) {
			return rows.get(0).getString("collectorg");
		}
		return null;
	}

	/**
	 * 获取有权限的组织id
	 * @param appId
	 * @param entityId
	 * @param permItemId
	 * @return
	 */
	public static List<Long> getAllPermOrgs(String appId, String entityId, String permItemId) {
		TaxResult<List<Long>> permOrgs = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
				appId, entityId, permItemId);
		// A failed call and an empty success are handled alike, both giving a new empty list
		// instead of null.
		if (permOrgs.isSuccess() && !ObjectUtils.isEmpty(permOrgs.getData())) {
			return permOrgs.getData();
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * 获取组织归属区划
	 */
	public static String getRegisteraddressId( String orgId, String startdate, String enddate) {
		// Looks up the collecting org of a shared ("1") qysds row for this org, then resolves the
		// division from that org's tax office.
		String zjgOrgId = queryzjgOrgIdForAggregator("qysds", "1",orgId,DateUtils.stringToDate(startdate),DateUtils.stringToDate(enddate));
		if (EmptyCheckUtils.isNotEmpty(zjgOrgId)) {
			TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(zjgOrgId));
			if (taxResult.isSuccess()) {
				DynamicObject taxoffice = taxResult.getData().getDynamicObject("taxoffice");
				if (taxoffice==null){
					// A tax main record with no tax office yields "0", the same value as when no
					// collecting org is found.
					return "0";
				}
				//获取主税务机关
				DynamicObject object = BusinessDataServiceHelper.loadSingle("bastax_taxorgan", "taxorganaddress", new QFilter[]{new QFilter("id", "=", taxoffice.get("id"))});
				//纳税人所属行政区划
				long registeraddressId = object.getLong("taxorganaddress");
				//获取纳税人所属行政区划
				DynamicObject admindivision = BusinessDataServiceHelper.loadSingle(registeraddressId, "bd_admindivision");

				//获取区划上级信息
				String longnumber = admindivision.getString("longnumber");
				// The long number is split on dots into division levels, e.g. "A.B.C" gives root
				// "A" and second level "B".
				String[] split = longnumber.split("\\.");
				String rootNumber = split[0];
				String level2Number = null;
				if(split.length > 1) {
					level2Number = split[1];
					DynamicObject level2 = QueryServiceHelper.queryOne("bd_admindivision", "id,name,simplespell", new QFilter[]{new QFilter("number", "=", level2Number)});
					// A second-level division whose simplespell is one of the five listed codes is
					// returned instead of the root.
					if (level2 != null && Lists.newArrayList("SZS","DLS","QDS","NBS","XMS").contains(level2.getString("simplespell"))) {
						return level2.getString("id");
					}
				}
				DynamicObject root = QueryServiceHelper.queryOne("bd_admindivision", "id", new QFilter[]{new QFilter("number", "=", rootNumber)});
				// Every other case, including a single-level long number or no match at the second
				// level, returns the root division's id.
				return root.getString("id");
			}
		}
		// Reached when no collecting org is found or the tax main lookup fails.
		return "0";
	}
}
