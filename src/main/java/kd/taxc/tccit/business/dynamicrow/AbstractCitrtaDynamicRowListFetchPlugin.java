/*
 * Builds the rows of one dynamic-row table of an income-tax return by merging two sources: amounts
 * already on a declared report for the org and period, and summed amounts from a draft detail
 * table for the latest draft period. query reads every entity and key name only through the
 * protected getters, so subclasses configure it by overriding them. Each result map holds an item
 * id, a jtje amount and an sbje amount under the keys those getters return. Declared rows are
 * added first; each draft row then either adds to the row with a matching item or appends a new
 * row.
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
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @Description 根据报表取默认数据
 */
public class AbstractCitrtaDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {
    /**
     * Apart from AMOUNTFIELDNAME, none of these fields is ever assigned, so each getter returns
     * null unless a subclass overrides it. Subclass fields with the same names are separate
     * private fields and take effect only through the overriding getters.
     */
    private Long ID;
    private String DRAFTDETAIL;
    private String DECLAREDYNROW;
    private String ITEMKEY;
    private String JTJEKEY;
    private String SBJEKEY;
    private QFilter DRAFTQFILTER;
    private String DRAFTORGFIELDNAME;
    private String DRAFTITEMFIELDNAME;
    private String AMOUNTFIELDNAME = "nontaxtotal";

    protected Long getId() {
        return ID;
    }

    protected String getDrafDetail() {
        return DRAFTDETAIL;
    }

    protected String getDeclareDynrow() {
        return DECLAREDYNROW;
    }

    protected String getItemKey() {
        return ITEMKEY;
    }

    protected String getJtjeKey() {
        return JTJEKEY;
    }

    protected String getSbjeKey() {
        return SBJEKEY;
    }
    /**
     * Optional extra condition ANDed onto the draft-row filter; null adds nothing.
     */
    protected QFilter getDraftQfilter(){
        return DRAFTQFILTER;
    }
    /**
     * Org column of the draft table; when blank, query reuses its filter on "org".
     */
    protected String getDraftOrgFieldName() {
        return DRAFTORGFIELDNAME;
    }

    /**
     * Draft column that references the item; blank means "rule.itemchoicename".
     */
    protected String getDraftItemFieldName() {
        return DRAFTITEMFIELDNAME;
    }

    protected String getAmountFieldName() {
        return AMOUNTFIELDNAME;
    }

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        Long orgid = Long.valueOf(orgId);
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter startDateFilter = new QFilter("skssqq", "=", startDate);
        QFilter endDateFilter = new QFilter("skssqz", "=", endDate);
        QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
        QFilter statusFilter = new QFilter("declarestatus", "=", "declared");
        // Looks up one declared report for exactly this org and period with type "qysdsjb" and
        // status "declared". When none exists, no declared rows are produced and only draft rows
        // can appear.
        DynamicObject declareMain = QueryServiceHelper.queryOne("tccit_query_report", "id", new QFilter[] {orgFilter, startDateFilter, endDateFilter, typeFilter, statusFilter});
        String itemKey = getItemKey();
        String jtjeKey = getJtjeKey();
        String sbjeKey = getSbjeKey();
        List<Map<String, Object>> result = new ArrayList();
        if (declareMain != null) {
            String sbbid = declareMain.getString("id");
            QFilter sbbFilter = new QFilter("sbbid", "=", sbbid);
            // When a tree node id is configured, declared rows are limited to items whose parent
            // in tpo_discount_tree is that node. With a null id, every dynamic row of the report
            // is read.
            Long parentItemId = this.getId();
            if (parentItemId != null) {
                QFilter mssrFilter = new QFilter("parent", "=", this.getId());
                DynamicObjectCollection allMssrCollection = QueryServiceHelper.query("tpo_discount_tree", "id", new QFilter[] {mssrFilter});
                List<Long> allMssrList = allMssrCollection.stream().map((e) -> {
                    return e.getLong("id");
                }).collect(Collectors.toList());
                QFilter itemFilter = new QFilter("item", "in", allMssrList);
                sbbFilter.and(itemFilter);
            }

            DynamicObjectCollection yhsxCollection = QueryServiceHelper.query(this.getDeclareDynrow(), "item,itemamount", new QFilter[] {sbbFilter});
            if (CollectionUtils.isNotEmpty(yhsxCollection)) {
                yhsxCollection.forEach((e) -> {
                    Long itemId = e.getLong("item");
                    // Rows with a null or zero item are dropped. Each kept row starts jtje at zero
                    // so that draft amounts can be added to it later; for example, item 5 declared
                    // at 100 gives {item 5, jtje 0, sbje 100}.
                    if (itemId != null && itemId != 0L) {
                        Map<String, Object> map = new HashMap(16);
                        map.put(itemKey, itemId);
                        map.put(jtjeKey, BigDecimal.ZERO);
                        map.put(sbjeKey, e.getBigDecimal("itemamount"));
                        result.add(map);
                    }
                });
            }
        }
        String draftOrgFieldName=getDraftOrgFieldName();
        if(StringUtil.isNotBlank(draftOrgFieldName)){
            orgFilter=new QFilter(draftOrgFieldName,"=",orgid);
        }
        String amountFieldName = getAmountFieldName();
        // Draft rows are matched on the latest period passed in the extend params, not on the
        // report period used above.
        Date skssqq = DateUtils.stringToDate((String)bussinessParamsVo.getExtendParams().get("latestSkssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String)bussinessParamsVo.getExtendParams().get("latestSkssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        // Only draft rows with an amount above zero are loaded, so zero or negative amounts never
        // create or change a row.
        QFilter filter=new QFilter(amountFieldName,">",0);
        QFilter  draftQfilter=getDraftQfilter();
        if(draftQfilter!=null){
            filter.and(draftQfilter);
        }
        String draftItemFieldName=getDraftItemFieldName();
        if(StringUtil.isBlank(draftItemFieldName)){
            draftItemFieldName="rule.itemchoicename";
        }
        DynamicObject[] draftRows = BusinessDataServiceHelper.load( getDrafDetail(), amountFieldName+","+draftItemFieldName, new QFilter[]{orgFilter, startFilter, endFilter,filter});
        if (draftRows != null) {
            for (DynamicObject obj : draftRows) {
                // Declared rows store the item as a Long and draft rows as its id string. Matching
                // goes through String.valueOf, so item 5 matches "5". A row without item reads as
                // blank and is skipped.
                DynamicObject itemObj = obj.getDynamicObject(draftItemFieldName);
                String item = itemObj == null ? null : itemObj.getString("id");
                if (!StringUtil.isBlank(item)&&!item.equals("0")) {
                    // Only the first row with a matching item is updated. If two declared rows
                    // share an item, the draft amount goes to the first of them.
                    Map<String, Object> map = result.stream().filter((e) -> {
                        return String.valueOf(e.get(itemKey)).equals(item);
                    }).findFirst().orElse(null);
                    // A draft item with no declared row becomes a new row keyed by the id string,
                    // with sbje set to zero.
                    if (map == null) {
                        map = new HashMap(16);
                        map.put(itemKey, item);
                        map.put(jtjeKey, obj.getBigDecimal(amountFieldName));
                        map.put(sbjeKey, BigDecimal.ZERO);
                        result.add(map);
                    } else {
                        // Continuing the example, draft rows for "5" of 30 and 20 raise jtje from
                        // 0 to 50 while sbje stays 100.
                        BigDecimal dgmount = ((BigDecimal)map.get(jtjeKey)).add(obj.getBigDecimal(amountFieldName));
                        map.put(jtjeKey, dgmount);
                    }
                }
            }
        }
        return result;
    }
}
