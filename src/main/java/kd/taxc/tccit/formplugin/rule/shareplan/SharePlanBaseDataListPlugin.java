/*
 * Blocks closing the share-plan picker when a chosen plan already contains one of the rules being
 * assigned. beforeClosed reads the rule ids passed in as ruleidarray. It takes the rows about to
 * be returned to the parent from the list view by reflection, loads those plans, and checks each
 * plan's rule entries. If any rule matches, it shows every conflict in one message and cancels the
 * close, so nothing is returned.
 */
package kd.taxc.tccit.formplugin.rule.shareplan;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class SharePlanBaseDataListPlugin extends AbstractListPlugin {

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		List<Long> ruleidList = this.getView().getFormShowParameter().getCustomParam("ruleidarray");
		ListView source = (ListView) e.getSource();
		// The rows sent back to the parent sit in returnToParentData on the view, which is made
		// accessible before reading; an empty or null selection skips the check and lets the close
		// go ahead.
		Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
		AccessibleObject.setAccessible(new AccessibleObject[] {field}, true);
		ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) ReflectionUtils.getField(field, source);
		if (!CollectionUtils.isEmpty(listSelectedRows)) {
			StringBuilder errorMeg = new StringBuilder();
			// Primary keys are parsed from their string form, so each must be a numeric id.
			List<Long> sharePlanIdList = listSelectedRows.stream().map(lsr -> Long.parseLong(lsr.getPrimaryKeyValue().toString())).collect(Collectors.toList());
			// Plans are loaded with the entity type of the list's bill form, which brings in their
			// ruleentity rows.
			DynamicObject[] sbxShareplans = BusinessDataServiceHelper.load(sharePlanIdList.toArray(), EntityMetadataCache.getDataEntityType(((ListShowParameter)getView().getFormShowParameter()).getBillFormId()));
			for (DynamicObject sbxShareplan : sbxShareplans) {
				DynamicObjectCollection ruleentity = sbxShareplan.getDynamicObjectCollection("ruleentity");
				for (DynamicObject rule : ruleentity) {
					// Entries with no rule set are skipped.
					if (rule.getDynamicObject("rule") == null) {
						continue;
					}
					// Example: with ruleidarray [5] and plan A holding a rule entry whose rule id
					// is 5, one line naming that rule and plan A is added.
					if (ruleidList.contains(rule.getDynamicObject("rule").getLong("id"))) {
						errorMeg.append(String.format(ResManager.loadKDString("操作失败，规则名称为 %1$s 的规则, 已存在 %2$s 共享方案中。", "SharePlanBaseDataListPlugin_0", "taxc-tccit", new Object[0]), rule.getDynamicObject("rule").getString("name"), sbxShareplan.getString("name"))).append('\n');
					}
				}
			}
			// One line is added per conflicting entry, so several rules and plans are reported
			// together, and cancelling keeps the picker open.
			if (StringUtil.isNotBlank(errorMeg)) {
				getView().showMessage(ResManager.loadKDString("指定共享方案失败", "SharePlanBaseDataListPlugin_1", "taxc-tccit", new Object[0]), errorMeg.toString(), MessageTypes.Default);
				e.setCancel(true);
				return;
			}
		}
	}
}
