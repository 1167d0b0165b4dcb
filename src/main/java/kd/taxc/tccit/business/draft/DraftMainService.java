package kd.taxc.tccit.business.draft;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.common.utils.DraftEntityUtils;

/**
 * 季度底稿主表服务：所属期交叉校验，及底稿生成的计提单（"itp_proviston_taxes"，"entitynumber" 为底稿编号）
 */
public class DraftMainService {

    public static final String TEMPLATE_TYPE = "draft_qysdsjb";
    public static final String PROVISION_ENTITY = "itp_proviston_taxes";

    /**
     * Fails when the org has a quarterly draft of the purpose whose period overlaps [skssqq, skssqz] without being
     * exactly that period (a monthly draft inside a quarter, or the other way round); the message names the draft.
     */
    public static DataResultVo hasIntersection(String orgId, String skssqq, String skssqz, String draftpurpose) {
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        // Overlap test: the draft starts on or before this end and ends on or after this start.
        // For example, 2024-08-01 to 2024-08-31 overlaps 2024-07-01 to 2024-09-30.
        DynamicObjectCollection drafts = QueryServiceHelper.query(DraftEntityUtils.getEntityByDraftPurpose(draftpurpose),
                "billno,skssqq,skssqz", new QFilter[]{new QFilter("org", "=", Long.parseLong(orgId)),
                        new QFilter("templatetype", "=", TEMPLATE_TYPE),
                        new QFilter("skssqq", "<=", endDate), new QFilter("skssqz", ">=", startDate)}, "skssqq");
        for (DynamicObject draft : drafts) {
            // compareTo compares the instants, which equals does not do between a Timestamp and a
            // plain Date.
            boolean samePeriod = draft.getDate("skssqq").compareTo(startDate) == 0 && draft.getDate("skssqz").compareTo(endDate) == 0;
            // The first crossing draft in start-date order is reported; an exact match is skipped
            // and checking goes on.
            if (!samePeriod) {
                return DataResultVo.fail(String.format(ResManager.loadKDString("所属期与已有底稿%1$s（%2$s～%3$s）存在交叉，不能编制底稿。",
                        "DraftMainService_0", "taxc-tccit"), draft.getString("billno"),
                        DateUtils.format(draft.getDate("skssqq")), DateUtils.format(draft.getDate("skssqz"))));
            }
        }
        return DataResultVo.ok();
    }

    /**
     * The provision bill generated from the draft with this number (id, billno, billstatus), one not saved-only
     * ("A") first; null when none.
     */
    public static DynamicObject queryJtd(String billno) {
        DynamicObjectCollection bills = QueryServiceHelper.query(PROVISION_ENTITY, "id,billno,billstatus",
                new QFilter[]{new QFilter("entitynumber", "=", billno)}, "id");
        if (bills.isEmpty()) {
            return null;
        }
        // Among bills ordered by id the first not in "A" wins; if all are "A", the lowest id.
        return bills.stream().filter(b -> !"A".equals(b.getString("billstatus"))).findFirst().orElse(bills.get(0));
    }

    /**
     * Deletes the provision bills of the draft and marks the draft as having none.
     */
    public static void deleteJtd(DynamicObject draft) {
        // Every bill carrying the draft number is deleted, not only the one queryJtd picks.
        DeleteServiceHelper.delete(PROVISION_ENTITY, new QFilter[]{new QFilter("entitynumber", "=", draft.getString("billno"))});
        // The flag is set on a freshly loaded draft, so the caller's row may be a query result.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(draft.get("id"),
                DraftEntityUtils.getEntityByDraftPurpose(draft.getString("draftpurpose")));
        stored.set("generatebusinessdoc", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{stored});
    }
}
