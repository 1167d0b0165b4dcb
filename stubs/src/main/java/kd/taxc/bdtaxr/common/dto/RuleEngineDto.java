// Stand-in for the sibling tax module's rule engine request: one rule to evaluate for an org and period.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;

public class RuleEngineDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long taxOrgId;
    private Date startDate;
    private Date endDate;
    private String accountEntity;
    private RuleEnginEntityTypeEnum entityType;
    private String serialNo;
    private String prefix;
    private DynamicObject rule;

    /** The declaring org, written on the account details. */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** The org whose account data the rule reads. */
    public Long getTaxOrgId() {
        return taxOrgId;
    }

    public void setTaxOrgId(Long taxOrgId) {
        this.taxOrgId = taxOrgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /** The entity number of the account detail rows the run gives back. */
    public String getAccountEntity() {
        return accountEntity;
    }

    public void setAccountEntity(String accountEntity) {
        this.accountEntity = accountEntity;
    }

    /** The draft kind the run feeds. */
    public void setEntityType(RuleEnginEntityTypeEnum entityType) {
        this.entityType = entityType;
    }

    /** Ties the account details to the summary row they feed. */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /** Which condition group of the rule runs: the rule's entry "&lt;prefix&gt;entryentity"; null or "" the plain one. */
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public DynamicObject getRule() {
        return rule;
    }

    public void setRule(DynamicObject rule) {
        this.rule = rule;
    }
}
