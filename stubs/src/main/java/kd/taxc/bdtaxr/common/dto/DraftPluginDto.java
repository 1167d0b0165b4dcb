// Stand-in for the sibling tax module's step of the draft wizard: the org, period, draft status, page moved to and operation.
package kd.taxc.bdtaxr.common.dto;

public class DraftPluginDto {

    private final String orgId;
    private final String startDate;
    private final String endDate;
    private final String status;
    private final String focusPage;
    private final String operateType;
    private String asyn = "0";

    public DraftPluginDto(String orgId, String startDate, String endDate, String status, String focusPage, String operateType) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.status = status;
        this.focusPage = focusPage;
        this.operateType = operateType;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /** The page moved to. */
    public String getFocusPage() {
        return focusPage;
    }

    public String getOperateType() {
        return operateType;
    }

    /** "1" when the calculation runs as a task whose end shows the page; "0" (the default) when the wizard shows it. */
    public String getAsyn() {
        return asyn;
    }

    public void setAsyn(String asyn) {
        this.asyn = asyn;
    }
}
