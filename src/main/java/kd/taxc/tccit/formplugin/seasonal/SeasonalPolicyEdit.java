package kd.taxc.tccit.formplugin.seasonal;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.formplugin.policy.AbstractPolicyPlugin;

/**
 * 季度优惠政策（预缴底稿第一步）：按组织、所属期和底稿用途初始化 "tccit_seasonal_policy"
 */
public class SeasonalPolicyEdit extends AbstractPolicyPlugin {

    public static final String ENTITY = "tccit_seasonal_policy";
    private static final String TREE_ENTRY = "treeentryentity";

    /**
     * A new policy of the params' org and period ("orgid", "skssqq", "skssqz") and purpose ("nssb" when absent) is
     * filled from the tax main card, the org group and the app parameter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String orgid = (String) params.get("orgid");
        String skssqq = (String) params.get("skssqq");
        String skssqz = (String) params.get("skssqz");
        // If any of the three params is blank, the new policy stays empty, without even a purpose.
        if (StringUtil.isBlank(orgid) || StringUtil.isBlank(skssqq) || StringUtil.isBlank(skssqz)) {
            return;
        }
        // An absent purpose defaults to "nssb", the same default deleteData applies.
        getModel().setValue("draftpurpose", params.getOrDefault("draftpurpose", "nssb"));
        initCommonData(ENTITY, orgid, skssqq, skssqz, Boolean.FALSE);
    }

    /**
     * The levy type, resident type and collection way of the card's income tax row, and the org tree of the income
     * tax group the org sums up at the period end (each org with its declaration role and company type).
     */
    @Override
    public void initCustom(String orgid, String startDate, String endDate) {
        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
        // Without a card, the three fields keep whatever values they already had.
        if (qysdsCard != null) {
            getModel().setValue("levytype", qysdsCard.getString("levytype"));
            getModel().setValue("residenttype", qysdsCard.getString("residenttype"));
            getModel().setValue("checkcollectway", qysdsCard.getString("checkcollectway"));
        }
        // The tree is cleared first so a repeated init does not duplicate its rows.
        getModel().deleteEntryData(TREE_ENTRY);
        // Membership is taken at the period's end date, not its start.
        for (DynamicObject groupRow : OrgGroupService.getOrgGroupDynamicObjects(orgid, endDate, "qysds", "2")) {
            DynamicObject row = getModel().getEntryRowEntity(TREE_ENTRY, getModel().createNewEntryRow(TREE_ENTRY));
            row.set("taxorg", groupRow.getLong("orgrow.orgid"));
            row.set("declaration", groupRow.getString("declare"));
            row.set("kdqjyqylx", groupRow.getString("kdqjyqylx"));
            row.set("levelname", groupRow.getString("levelname"));
        }
    }

    /** The qualification cards, and the policy's company and levy type handed to the draft wizard. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setChildVisible();
        IFormView parentView = getView().getParentView();
        // Opened without a parent view, nothing is handed on.
        if (parentView != null) {
            String declaretype = (String) getModel().getValue("declaretype");
            String levytype = (String) getModel().getValue("levytype");
            // Empty values are not written, so a value cached earlier in the parent stays.
            if (StringUtil.isNotEmpty(declaretype)) {
                parentView.getPageCache().put("declaretype", declaretype);
            }
            if (StringUtil.isNotEmpty(levytype)) {
                parentView.getPageCache().put("levytype", levytype);
            }
        }
    }

    /** 删除组织所属期（起止日期完全相同）及用途的季度政策 */
    @Override
    public void deleteData(EngineModel model) {
        Object draftpurpose = model.getCustom().get("draftpurpose");
        // The policy fields are "orgid", "startdate" and "enddate". A non-numeric org id throws,
        // and a null purpose is matched as "nssb".
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("orgid", "=", Long.parseLong(model.getOrgId())),
                new QFilter("startdate", "=", DateUtils.stringToDate(model.getStartDate())),
                new QFilter("enddate", "=", DateUtils.stringToDate(model.getEndDate())),
                new QFilter("draftpurpose", "=", draftpurpose == null ? "nssb" : draftpurpose)});
    }
}
