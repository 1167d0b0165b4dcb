// Stand-in for the sibling tax module's template helper: reads a template from the store.
package kd.taxc.bdtaxr.common.refactor.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A template is a row of "bdtaxr_template": its type ("templatetype") and its layout as JSON ("content_tag", as
 * ExcelUtils reads it).
 */
public class TemplateUtils {

    public static final String ENTITYNAME = "bdtaxr_template";

    /** The template of the type with the id, or null. */
    public static DynamicObject getTemplateObjectById(String templateType, String id) {
        return BusinessDataServiceHelper.loadSingle(ENTITYNAME, "id,templatetype,content_tag", new QFilter[]{
                new QFilter("id", "=", Long.parseLong(id)), new QFilter("templatetype", "=", templateType)});
    }
}
