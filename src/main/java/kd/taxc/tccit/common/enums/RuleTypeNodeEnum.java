/*
 * Ties each rule node to a rule type code, a short type key, a form id and a numeric group id, and
 * offers lookups from a group id or form id back to a constant or group id. Each lookup scans
 * values() in declaration order and takes the first match. Where several constants share a form
 * id, as the nine with tccit_year_rule do, the earliest one wins. Misses fall back to DEFAULT or
 * to 0.
 */
package kd.taxc.tccit.common.enums;

import java.util.Arrays;

public enum RuleTypeNodeEnum {
	SRCB("srcb","income", "tccit_year_rule", 1928961577395311616L)
	,PERIODFEE("periodfee","period", "tccit_year_rule", 1928962011790986240L)
	,DEDUCTADJUST("deductadjust","ajust", "tccit_year_rule", 1928965294681115648L)
	,SAMESOLD("samesold","dsale", "tccit_year_rule", 1928965632825906176L)
	,ZCAJUST("zcajust","zcajust", "tccit_year_rule", 1928965938892657664L)
	,INCOMEADJUST("incomeadjust","srajust", "tccit_year_rule", 1928966301834171392L)
	,TSSX("tssx","tssx", "tccit_year_rule", 1928966623143023616L)
	,HJOTHER("hjother","other", "tccit_year_rule", 1928966964920079360L)
	,SSYH("ssyh","ssyh", "tccit_year_rule", 1928967322140562432L)
	,PROFITS("profits","profits", "tccit_profits_rule", 1928968801094093824L)
	,PREFERENTIAL("preferential","income", "tccit_preferential_item", 1928969244809516032L)
	,DEPRECIATION("depreciation","depreciate",  "tccit_depreciate_rule", 1928969677351308288L)

	,YJOTHER("yjother","yjother",  "tccit_other_rule", 1928970280542557184L )
	,STANDINGBOOK("standingbook","standbook",  "tccit_standbook_rule_item", 1928972325081205760L )
	,DEFAULT("default","",  "", 0L )
	;

	private String ruleType;
	private String type;
	private String formId;
	private Long groupId;

	RuleTypeNodeEnum(String ruleType,String type, String formId, Long groupId) {
		this.ruleType = ruleType;
		this.type = type;
		this.formId = formId;
		this.groupId = groupId;
	}

	public String getRuleType() {
		return ruleType;
	}

	public String getFormId() {
		return formId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public String getType(){
		return type;
	}

	/**
	 * Compares the group id's decimal string with the argument, so a string with leading zeros or
	 * spaces does not match. A null argument also returns DEFAULT rather than throwing.
	 */
	public static RuleTypeNodeEnum getStrategyByGroupId(String groupId) {
		return Arrays.stream(RuleTypeNodeEnum.values())
				.filter(s -> s.groupId.toString().equals(groupId))
				.findFirst().orElseGet(() -> RuleTypeNodeEnum.DEFAULT);
	}

	/**
	 * Form id and type must both match, because type alone is not unique: ("tccit_year_rule",
	 * "income") returns SRCB's group id, while ("tccit_preferential_item", "income") returns
	 * PREFERENTIAL's.
	 */
	public static Long getGroupId(String formId,String type){
		return Arrays.stream(RuleTypeNodeEnum.values())
				.filter(s -> s.getFormId().equals(formId))
				.filter(s -> s.getType().equals(type))
				.map(s -> s.getGroupId())
				.findFirst().orElseGet(() -> 0l);
	}


	/**
	 * Returns the first group id for the form id, so "tccit_year_rule" always yields SRCB's id.
	 */
	public static Long getGroupId(String formId){
		return Arrays.stream(RuleTypeNodeEnum.values())
				.filter(s -> s.getFormId().equals(formId))
				.map(s -> s.getGroupId())
				.findFirst().orElseGet(() -> 0l);
	}
}
