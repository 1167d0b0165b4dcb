// Stand-in for the host platform's show-form helper: builds the show parameter of a list form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The parameter that shows the list of {@code billFormId}; a lookup list returns the rows chosen in it. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(isLookUp);
        parameter.getOpenStyle().setShowType(isLookUp ? ShowType.Modal : ShowType.MainNewTabPage);
        return parameter;
    }
}
