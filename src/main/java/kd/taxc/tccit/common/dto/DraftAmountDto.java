/*
 * Mutable holder for one amount keyed by entry type, item number and rule id. It has only the
 * default constructor, so every field, including the BigDecimal amount, is null until its setter
 * runs.
 */
package kd.taxc.tccit.common.dto;

import java.math.BigDecimal;

public class DraftAmountDto {

    private String entrytype;

    private String itemnumber;

    private String ruleId;

    private BigDecimal amount;

    public String getEntrytype() {
        return entrytype;
    }

    public void setEntrytype(String entrytype) {
        this.entrytype = entrytype;
    }

    public String getItemnumber() {
        return itemnumber;
    }

    public void setItemnumber(String itemnumber) {
        this.itemnumber = itemnumber;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
