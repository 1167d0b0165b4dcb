/*
 * Restricts how the item field of a profits rule form is picked, and sets the levy type. When a
 * new record is created, afterCreateNewData reads the orgid custom parameter and stores that
 * organization's levy type in levytype. Before the item selection list opens, beforeF7Select
 * requires an org on the model. It passes type, caption and orgid to the list, and narrows its
 * tree and list to one template chosen by the org's levy type, with the list showing only leaf
 * rows. Fuzzy-search results for the field are emptied, so items can only be picked through that
 * filtered list.
 */
package kd.taxc.tccit.formplugin.rule;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.tccit.business.org.OrgGroupService;

public class TccitProfitsItemPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BasedataFuzzySearchListener {

    /**
     * Key of the base-data field whose picker and fuzzy search this plugin controls.
     */
    private static final String ITEM_NAME = "item";


    @Override
    public void registerListener(EventObject e) {
        // 添加项目字段的点击事件
        this.addClickListeners(new String[]{ITEM_NAME});
        // Both listeners go on the item control, so beforeF7Select and handleData fire only for
        // it.
        BasedataEdit item = this.getControl(ITEM_NAME);
        item.addBeforeF7SelectListener(this);
        BasedataEdit edit = this.getView().getControl(ITEM_NAME);
        edit.addBasedataFuzzySearchListener(this);
    }

    /**
     * 新增的时候，根据传入组织设置征收方式
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The parameter is cast to String, so a caller must pass orgid as text; Long.valueOf
        // throws NumberFormatException for non-numeric text, and when orgid is absent levytype
        // keeps its default.
        String orgid = (String) customParams.get("orgid");
        if (orgid != null) {
            String levyType = OrgGroupService.getLevyType(Long.valueOf(orgid));
            this.getModel().setValue("levytype", levyType);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Events from other base-data fields pass through unchanged.
        if (ITEM_NAME.equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "TccitProfitsItemPlugin_1", "taxc-tccit", new Object[0]));
                // Cancelling keeps the list closed, since the org id is needed for the levy type
                // and the filters below.
                evt.setCancel(true);
                return;
            }
            long orgid = org.getLong("id");
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            customParams.put("type", "profits");
            customParams.put("caption", ResManager.loadKDString("项目选择", "TccitProfitsItemPlugin_0", "taxc-tccit", new Object[0]));
            formShowParameter.setCustomParam("orgid", orgid);
            // hdzs picks the hdsdsyj template, and any other value, null included, picks qysdsyj;
            // for example hdzs gives the tree filter template = hdsdsyj and the list filter isleaf
            // = 1 and template = hdsdsyj.
            String levyType = OrgGroupService.getLevyType(orgid);
            // 按规则模板过滤
            // The list holds one filter: the leaf condition is joined with the template one on a
            // new filter, because and changes a filter in place and the tree holds qFilter.
            if ("hdzs".equals(levyType)){
                formShowParameter.setCustomParam("template", "hdsdsyj");
                QFilter qFilter = new QFilter("template", "=", "hdsdsyj");
                formShowParameter.getTreeFilterParameter().setQFilters(Collections.singletonList(qFilter));
                formShowParameter.getListFilterParameter().setFilter(new QFilter("isleaf", "=", "1").and(qFilter));
            }else{
                formShowParameter.setCustomParam("template", "qysdsyj");
                QFilter qFilter = new QFilter("template", "=", "qysdsyj");
                formShowParameter.getTreeFilterParameter().setQFilters(Collections.singletonList(qFilter));
                formShowParameter.getListFilterParameter().setFilter(new QFilter("isleaf", "=", "1").and(qFilter));
            }
        }
    }

    @Override
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        //禁用模糊搜索
        basedataFuzzySearchEvent.getQueryData().clear();
    }
}
