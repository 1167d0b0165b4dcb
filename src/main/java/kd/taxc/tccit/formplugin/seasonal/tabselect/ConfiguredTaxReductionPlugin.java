/*
 * Lists the tax reduction rules handed in by the caller, grouped by rule type across four tabs,
 * and opens a rule's own form when its link is clicked. registerListener hooks the tab container
 * and the four entry grids. afterCreateNewData then reads the "items" custom parameter, sorts each
 * rule id by its itemtype, and passes each group to initEntryEntity, which either hides that tab
 * or adds one grid row per id. A link click reads the rule on that row, checks the user's query
 * permission for the org in the "orgid" parameter, and then either opens the rule for editing or
 * shows an error.
 */
package kd.taxc.tccit.formplugin.seasonal.tabselect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

public class ConfiguredTaxReductionPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {
	private static final String TABAP = "tabap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getView().getControl(TABAP);
		tab.addTabSelectListener(this);

		// The four grids match the profits, income, depreciate and other groups, in the same order
		// that afterCreateNewData fills them, so a link in any of them reaches hyperLinkClick.
		EntryGrid profitsGrid = this.getControl("entryentity");
		profitsGrid.addHyperClickListener(this);
		EntryGrid incomeGrid = this.getControl("entryentity1");
		incomeGrid.addHyperClickListener(this);
		EntryGrid depreciateGrid = this.getControl("entryentity2");
		depreciateGrid.addHyperClickListener(this);
		EntryGrid otherGrid = this.getControl("entryentity3");
		otherGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		JSONArray items = (JSONArray) params.get("items");
		// Sets drop duplicate rule ids, so a rule listed twice in items still gets only one row.
		Set<Long> profitsList = new HashSet<>();
		Set<Long> incomeList = new HashSet<>();
		Set<Long> depreciateList = new HashSet<>();
		Set<Long> yjotherList = new HashSet<>();
		// With no items parameter all four sets stay empty, so every tab is hidden.
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				String type = item.getString("itemtype");
				Long ruleid = item.getLong("ruleid");
				// An item whose itemtype matches none of the four rule type names is skipped.
				if (RuleTypeEnum.PROFITS.getName().equals(type)) {
					profitsList.add(ruleid);
				} else if (RuleTypeEnum.INCOME.getName().equals(type)) {
					incomeList.add(ruleid);
				} else if (RuleTypeEnum.DEPRECIATE.getName().equals(type)) {
					depreciateList.add(ruleid);
				} else if (RuleTypeEnum.YJ_OTHER.getName().equals(type)) {
					yjotherList.add(ruleid);
				}
			}
		}
		initEntryEntity(profitsList, "tabaccprofitassetliab", "entryentity", RuleTypeEnum.PROFITS.getName());
		initEntryEntity(incomeList, "tabpreferentialitem", "entryentity1", RuleTypeEnum.INCOME.getName());
		initEntryEntity(depreciateList, "tabassetdepreciationitem", "entryentity2", RuleTypeEnum.DEPRECIATE.getName());
		initEntryEntity(yjotherList, "tabotheritem", "entryentity3", RuleTypeEnum.YJ_OTHER.getName());
		setOrgColumnsVisible(params);
	}

	private void setOrgColumnsVisible(Map<String, Object> params) {
		Object declaretype = params.get("declaretype");
		List<String> types = Arrays.asList("210", "220", "230");
		// String.valueOf turns a missing declaretype into "null", which is not in the list, so the
		// org columns are hidden in that case too.
		if (!types.contains(String.valueOf(declaretype))) {
			this.getView().setVisible(false, "org", "org1", "org2", "org3");
		}
	}

	/**
	 * The rule argument is both the rule type name and the row field that holds the rule
	 * reference; hyperLinkClick later uses that same field name to choose the form to open.
	 */
	private void initEntryEntity(Set<Long> dataList, String tab, String entryentity, String rule) {
		if (dataList.isEmpty()) {
			this.getView().setVisible(Boolean.FALSE, tab);
		} else {
			Map<Long, String> idTypeMap = new HashMap<>();
			// Only the income tab loads the rule records, mapping each id to the projtype of its
			// itemchoicename to fill the "type" column.
			if ("tabpreferentialitem".equals(tab)) {
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tccit_preferential_item");
				DynamicObject[] rules = BusinessDataServiceHelper.load(dataList.toArray(), mainEntityType);
				idTypeMap = Arrays.stream(rules).collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getDynamicObject("itemchoicename").getString("projtype")));
			}
			for (Long id : dataList) {
				int row = this.getModel().createNewEntryRow(entryentity);
				this.getModel().setValue(rule, id, row);
				if ("tabpreferentialitem".equals(tab)) {
					// An id the load did not return gets an empty type rather than null.
					String type = idTypeMap.getOrDefault(id, "");
					this.getModel().setValue("type", type, row);
				}
			}
		}
	}

	/**
	 * Tab selection is listened for but triggers nothing.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int index = evt.getRowIndex();
		String fieldName = evt.getFieldName();
		// The clicked cell holds the rule reference set by initEntryEntity, so its id is the
		// primary key of the rule to open.
		DynamicObject ruleObj = (DynamicObject) this.getModel().getValue(fieldName, index);
		long id = ruleObj.getLong("id");

		// The orgid parameter must be a string of digits; anything else makes parseLong throw.
		long orgId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("orgid"));
		HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs("tccit", "tccit_yj_rule_group", "47150e89000000ac");// 取权限数据：tccit_yj_rule_group 查询权限
		if (allPermOrgs.hasAllOrgPerm() || allPermOrgs.getHasPermOrgs().contains(orgId)) {
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			// requireNonNull throws if the field name maps to no form.
			baseShowParameter.setFormId(Objects.requireNonNull(RuleTypeEnum.getEntryByName(fieldName)));
			baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			baseShowParameter.setStatus(OperationStatus.EDIT);
			baseShowParameter.setPkId(id);
			this.getView().showForm(baseShowParameter);
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("无“预缴申报项规则配置”的“查询”权限，请联系管理员", "ConfiguredTaxReductionPlugin_1", "taxc-tccit", new Object[0]));
		}
	}

}
