// Stand-in for the host platform's operation of a form: its key, entity, name and view.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class FormOperate {

    private String operateKey;
    private String entityId;
    private LocaleString operateName;
    private IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
