// Stand-in for the sibling tax module's declaration request: the org, period and template type a return is asked for.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

public class DeclareRequestModel {

    private Long orgId;
    private String skssqq;
    private String skssqz;
    private String templateType;
    private Map<String, Object> extendParams;
    private Boolean refresh = Boolean.FALSE;
    private Map<String, String> businessMap = new HashMap<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /** The period start, "yyyy-MM-dd". */
    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    /** The period end, "yyyy-MM-dd". */
    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    /** Extra params of the request (the page's business params); null until set. */
    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    /** Whether the return is to be worked out afresh (none saved for the period yet, or a recalc asked), not read back. */
    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    /** Cell values the page hands the return to fill in ("entity#line#field" to value); empty until put. */
    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public void setBusinessMap(Map<String, String> businessMap) {
        this.businessMap = businessMap;
    }
}
