package kd.taxc.tccit.business.draft;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.policy.YearPolicyService;

/**
 * 年度底稿：打开表页，及为表页准备政策参数
 */
public class OpenDraftService {

    /** The container of the year draft's page in which a sheet's page shows. */
    public static final String SHEET_PANEL = "sheetpanel";

    /**
     * Puts the year policy of the params' org and period (orgid, skssqq, skssqz as text) under "policy"; null when
     * no policy is confirmed.
     */
    public static void getPolicyCustomer(Map<String, Object> customParams) {
        // orgid must be present as numeric text; a missing or non-numeric value throws here before
        // any policy is looked up.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        customParams.put("policy", YearPolicyService.getPolicy(orgid,
                DateUtils.stringToDate((String) customParams.get("skssqq")),
                DateUtils.stringToDate((String) customParams.get("skssqz"))));
    }

    /**
     * Shows the page of the sheet in the draft's sheet panel, with a copy of the draft's params and the sheet number
     * as "sheetname". A blank number shows nothing; a sheet without a page shows a tip.
     */
    public static void openDraftPage(IFormView view, String number) {
        if (StringUtils.isBlank(number)) {
            return;
        }
        DynamicObject type = TypesProviderService.getType(number);
        // A sheet that exists but has a blank formid counts as having no page and gets the same
        // tip as an unknown number.
        if (type == null || StringUtils.isBlank(type.getString("formid"))) {
            view.showTipNotification(String.format(ResManager.loadKDString("%s 没有对应的页面。", "OpenDraftService_0", "taxc-tccit"), number));
            return;
        }
        // The draft's params are copied so that putting "sheetname" does not change the params of
        // the draft page itself.
        Map<String, Object> params = new HashMap<>(view.getFormShowParameter().getCustomParams());
        params.put("sheetname", number);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(type.getString("formid"));
        parameter.setCustomParams(params);
        // The page opens inside the draft page, so the draft's form must have a container with the
        // key SHEET_PANEL.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(SHEET_PANEL);
        view.showForm(parameter);
    }
}
