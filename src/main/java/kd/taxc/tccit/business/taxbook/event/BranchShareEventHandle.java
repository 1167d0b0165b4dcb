/*
 * Reacts to platform entity events by refreshing branch tax-sharing data for corporate income tax
 * org groups. handleEvent reads the first business key, entity number, operation and JSON source
 * of an EntityEvent and routes by entity number. Org-group events go straight to
 * BranchTaxbookBusinessService.orgGroupLatestHandle when their source's taxtype is qysds.
 * Tax-main, tax-org and org events first look up the matching qysds org group for the organization
 * and pass on that group's id. Exceptions raised while handling are logged, and the event id is
 * still returned.
 */
package kd.taxc.tccit.business.taxbook.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;

/**
 * @Description 分支机构共享事件 处理事件类型为：1、管控组织更改 2、申报表配置规则变更
 */
public class BranchShareEventHandle implements IEventServicePlugin {

    private static final Log LOGGER = LogFactory.getLog(BranchShareEventHandle.class);

    private static final String PERIOD = "period";//所属期间
    private static final String QYSDS = "qysds";//企业所得税
    private static final String TAXTYPE = "taxtype"; //税种类型
    private static final String BOS_ORG = "bos_org";//组织
    private static final String BASTAX_TAXORG = "bastax_taxorg";//税务组织
    private static final String TCTB_ORG_GROUP_LATEST = "tctb_org_group_latest";//组织模版
    private static final String TCTB_TAX_MAIN = "tctb_tax_main";//申报表头
    private static final String ENTRY_DISABLE = "entry_disable";//分录行停用
    private static final String ENTRY_ENABLE = "entry_enable";//分录行启用
    private static final String ENABLE = "enable";//数据启用
    private static final String DISABLE = "disable";//数据禁用

    @Override
    public Object handleEvent(KDBizEvent evt) {
        try {
            if (evt instanceof EntityEvent) {
                EntityEvent entityEvent = (EntityEvent) evt;
                // Only the first business key is read; an empty key list throws here and ends up
                // in the catch below.
                String businesskey = entityEvent.getBusinesskeys().get(0);
                String entityNumber = entityEvent.getEntityNumber();
                String operation = entityEvent.getOperation();
                String source = entityEvent.getSource();
                LOGGER.info(String.format("BranchShareEventHandle 事件触发单据体：%1$s, 操作代码：%2$s ，传入参数 %3$s",
                        entityNumber, operation, source));

                // The four entity checks are separate ifs, but they compare against distinct
                // constants, so at most one branch runs per event.
                if (TCTB_ORG_GROUP_LATEST.equals(entityNumber)) {
                    // The source is expected to be a JSON array, and only its first element's
                    // taxtype decides whether the org-group change is handled.
                    JSONArray jsonArray = JSONArray.parseArray(source);
                    JSONObject sourceObject = jsonArray.getJSONObject(0);
                    String taxtype = sourceObject.getString(TAXTYPE);
                    // 查询组织模版所在争的taxtype=qysds
                    if (QYSDS.equals(taxtype)) {
                        // Here the business key is the org group's own id, so no lookup is needed,
                        // unlike the three branches below.
                        BranchTaxbookBusinessService.orgGroupLatestHandle(businesskey, operation, entityNumber);
                    }
                }
                if (TCTB_TAX_MAIN.equals(entityNumber)) {
                    taxMainHandle(operation, source);
                }
                if (BASTAX_TAXORG.equals(entityNumber)) {
                    bastaxTaxorgHandle(businesskey, operation);
                }
                if (BOS_ORG.equals(entityNumber)) {
                    bosOrgHandle(businesskey, operation);
                }
            }
        } catch (Exception e) {
            // Failures are swallowed after logging, so the caller gets the event id back instead
            // of an exception.
            LOGGER.error("BranchShareEventHandle error: " + e.getMessage(), e);
        }
        return evt.getEventId();
    }

    /**
     * Looks up the qysds org group for an organization id. When the lookup succeeds with at least
     * one row, it forwards the first group's id with the original operation, labelled as an
     * org-group event. A non-numeric orgid makes parseLong throw, which handleEvent logs.
     */
    private void bosOrgHandle(String orgid, String operation) {
        TaxResult<DynamicObjectCollection> taxResult = TaxcOrgGroupDataServiceHelper.queryOrgGroupByDeclaration(Long.parseLong(orgid), "3", QYSDS, "2");
        if (taxResult.isSuccess() && taxResult.getData().size() > 0) {
            BranchTaxbookBusinessService.orgGroupLatestHandle(taxResult.getData().get(0).getString("id"), operation, TCTB_ORG_GROUP_LATEST);
        }
    }

    private void taxMainHandle(String operation, String source) {
        JSONArray objects = JSONArray.parseArray(source);
        JSONObject jsonObject = objects.getJSONObject(0);
        // The organization comes from the id of the taxorg object in the first source element; a
        // missing taxorg makes the next line throw, and handleEvent catches it.
        JSONObject taxorg = jsonObject.getJSONObject("taxorg");
        Long orgid = taxorg.getLong("id");
        TaxResult<DynamicObjectCollection> taxResult = TaxcOrgGroupDataServiceHelper.queryOrgGroupByDeclaration(orgid, "3", QYSDS, "2");
        if (taxResult.isSuccess() && taxResult.getData().size() > 0) {
            BranchTaxbookBusinessService.orgGroupLatestHandle(taxResult.getData().get(0).getString("id"), operation, TCTB_ORG_GROUP_LATEST);
        }
    }

    private void bastaxTaxorgHandle(String orgid, String operation) {
        TaxResult<DynamicObjectCollection> taxResult = TaxcOrgGroupDataServiceHelper.queryOrgGroupByDeclaration(Long.parseLong(orgid), "3", QYSDS, "2");
        if (taxResult.isSuccess() && taxResult.getData().size() > 0) {
            BranchTaxbookBusinessService.orgGroupLatestHandle(taxResult.getData().get(0).getString("id"), operation, TCTB_ORG_GROUP_LATEST);
        }
    }
}
