// Stand-in for the sibling tax module's page helpers: show a list, a bill or a form from a view.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class PageShowCommon {

    /** Shows the list of the bill inside the view's container {@code containerKey}; the page id of the list. */
    public static String showBillList(String containerKey, String billFormId, IFormView view, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(containerKey);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        view.showForm(parameter);
        return parameter.getPageId();
    }

    /** Shows the bill's list in the list form {@code formId}, in the show type; the close callback (if any) hears it close. */
    public static void showBillList(String formId, ShowType showType, String billFormId, IFormView view,
                                    Map<String, Object> customParams, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** Shows the stored bill with the key, in the status, with the custom params (if any). */
    public static void showBill(ShowType showType, String billFormId, Object pkId, IFormView view,
                                Map<String, Object> customParams, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        view.showForm(parameter);
    }

    /** Shows the form, new; the plug-in (if any) hears it close under the form id as action id. */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams,
                                AbstractFormPlugin plugin) {
        showForm(OperationStatus.ADDNEW, showType, formId, view, customParams, plugin);
    }

    /** Shows the form; the plug-in (if any) hears it close under the form id as action id. */
    public static void showForm(OperationStatus status, ShowType showType, String formId, IFormView view,
                                Map<String, Object> customParams, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        view.showForm(parameter);
    }
}
