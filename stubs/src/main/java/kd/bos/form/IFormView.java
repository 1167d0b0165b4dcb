// Stand-in for the host platform's form view: only the members that the app's code calls through it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Interface with no default bodies, so every call is left to whatever implements it: model and
 * page cache access, controls, visibility, notifications, confirms, showing forms and running
 * operations.
 */
public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceType);

    IFormView getParentView();

    IFormView getView(String pageId);

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes messageType);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showOperationResult(OperationResult result);

    void showLoading(LocaleString text);

    void hideLoading();

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operationKey);

    void close();
}
