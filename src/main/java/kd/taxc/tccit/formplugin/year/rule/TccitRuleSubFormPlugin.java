/*
 * Shows the year rules that match the form's custom parameters as rows of the entryentity grid,
 * and opens the tccit_year_rule bill from those rows. afterCreateNewData and the bill's close
 * callback both call refreshData. refreshData clears the grid, fetches rules from RuleService
 * using the searchtext, orgid, type and ruletype parameters, fills each row and tints it by rule
 * type. Clicks on the registered keys reach click, which opens the bill either blank or for the
 * ruleid of the first selected row. openRuleForm passes the same custom parameters on and
 * registers a close callback, so closing the bill reloads the list.
 */
package kd.taxc.tccit.formplugin.year.rule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.rule.RuleService;

import org.apache.commons.collections.CollectionUtils;

public class TccitRuleSubFormPlugin extends AbstractFormPlugin {
	/**
	 * Serves both as the form id of the opened bill and as the close callback action id, which is
	 * how closedCallBack recognises that the rule bill was closed.
	 */
	public final static String RULE_ENTITY = "tccit_year_rule";
	private static final String ORG_ID = "orgid";
	private static final String SEARCH_TEXT = "searchtext";
	private static final String TYPE = "type";
	private static final String RULE_TYPE = "ruletype";

	// 点击事件
	private static final Set<String> clickKeys = new LinkedHashSet<>(Arrays.asList(
			// 新增、上移、下移
			"add", "up", "down",
			// 悬浮说明、图片、类容
			"label", "image", "cardentryflexpanelap", "cardentryflexpanelap2", "cardflexpanelap", "cardflexpanelap1",
			"cardflexpanelap2", "cardflexpanelap3", "labelap_discounttype", "modifydate_lable", "enable_lable",
			"disable_lable"));

	@Override
	public void registerListener(EventObject e) {
		// Every key in clickKeys routes to click, where add and the card parts open the rule form,
		// so a new clickable control must be added here to react.
		addClickListeners(clickKeys.toArray(new String[0]));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		refreshData();
	}

	/**
	 * Rows whose ruletype is "private" get one background colour and icon; any other value, null
	 * included, gets the other pair. The same map is applied to both the flex and image controls
	 * of the row and sent to the client through setCustomProperties on the grid for that row
	 * index.
	 */
	private void setBackgroundAndImage(int row, String ruletype) {
		Map<String, Object> propertiesMap = new HashMap<>(16);
		Map<String, Object> propertiesByControl = new HashMap<>(16);
		if ("private".equals(ruletype)) {
			propertiesMap.put("bc", "#FFF2E9");
			propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
		} else {
			propertiesMap.put("bc", "#E7F0FF");
			propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
		}
		propertiesByControl.put("flex", propertiesMap);
		propertiesByControl.put("image", propertiesMap);
		ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
		client.invokeControlMethod("entryentity", "setCustomProperties", new Object[] { row, propertiesByControl });

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		if(RULE_ENTITY.equals(event.getActionId())) {
			refreshData();
		}
	}

