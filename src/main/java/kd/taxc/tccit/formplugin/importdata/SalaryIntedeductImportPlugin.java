/*
 * Prepares and checks one salary-deduction record before import. beforeImportData first gets a
 * bill number from the code rule service for an empty tccit_salary_intededuct object and writes it
 * into datas. It then runs validate, which appends messages to errorMsg for missing required
 * fields, for an unknown or mismatched tax organisation, and for account-type rules on the pretax
 * deduction year and the salary pay type. Because billno is filled before validate, its
 * required-field check fails only when the code rule yields an empty number. validate stops at the
 * first failing group of checks.
 */
package kd.taxc.tccit.formplugin.importdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class SalaryIntedeductImportPlugin extends ExtendIImportPlugin {

	private static final String TCCIT_SALARY_INTEDEDUCT = "tccit_salary_intededuct";
	private static final String BASTAX_TAXORG = "bastax_taxorg";
	private static final String ORG = "org";
	private static final String BILLNO = "billno";
	private static final String PROJECTNAME = "projectname";
	private static final String COSTTYPE = "costtype";
	private static final String ACCOUNTDATE = "accountdate";
	private static final String ACCOUNTTYPE = "accounttype";
	private static final String SALARYPAYTYPE = "salarypaytype";
	private static final String PRETAXDEDUCTDATE = "pretaxdeductdate";
	private static final String MONEY = "money";
	/**
	 * Maps each required field key to its display name, so each missing field gets its own
	 * message; since this is a HashMap, those messages come in no fixed order.
	 */
	private static final Map<String, String> MUSTINPUTMAP = new HashMap<String, String>();
	static {
		MUSTINPUTMAP.put(ORG, ResManager.loadKDString("税务组织", "SalaryIntedeductImportPlugin_0", "taxc-tccit", new Object[0]));
		MUSTINPUTMAP.put(BILLNO, ResManager.loadKDString("业务编码", "SalaryIntedeductImportPlugin_1", "taxc-tccit", new Object[0]));
		MUSTINPUTMAP.put(PROJECTNAME, ResManager.loadKDString("业务名称", "SalaryIntedeductImportPlugin_2", "taxc-tccit", new Object[0]));
		MUSTINPUTMAP.put(COSTTYPE, ResManager.loadKDString("费用类型", "SalaryIntedeductImportPlugin_3", "taxc-tccit", new Object[0]));
		MUSTINPUTMAP.put(ACCOUNTDATE, ResManager.loadKDString("会计核算日期", "SalaryIntedeductImportPlugin_4", "taxc-tccit", new Object[0]));
		MUSTINPUTMAP.put(ACCOUNTTYPE, ResManager.loadKDString("核算类型", "SalaryIntedeductImportPlugin_5", "taxc-tccit", new Object[0]));
		MUSTINPUTMAP.put(MONEY, ResManager.loadKDString("金额", "SalaryIntedeductImportPlugin_6", "taxc-tccit", new Object[0]));
	}

	@Override
	public boolean beforeImportData(Map<String, Object> datas, Map<String, Object> logMap, List<ImportLog> errorMsg) {
		// The bill is an empty object of the target entity, built only to pass to the code rule
		// service.
		DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(TCCIT_SALARY_INTEDEDUCT));
		// 设置业务编码编码
		datas.put(BILLNO, getNumber(bill));
		validate(datas, errorMsg);
		// Only a missing org makes this method return false; other validate messages stay in
		// errorMsg while the call goes on to the parent check.
		if (ObjectUtils.isEmpty(datas.get(ORG))) {
			return false;
		}
		return super.beforeImportData(datas, logMap, errorMsg);
	}
	
	private String getNumber(DynamicObject bill) {
		ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		return codeRuleService.getNumber(TCCIT_SALARY_INTEDEDUCT, bill, null);
	}

	@SuppressWarnings("unchecked")
	private void validate(Map<String, Object> datas, List<ImportLog> errorMsg) {
		//必填项校验
		MUSTINPUTMAP.forEach((k, v) -> {
			if (ObjectUtils.isEmpty(datas.get(k))) {
				errorMsg.add(new ImportLog(String.format(ResManager.loadKDString("%s字段尚未录入", "SalaryIntedeductImportPlugin_7", "taxc-tccit", new Object[0]), v)));
			}
		});
		// The test covers the whole list, so a message already in errorMsg before validate ran
		// also skips the checks below.
		if (!errorMsg.isEmpty()) {
			return;
		}
		//查询税务组织
		String orgnumber = String.valueOf(((Map<String, Object>) datas.get(ORG)).get("number"));
		DynamicObject taxOrg = QueryServiceHelper.queryOne(BASTAX_TAXORG, "taxpayer,org.number,org.name",
				new QFilter[] {
				new QFilter("org.number", QCP.equals, orgnumber) });
		//校验组织是否存在
		if (null == taxOrg) {
			errorMsg.add(new ImportLog(ResManager.loadKDString("【组织】数据不存在或者不符合字段筛选条件", "SalaryIntedeductImportPlugin_8", "taxc-tccit", new Object[0])));
			return;
		}
		//校验名称与编号是否匹配
		Object orgname = ((Map<String, Object>) datas.get(ORG)).get("name");
		// A missing name is accepted, so a record carrying only a number is matched by number
		// alone.
		if (null != orgname && !String.valueOf(orgname).equals(taxOrg.get("org.name"))) {
			errorMsg.add(new ImportLog(ResManager.loadKDString("【组织】数据不存在或者不符合字段筛选条件", "SalaryIntedeductImportPlugin_9", "taxc-tccit", new Object[0])));
			return;
		}

		// With accounttype sjzf the pretax deduction year is required; with any other accounttype
		// it must be empty.
		if ("sjzf".equals(datas.get(ACCOUNTTYPE))) {
			if (ObjectUtils.isEmpty(datas.get(PRETAXDEDUCTDATE))) {
				errorMsg.add(new ImportLog(ResManager.loadKDString("请录入税前扣除年度的值", "SalaryIntedeductImportPlugin_10", "taxc-tccit", new Object[0])));
				return;
			}
		} else {
			if (!ObjectUtils.isEmpty(datas.get(PRETAXDEDUCTDATE))) {
				errorMsg.add(new ImportLog(ResManager.loadKDString("当前核算类型不是实际支付，无需填写税前扣除年度的值", "SalaryIntedeductImportPlugin_11", "taxc-tccit", new Object[0])));
				return;
			}
		}
		// Salary pay type is required only when costtype is gzxj and accounttype is sjzf, and it
		// must be empty in every other case; for example, gzxj with another accounttype is
		// rejected if it carries one.
		if ("gzxj".equals(datas.get(COSTTYPE)) && "sjzf".equals(datas.get(ACCOUNTTYPE))) {
			if (ObjectUtils.isEmpty(datas.get(SALARYPAYTYPE))) {
				errorMsg.add(new ImportLog(ResManager.loadKDString("请录入工资薪金支付类型的值", "SalaryIntedeductImportPlugin_12", "taxc-tccit", new Object[0])));
				return;
			}
		} else {
			if (!ObjectUtils.isEmpty(datas.get(SALARYPAYTYPE))) {
				errorMsg.add(new ImportLog(ResManager.loadKDString("该数据无需录入工资薪金支付类型", "SalaryIntedeductImportPlugin_13", "taxc-tccit", new Object[0])));
				return;
			}
		}
		
	}

}
