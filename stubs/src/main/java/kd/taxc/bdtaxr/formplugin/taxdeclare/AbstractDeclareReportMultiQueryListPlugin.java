// Stand-in for the sibling tax module's list of multi-table drafts: the drafts of the page's template types, each opened in its draft page.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * Lists the main records (of the model's main table) whose "templatetype" is one of {@link #getTemplateTypeList()}.
 * A click on a row's link opens, in a new tab, the draft page of the listed entity as a new page with the custom
 * params "orgid", "date" (the row's period start) and "billno" of the row, plus what {@link #setExtendCustomParams}
 * adds; the page itself finds the stored draft.
 */
public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    public abstract String getModelNumber();

    protected abstract List<String> getTemplateTypeList();

    protected abstract void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("templatetype", "in", getTemplateTypeList()));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(true);
        Object pk = this.<BillList>getControl("billlistap").getFocusRowPkId();
        DynamicObject draft = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk,
                MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable());
        if (draft == null) {
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("orgid", draft.getString("org.id"));
        customParams.put("date", draft.getDate("skssqq"));
        customParams.put("billno", draft.getString("billno"));
        setExtendCustomParams(customParams, draft);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(getView().getEntityId());
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }
}
