// Stand-in for the host platform's form configuration: the app a form belongs to.
package kd.bos.form;

public class FormConfig {

    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
