/*
 * Builds a branch tax-allocation table with one row per branch org, but only when
 * OrgGroupService.isZjg accepts the org at the period end date; otherwise it returns an empty
 * list. Branch org ids are gathered into a set from two sources: branch credit codes on the org's
 * own declared report, and seasonal split records whose period matches an approved WP11 list entry
 * within the report period. Split amounts are summed per branch under the jtse key. Each branch's
 * sbse key is then filled from bqybtse on that branch's own declared report for the same period.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * @Description 分支机构所得税分摊比例明细插件
 */
public class FzjgseftbdDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {

    private String FZJGMCKEY="fzjgseftbd_1#fzjgmc";

    private String JTSEKEY="fzjgseftbd_1#fzjgseftmx_jtse";

    private String SBSEKEY="fzjgseftbd_1#fzjgseftmx_sbse";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String,Object>> list=new ArrayList<>(16);
        String orgId = bussinessParamsVo.getOrgId();
        Long orgid=Long.parseLong(orgId);
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        if (!OrgGroupService.isZjg(orgId, DateUtils.formatDate(endDate))){
            return list;
        }
        DynamicObject mainOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "entryentity.entry_taxationsys,entryentity.entry_taxpayer,entryentity.entry_istaxpayer,entryentity.entry_unifiedsocialcode", new QFilter[]{new QFilter("id", "=",orgid)});
        // Credit codes on every tax entry of the org itself. Both branch lookups exclude them with
        // "not in", so the org never lists itself as a branch.
        List<String> mainOrgNsrsbh = mainOrg.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("entry_unifiedsocialcode")).collect(Collectors.toList());
        QFilter orgFilter=new QFilter("org", "=",Long.valueOf(orgId));
        QFilter startDateFilter=new QFilter("skssqq","=",startDate);
        QFilter endDateFilter=new QFilter("skssqz","=",endDate);
        QFilter typeFilter=new QFilter("type","=","qysdsjb");
        QFilter statusFilter=new QFilter("declarestatus","=","declared");
        DynamicObject declareMain=QueryServiceHelper.queryOne("tccit_query_report",
                "id",
                new QFilter[]{orgFilter,startDateFilter,endDateFilter,typeFilter,statusFilter});
        Set<Long> orgList=new HashSet<>(16);
        if(declareMain!=null){
            String sbbid=declareMain.getString("id");
            QFilter sbbFilter=new QFilter("sbbid","=",sbbid);
            QFilter nsrsbhFilter=new QFilter("fzjgnsrsbh", "not in", mainOrgNsrsbh);
            // Branch credit codes recorded on the org's declared report are mapped back to tax org
            // ids through the unified social credit code on tax entries.
            DynamicObjectCollection unifiedsocialcodeCol = QueryServiceHelper.query("tccit_qysds_fzjgxx_dyn","fzjgnsrsbh" ,new QFilter[]{sbbFilter, nsrsbhFilter});
            List<String> nsrshbhList = unifiedsocialcodeCol.stream().map(e -> e.getString("fzjgnsrsbh")).collect(Collectors.toList());
            QFilter filter = new QFilter("entryentity.entry_unifiedsocialcode", "in", nsrshbhList);
            DynamicObjectCollection orgListCol=QueryServiceHelper.query("bastax_taxorg","id"
                    ,new QFilter[]{filter});
            orgListCol.stream().forEach(e->orgList.add(e.getLong("id")));
        }
        QFilter q1 = new QFilter("skssqq", ">=", startDate);
        QFilter q2 = new QFilter("skssqz", "<=", endDate);
        QFilter q3 = new QFilter("billstatus", "=", "C");
        QFilter q4 = new QFilter("org", "=", orgid);
        QFilter q5 = new QFilter("type", "=", "WP11");
        // Approved ("C") WP11 list entries of this org whose periods lie within the report period,
        // ordered by skssqz; their periods decide which split records count.
        DynamicObjectCollection jtdgMainCollection =  QueryServiceHelper.query("tccit_sjjt_list", "skssqq,skssqz", new QFilter[]{q1,q2,q3,q4,q5},"skssqz");
        if(CollectionUtils.isNotEmpty(jtdgMainCollection)){
            QFilter sjjtOrgFilter=new QFilter("org","=",orgid);
            QFilter nsrsbhFilter=new QFilter("unifiedsocialcode","not in",mainOrgNsrsbh);
            DynamicObjectCollection sjjtOrgListCol =QueryServiceHelper.query("tccit_seasonal_split_sjjt"
                    , "skssqq,skssqz,branchorgid,sjybtsdse",new QFilter[]{sjjtOrgFilter,nsrsbhFilter});
            //现将分支机构加入到抓取列表中，再将符合条件的分支机构另外加入集团明细数据中
            if(CollectionUtils.isNotEmpty(sjjtOrgListCol)){
                for(DynamicObject obj:sjjtOrgListCol){
                    // A split record counts only when its skssqq and skssqz strings equal those of
                    // some list entry; records for other periods are skipped.
                    DynamicObject o=jtdgMainCollection.stream().filter(e->e.getString("skssqq").equals(obj.getString("skssqq"))&&e.getString("skssqz").equals(obj.getString("skssqz"))).findFirst().orElse(null);
                    if(o==null){
                        continue;
                    }

                    // orgList is a set, so a branch found by both sources, or in several periods,
                    // is handled once in the loop below.
                    orgList.add(obj.getLong("branchorgid"));
                    String orgIdStr=obj.getString("branchorgid");
                    BigDecimal sjybtsdse=obj.getBigDecimal("sjybtsdse");
                    // Rows are keyed by the branch id as a string. A later split record for the
                    // same branch adds to jtse; for example, 40 and 60 in two matching periods
                    // give a jtse of 100.
                    Map<String,Object> map=list.stream().filter(e->orgIdStr.equals(String.valueOf(e.get(FZJGMCKEY)))).findFirst().orElse(null);
                    if(map==null){
                        map=new HashMap<>(16);
                        map.put(FZJGMCKEY,orgIdStr);
                        map.put(JTSEKEY,sjybtsdse);
                        // sbse starts at zero so that the loop below still fills it.
                        map.put(SBSEKEY,BigDecimal.ZERO);
                        list.add(map);
                    }else{
                        sjybtsdse =((BigDecimal)map.get(JTSEKEY)).add(obj.getBigDecimal("sjybtsdse"));
                        map.put(JTSEKEY,sjybtsdse);
                    }
                }
            }
        }
        // Declared reports of all collected branches, found with the same period, type and status
        // filters used for the org's own report.
        QFilter fzjgOrgFilter=new QFilter("org","in",orgList);
        DynamicObjectCollection fzjgDeclareMain = QueryServiceHelper.query("tccit_query_report",
                "id,org,bqybtse",
                new QFilter[]{fzjgOrgFilter,startDateFilter,endDateFilter,typeFilter,statusFilter});
        //循环将分支机构放入列表取
        for(Long org:orgList){
            String orgIdStr=String.valueOf(org);
            Map<String,Object> map=list.stream().filter(e->orgIdStr.equals(String.valueOf(e.get(FZJGMCKEY)))).findFirst().orElse(null);
            // A branch found only through the declared report gets a row with jtse zero and no
            // sbse yet.
            if(map==null){
                map=new HashMap<>(16);
                map.put(FZJGMCKEY,orgIdStr);
                map.put(JTSEKEY,BigDecimal.ZERO);
                list.add(map);
            }
            // A branch without its own declared report gets an sbse of zero.
            BigDecimal sbje=BigDecimal.ZERO;
            if(CollectionUtils.isNotEmpty(fzjgDeclareMain)){
                DynamicObject obj=fzjgDeclareMain.stream().filter(e->orgIdStr.equals(e.getString("org"))).findFirst().orElse(null);
                if(obj!=null){
                    sbje=obj.getBigDecimal("bqybtse");
                }
            }
            // A row whose sbse already holds a non-zero amount keeps it; a null or zero sbse is
            // replaced. In the example above, a branch with bqybtse 75 ends with jtse 100 and sbse
            // 75.
            if(map.get(SBSEKEY)!=null&& BigDecimalUtil.toBigDecimal(map.get(SBSEKEY)).compareTo(BigDecimal.ZERO)!=0){
                continue;
            }
            map.put(SBSEKEY,sbje);
        }
        return list;
    }
}
