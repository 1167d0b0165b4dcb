// Stand-in for the sibling tax module's org checks: the user's org grants and the org's usable tax main card.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/** Each check answers true when it fails, and then tells the view when asked to. */
public class OrgCheckUtil {

    /** True when the current user holds no grant in the org. */
    public static boolean orgAuth(String orgId, IFormView view, DynamicObjectCollection orgs, Boolean showMessage) {
        TaxResult<List<Long>> permOrgs = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
        long org = DynamicObject.toLong(orgId);
        if (permOrgs.isSuccess() && permOrgs.getData().contains(org)) {
            return false;
        }
        if (Boolean.TRUE.equals(showMessage) && view != null) {
            view.showErrorNotification(String.format("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。", orgName(org)));
        }
        return true;
    }

    /** True when the org has no audited, usable tax main card. */
    public static boolean orgEnable(IFormView view, Long orgId, boolean showMessage) {
        if (Boolean.TRUE.equals(TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData())) {
            return false;
        }
        if (showMessage && view != null) {
            view.showErrorNotification(String.format("组织“%s”的纳税主体信息未审核或不可用。", orgName(orgId)));
        }
        return true;
    }

    /** True when one of the orgs (rows with their "id") has no audited, usable tax main card. */
    public static boolean orgEnable(IFormView view, DynamicObjectCollection orgs, boolean showMessage) {
        for (DynamicObject org : orgs) {
            if (orgEnable(view, org.getLong("id"), showMessage)) {
                return true;
            }
        }
        return false;
    }

    /** True when the org's tax org ("bastax_taxorg") is not flagged as a taxpayer ("istaxpayer" "1"). */
    public static boolean isTaxPayerAuth(IFormView view, String orgId, boolean showMessage) {
        long org = DynamicObject.toLong(orgId);
        if (QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{new QFilter("org", "=", org), new QFilter("istaxpayer", "=", "1")})) {
            return false;
        }
        if (showMessage && view != null) {
            view.showErrorNotification(String.format("组织“%s”不是纳税人。", orgName(org)));
        }
        return true;
    }

    /** The name of the tax category with this code ("qysds"...), as the tax apps name it; the code when unknown. */
    public static String getCategoryentName(String categoryType) {
        for (TaxAppEnum app : TaxAppEnum.values()) {
            if (app.getCategoryCode().equals(categoryType)) {
                return app.getCategoryName();
            }
        }
        return categoryType;
    }

    private static String orgName(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", orgId)});
        return org == null ? String.valueOf(orgId) : org.getString("name");
    }
}
