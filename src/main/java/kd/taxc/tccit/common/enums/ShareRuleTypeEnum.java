/*
 * Links each shared-rule kind to a parent code, a code-rule type and a parent group id, and looks
 * a constant up by its shareMeType key.
 */
package kd.taxc.tccit.common.enums;

import java.util.Arrays;

public enum ShareRuleTypeEnum {
		YJ("yj","yjconfig","GXYJ", 1928967977332788224L)
		,HJ("hj","yearconfig","GXNB", 1928960532803898368L)
		,TZ("tz","bookconfig","GXTZ", 1928970812489354240L)
		,DEFAULT_VAL("","","", 0L)
		;

	private String shareMeType;

	private String shareParentCode;

	private String codeRuleType;

	private Long parentGroupId;

	ShareRuleTypeEnum(String shareMeType,String shareParentCode, String codeRuleType, Long parentGroupId) {
		this.shareMeType = shareMeType;
		this.shareParentCode = shareParentCode;
		this.codeRuleType = codeRuleType;
		this.parentGroupId = parentGroupId;
	}

	public String getShareMeType() {
		return shareMeType;
	}

	public String getShareParentCode() {
		return shareParentCode;
	}

	public String getCodeRuleType() {
		return codeRuleType;
	}

	public Long getParentGroupId() {
		return parentGroupId;
	}


	/**
	 * Scans in declaration order for an exact, case-sensitive match. Any miss, including null,
	 * returns DEFAULT_VAL rather than null; its fields are empty strings and 0.
	 */
	public static ShareRuleTypeEnum get(String shareMeType) {
		return Arrays.stream(ShareRuleTypeEnum.values())
				.filter(s -> s.getShareMeType().equals(shareMeType))
				.findFirst().orElseGet(() -> ShareRuleTypeEnum.DEFAULT_VAL);
	}
}