	/**
	 * 刷新数据
	 */
	private void refreshData() {
		// Clearing first stops rules from stacking up on repeated refreshes, and makes the new
		// rows start at index 0 so that each row index is also the position in rules.
		this.getModel().deleteEntryData("entryentity");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String searchText = (String) customParams.get(SEARCH_TEXT);
		Object orgId = customParams.get(ORG_ID);
		// A missing orgid is passed as 0; a present one is read as a numeric string, so "100"
		// becomes 100L.
		DynamicObjectCollection rules = RuleService.getYearRule(searchText,
				orgId != null ? Long.parseLong((String) orgId) : 0, (String) customParams.get(TYPE),
				(String) customParams.get(RULE_TYPE));
		// With no matching rules the grid stays empty and no view update is sent.
		if (CollectionUtils.isNotEmpty(rules)) {
			// Row values are set between beginInit and endInit, and updateView redraws the grid
			// once afterwards.
			this.getModel().beginInit();

			int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", rules.size());
			for (int row : rows) {
				DynamicObject rule = rules.get(row);
				// For type ssyh every row gets item type tpo_discount_tree; any other type, null
				// included, gets tpo_yearitems_tree.
				this.getModel().setValue("itemtype", "ssyh".equals(customParams.get(TYPE)) ? "tpo_discount_tree" : "tpo_yearitems_tree", row);
				this.getModel().setValue("ruleid", rule.get("id"), row);
				this.getModel().setValue("name", rule.getString("name"), row);
				this.getModel().setValue("ruletype", rule.get("ruletype"), row);
				this.getModel().setValue("item", rule.get("item"), row);
				this.getModel().setValue("modifydate", rule.get("modifytime"), row);
				this.getModel().setValue("enable", rule.get("enable"), row);
				// 按规则类型设置行的背景颜色与图标
				setBackgroundAndImage(row, rule.getString("ruletype"));

			}
			this.getModel().endInit();
			this.getView().updateView("entryentity");
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (!clickKeys.contains(key)) {
			return;
		}
		EntryGrid entryentity = this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();
		String type = (String) this.getView().getFormShowParameter().getCustomParam(TYPE);
		// Up and down are no card clicks, so they open no bill.
		if ("up".equals(key) || "down".equals(key)) {
			return;
		}
		// A card click opens the first selected row for edit. Add, or a click with no selection,
		// opens the bill as a new rule.
		if (!"add".equals(key) && selectRows != null && selectRows.length > 0) {
			openRuleForm(this.getModel().getValue("ruleid", selectRows[0]), type);
		} else {
			openRuleForm(null, type);
		}
	}

	private void openRuleForm(Object pkid, String type) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String orgId = (String) customParams.get(ORG_ID);
		// The bill needs an organisation, so without an orgid parameter only an error notification
		// is shown and nothing opens. This check applies to both new and edit.
		if (StringUtil.isEmpty(orgId)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请先在左边组织树上选择组织。", "TccitRuleSubFormPlugin_0", "taxc-tccit", new Object[0]));
			return;
		}
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setFormId(RULE_ENTITY);
		// A null pkid, which click passes for add or when nothing is selected, opens an empty new
		// bill; otherwise the bill loads the rule with that id for editing.
		if (pkid == null) {
			showParameter.setStatus(OperationStatus.ADDNEW);
			showParameter.setBillStatus(BillOperationStatus.ADDNEW);
		} else {
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.setBillStatus(BillOperationStatus.EDIT);
			showParameter.setPkId(pkid);
		}
		showParameter.setCaption(getCaptionByType(type));
		// The bill receives this form's custom parameters, so it sees the same orgid, type and
		// ruletype.
		showParameter.setCustomParams(customParams);
		showParameter.setCloseCallBack(new CloseCallBack(this, RULE_ENTITY));
		this.getView().showForm(showParameter);
	}

	/**
	 * Maps the eight known type codes to captions; any other type, including null, falls through
	 * to the last caption.
	 */
	private String getCaptionByType(String type) {
		String caption;
		if ("income".equals(type)) {
			caption = ResManager.loadKDString("收入成本规则", "TccitRuleSubFormPlugin_1", "taxc-tccit", new Object[0]);
		} else if ("period".equals(type)) {
			caption = ResManager.loadKDString("期间费用规则", "TccitRuleSubFormPlugin_2", "taxc-tccit", new Object[0]);
		} else if ("ajust".equals(type)) {
			caption = ResManager.loadKDString("扣除调整规则", "TccitRuleSubFormPlugin_3", "taxc-tccit", new Object[0]);
		} else if ("dsale".equals(type)) {
			caption = ResManager.loadKDString("视同销售规则", "TccitRuleSubFormPlugin_4", "taxc-tccit", new Object[0]);
		} else if ("srajust".equals(type)) {
			caption = ResManager.loadKDString("收入调整规则", "TccitRuleSubFormPlugin_5", "taxc-tccit", new Object[0]);
		} else if ("zcajust".equals(type)) {
			caption = ResManager.loadKDString("资产调整规则", "TccitRuleSubFormPlugin_6", "taxc-tccit", new Object[0]);
		} else if ("tssx".equals(type)) {
			caption = ResManager.loadKDString("特殊事项调整规则", "TccitRuleSubFormPlugin_7", "taxc-tccit", new Object[0]);
		} else if ("ssyh".equals(type)) {
			caption = ResManager.loadKDString("税收优惠规则", "TccitRuleSubFormPlugin_8", "taxc-tccit", new Object[0]);
		} else {
			caption = ResManager.loadKDString("其他调整规则", "TccitRuleSubFormPlugin_9", "taxc-tccit", new Object[0]);
		}
		return caption;
	}

}
