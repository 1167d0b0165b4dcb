/*
 * Builds the rows of a dynamic table in which each row is a map keyed by an item id, a base amount
 * and a declared amount. The first step looks for a declared report of type qysdsjb for the
 * organization whose period start and end match the request exactly. If one is found, each record
 * in DECLAREDYNROW for that report whose item is a child of the fixed ID node becomes a row with
 * its itemamount as the declared amount and zero as the base amount. Then positive totals from the
 * two draft entities for the latest period are merged into these rows by item, and their totals
 * are added to the base amount.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @description 实际减免
 */
public class SdjmDynamicRowListFetchPlugin extends AbstractCitrtaDynamicRowListFetchPlugin {

    // 项目
    private Long ID = 1251290476204538880L;

    // 所得税优惠明细表(A105040)（草稿单）
    private String DRAFTDETAIL = "tccit_incred_sum_sjjt";

    // 所得税优惠明细表(A105040)（税金单）
    private String DECLAREDYNROW = "tccit_qysds_ext_dyn2";

    // 减免税金单（减免税预缴和所得税汇算）
    private String JSZRDG_DETAIL = "tccit_nontax_sum_m_sjjt";
    // 项目
    private String ITEMKEY = "nszlbd_81#jmssrjjsrjjkc";
    // 减征/免征减免税基础数据金额
    private String JTJEKEY = "nszlbd_81#nszlb_jtje";
    // 申报减免税金额
    private String SBJEKEY = "nszlbd_81#nszlb_sbje";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        // Long.valueOf throws if the org id is null or not numeric. The same filter is reused for
        // both draft queries further down.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter startDateFilter = new QFilter("skssqq", "=", startDate);
        QFilter endDateFilter = new QFilter("skssqz", "=", endDate);
        QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
        QFilter statusFilter = new QFilter("declarestatus", "=", "declared");
        DynamicObject declareMain = QueryServiceHelper.queryOne("tccit_query_report", "id", new QFilter[]{orgFilter, startDateFilter, endDateFilter, typeFilter, statusFilter});
        List<Map<String, Object>> result = new ArrayList<>();
        // With no matching declared report, the result starts empty, and only the draft totals
        // below can add rows.
        if (declareMain != null) {
            QFilter mssrFilter = new QFilter("parent", "=", ID);
            DynamicObjectCollection allMssrCollection = QueryServiceHelper.query("tpo_discount_tree", "id", new QFilter[]{mssrFilter});
            // These ids are the children of the ID node in the discount tree. Only declared rows
            // whose item is one of them are read.
            List<Long> allMssrList = allMssrCollection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // 获取所得税优惠数据
            String sbbid = declareMain.getString("id");
            QFilter sbbFilter = new QFilter("sbbid", "=", sbbid);
            QFilter itemFilter = new QFilter("item", "in", allMssrList);
            DynamicObjectCollection yhsxCollection = QueryServiceHelper.query(DECLAREDYNROW, "item,itemamount", new QFilter[]{sbbFilter, itemFilter});
            if (CollectionUtils.isNotEmpty(yhsxCollection)) {
                yhsxCollection.forEach(e -> {
                    Map<String, Object> map = new HashMap<>(16);
                    // The item is stored here as a Long. The lookup in setValue compares by
                    // String.valueOf, so a draft item given as the same digits still matches this
                    // row.
                    map.put(ITEMKEY, e.getLong("item"));
                    map.put(JTJEKEY, BigDecimal.ZERO);
                    map.put(SBJEKEY, e.getBigDecimal("itemamount"));
                    result.add(map);
                });
            }
        }

        // 减征和免征 不含减征金额 => 查询税金单
        Date skssqq = DateUtils.stringToDate((String)bussinessParamsVo.getExtendParams().get("latestSkssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String)bussinessParamsVo.getExtendParams().get("latestSkssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        QFilter incredFilter = new QFilter("incredtotal", ">", 0);
        DynamicObject[] incredSummary = BusinessDataServiceHelper.load(DRAFTDETAIL, "incredtotal,rule.itemchoicename", new QFilter[]{orgFilter, startFilter, endFilter, incredFilter});
        // Only rows with type "4" and a positive nontaxtotal are read from JSZRDG_DETAIL.
        QFilter jszrFilter = new QFilter("nontaxtotal", ">", 0).and(new QFilter("type", "=", "4"));
        DynamicObject[] jszrSummary = BusinessDataServiceHelper.load(JSZRDG_DETAIL, "nontaxtotal,ruleid", new QFilter[]{orgFilter, startFilter, endFilter, jszrFilter});
        // The declared rows must be in the result before these calls so that draft totals merge
        // into them. For example, a declared row for item 123 with 500 declared and 0 base, an
        // incredtotal of 200 for the same item and a nontaxtotal of 50 for ruleid "123" end as one
        // row with 500 declared and 250 base.
        setValue(incredSummary, result, "incredtotal");
        setValue(jszrSummary, result, "nontaxtotal");
        return result;
    }

    private void setValue(DynamicObject[] dynamicObjects, List<Map<String, Object>> result, String amountFieldName) {
        if (dynamicObjects != null) {
            for (DynamicObject obj : dynamicObjects) {
                // For nontaxtotal rows the item is the ruleid string. For the other entity it is
                // the id of the rule's itemchoicename reference.
                String item = "nontaxtotal".equals(amountFieldName) ? obj.getString("ruleid") : obj.getDynamicObject("rule.itemchoicename").getString("id");
                // A linear search takes the first row whose item text equals this item, so each
                // matching draft total adds into a single row.
                Map<String, Object> map = result.stream().filter(e -> String.valueOf(e.get(ITEMKEY)).equals(item)).findFirst().orElse(null);
                if (map == null) {
                    map = new HashMap<>(16);
                    map.put(ITEMKEY, item);
                    map.put(JTJEKEY, obj.getBigDecimal(amountFieldName));
                    map.put(SBJEKEY, BigDecimal.ZERO);
                    result.add(map);
                } else {
                    // The cast is valid because every row, from either source, holds a BigDecimal
                    // under JTJEKEY.
                    BigDecimal dgmount = ((BigDecimal) map.get(JTJEKEY)).add(obj.getBigDecimal(amountFieldName));
                    map.put(JTJEKEY, dgmount);
                }
            }
        }
    }
}
