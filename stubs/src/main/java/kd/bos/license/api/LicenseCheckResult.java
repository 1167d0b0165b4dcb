// Stand-in for the host platform's licence check result: whether a licence is held, and why not.
package kd.bos.license.api;

public class LicenseCheckResult {

    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
