/*
 * Builds the group-amount parameters for a corporate income tax declaration from the requesting
 * org's audited group drafts. It first finds the matching draft headers in tccit_sjjt_list, sorted
 * by period end. It then reads the org's detail rows from tccit_calc_det_sjjt and keeps only those
 * whose period matches one of those headers. Item 13 is taken from the earliest header's period
 * alone, while items 15 to 19, 21 and 22 are summed over all matched periods. The results, with
 * the org id, the request period and the latest header's period, go into a string map under fixed
 * field#column keys.
 */
package kd.taxc.tccit.business.declare.initparam;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.declare.servicehelper.TaxDeclareServiceHelper;
import kd.taxc.tccit.business.draft.DeadlineService;

public class CitrtaInitParams extends DefaultInitParams {
    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        //查询申报期间内已审核的集团底稿
        long orgId = requestModel.getOrgId();
        String skssqq = requestModel.getSkssqq();
        String skssqz = requestModel.getSkssqz();
        Date startDate = DateUtils.stringToDate2(skssqq);
        Date endDate = DateUtils.stringToDate2(skssqz);
        // By default, only drafts whose whole period lies inside the request period are kept.
        QFilter q1 = new QFilter("skssqq", ">=", startDate).and(new QFilter("skssqz", "<=", endDate));
        QFilter q3 = new QFilter("billstatus", "=", "C");
        QFilter q4 = new QFilter("org", "=", orgId);
        QFilter q5 = new QFilter("type", "=", "WP11");
        QFilter q6 = new QFilter("templatetype","=","draft_qysdsjb");
        String declareLimit = TaxDeclareServiceHelper.getOrgLimit(orgId);
        String jtzq = DeadlineService.getCurrentTaxCycle(orgId);
        // 按月申报且计提周期为季度时，只取截止日期相同的集团数据
        if("aysb".equals(declareLimit) && "season".equals(jtzq)){
            // This replacement drops the start-date bound. A quarterly draft that ends on the
            // request end date is then found even though it starts two months before a monthly
            // request. Under the default range it would fail skssqq >= startDate.
            q1 = new QFilter("skssqz", "=", endDate);
        }
        // Sorting by period end puts the earliest draft at index 0 and the latest at the last
        // index. That order picks the single period used for item 13 and the latestSkssqq and
        // latestSkssqz values.
        DynamicObjectCollection jtdgMainCollection = QueryServiceHelper.query("tccit_sjjt_list","skssqq,skssqz",new QFilter[]{q1,q3,q4,q5,q6},"skssqz");
        // These defaults stay when no audited draft is found, so the map then gets "" for the
        // periods and item 13, and "0" for every sum.
        DynamicObject earliestObj = null;
        String earliestSkssqq="";
        String earliestSkssqz="";
        String latestSkssqq="";
        String latestSkssqz="";
        String jbnsjyjnsdseJtje="";
        BigDecimal bqybtsdseJtje = BigDecimal.ZERO;
        BigDecimal zjgbqftybtsdseJtje = BigDecimal.ZERO;
        BigDecimal qzzjgftybtsdseJtje = BigDecimal.ZERO;
        BigDecimal czjzfpybtsdseJtje = BigDecimal.ZERO;
        BigDecimal zjgjyztscjyzndbmftsdseJtje = BigDecimal.ZERO;
        BigDecimal mzzzdqqysdsdffxbfjmseJtje = BigDecimal.ZERO;
        BigDecimal sjybtsdseJtje = BigDecimal.ZERO;
        if(CollectionUtils.isNotEmpty(jtdgMainCollection)){
            earliestObj = jtdgMainCollection.get(0);
            earliestSkssqq = earliestObj.getString("skssqq");
            earliestSkssqz = earliestObj.getString("skssqz");
            DynamicObject latestObj = jtdgMainCollection.get(jtdgMainCollection.size()-1);
            latestSkssqq = latestObj.getString("skssqq");
            latestSkssqz = latestObj.getString("skssqz");
            QFilter qzlb1 = new QFilter("org", "=", orgId);
            // Detail rows are read for the org across all periods and narrowed in memory below,
            // not by a date filter in the query.
            DynamicObjectCollection jtzlbCollection = QueryServiceHelper.query("tccit_calc_det_sjjt","skssqq,skssqz,itemno,sumamount",new QFilter[]{qzlb1});
            if(CollectionUtils.isNotEmpty(jtzlbCollection)){
                for(DynamicObject obj : jtzlbCollection){
                    String itemNo = obj.getString("itemno");
                    // 第13行只取最早一期的金额
                    if(earliestSkssqq.equals(obj.getString("skssqq")) && earliestSkssqz.equals(obj.getString("skssqz"))&& "13".equals(itemNo)){
                        // If several rows of the earliest period carry item 13, the last one read
                        // wins. Its value is passed on as the stored string, not parsed.
                        jbnsjyjnsdseJtje = obj.getString("sumamount");
                    }
                    // Detail rows whose period matches no audited draft header are skipped, so
                    // only periods chosen by the filters above are summed. The header list is
                    // scanned once per detail row.
                    DynamicObject o = jtdgMainCollection.stream().filter(e -> e.getString("skssqq").equals(obj.getString("skssqq")) && e.getString("skssqz").equals(obj.getString("skssqz"))).findFirst().orElse(null);
                    if(o == null) continue;
                    // 按行次累加期间内各期的金额
                    BigDecimal sumamount = obj.getBigDecimal("sumamount");
                    // Example: two matched monthly drafts with item 15 amounts of 100 and 50 give
                    // bqybtsdseJtje 150, written to the map as "150". Items other than 15 to 19,
                    // 21 and 22 add nothing to any sum.
                    if("15".equals(itemNo)){
                        bqybtsdseJtje = bqybtsdseJtje.add(sumamount);
                    }
                    if("16".equals(itemNo)){
                        zjgbqftybtsdseJtje = zjgbqftybtsdseJtje.add(sumamount);
                    }
                    if("17".equals(itemNo)){
                        qzzjgftybtsdseJtje = qzzjgftybtsdseJtje.add(sumamount);
                    }
                    if("18".equals(itemNo)){
                        czjzfpybtsdseJtje = czjzfpybtsdseJtje.add(sumamount);
                    }
                    if("19".equals(itemNo)){
                        zjgjyztscjyzndbmftsdseJtje = zjgjyztscjyzndbmftsdseJtje.add(sumamount);
                    }
                    if("21".equals(itemNo)){
                        mzzzdqqysdsdffxbfjmseJtje = mzzzdqqysdsdffxbfjmseJtje.add(sumamount);
                    }
                    //22 实际应补退所得税额
                    if("22".equals(itemNo)){
                        sjybtsdseJtje = sjybtsdseJtje.add(sumamount);
                    }
                }
            }
        }
        Map<String, String> param = new HashMap<>(16);
        param.put("orgid", String.valueOf(orgId));
        param.put("startDate", skssqq);
        param.put("endDate", skssqz);
        param.put("latestSkssqq",latestSkssqq);
        param.put("latestSkssqz",latestSkssqz);
        // Unlike the sums, this value stays an empty string when no item 13 row of the earliest
        // period exists.
        param.put("nszlbd_jbnsjyjnsdse#nszlb_jtje",jbnsjyjnsdseJtje);
        param.put("nszlbd_bqybtsdse#nszlb_jtje",bqybtsdseJtje.toString());
        param.put("nszlbd_zjgbqftybtsdse#nszlb_jtje",zjgbqftybtsdseJtje.toString());
        param.put("nszlbd_qzzjgftybtsdse16zjgftbl#nszlb_jtje",qzzjgftybtsdseJtje.toString());
        param.put("nszlbd_czjzfpybtsdse#nszlb_jtje",czjzfpybtsdseJtje.toString());
        param.put("nszlbd_zjgjyztscjyzndbmftsdse#nszlb_jtje",zjgjyztscjyzndbmftsdseJtje.toString());
        param.put("nszlbd_mzzzdqqysdsdffxbfjmse#nszlb_jtje",mzzzdqqysdsdffxbfjmseJtje.toString());
        //实际应补退所得税额
        param.put("nszlbd_sjybtsdse#nszlb_jtje",sjybtsdseJtje.toString());
        return param;
    }
}
