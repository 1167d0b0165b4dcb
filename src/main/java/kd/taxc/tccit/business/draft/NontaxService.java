package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * 免税、减计收入、加计扣除、所得减免汇总（中间表）
 */
public class NontaxService {

    /**
     * As the other form, one row per summary row.
     */
    public static List<DynamicObject> getHandleSummaryMiddleResult(List<DynamicObject> summaryList, String type, String amountField,
                                                                   int level, int beginSeq, String entity) {
        return getHandleSummaryMiddleResult(summaryList, type, amountField, level, false, beginSeq, entity);
    }

    /**
     * The rows of one type of the middle summary built from an engine's summary rows: each carries the preference
     * item of the row's rule ("item", its id as "ruleid" and its name as "rulename"), the amount of amountField as
     * "nontaxtotal", the type, the display level and a sequence number counted from beginSeq. With mergeByItem the
     * rows of one item (from several tax orgs) make one row with their amounts added.
     */
    public static List<DynamicObject> getHandleSummaryMiddleResult(List<DynamicObject> summaryList, String type, String amountField,
                                                                   int level, boolean mergeByItem, int beginSeq, String entity) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject summary : summaryList) {
            DynamicObject item = summary.getDynamicObject("rule.itemchoicename");
            Object itemId = item == null ? null : item.getPkValue();
            // Without merging the key is the current row count, so each summary gets its own row;
            // with merging, summaries with no item still get one each.
            Object key = mergeByItem && itemId != null ? itemId : Integer.valueOf(rows.size());
            DynamicObject row = rows.get(key);
            if (row == null) {
                row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                row.set("org", summary.get("org"));
                // A merged row can add up several tax orgs, so it names none.
                row.set("taxorg", mergeByItem ? null : summary.get("taxorg"));
                // Org and period come from the first summary to reach the key.
                row.set("skssqq", summary.get("skssqq"));
                row.set("skssqz", summary.get("skssqz"));
                row.set("type", type);
                row.set("level", level);
                // For example beginSeq 10 numbers the rows 10, 11, 12 in first-seen order.
                row.set("seq", beginSeq + rows.size());
                row.set("item", item);
                row.set("ruleid", itemId);
                row.set("rulename", item == null ? null : item.getString("name"));
                row.set("nontaxtotal", BigDecimal.ZERO);
                rows.put(key, row);
            }
            // Merging 30,000 and 20,000 from two tax orgs for one item gives 50,000.
            row.set("nontaxtotal", BigDecimalUtil.addObject(row.get("nontaxtotal"), summary.get(amountField)));
        }
        // LinkedHashMap keeps first-seen order, so the list follows seq.
        return new ArrayList<>(rows.values());
    }
}
