package kd.taxc.tccit.business.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 年度台账引擎：各台账明细实体归集的年度项目
 */
public class YearAccEngine {

    public static final String ITEM_ENTITY = "tpo_yearitems_tree";

    /** The year item under which the items of an account detail entity sit (资产损失: 70103...). */
    private static final Map<String, String> ENTITY_ROOT_ITEMS = new HashMap<>();

    static {
        ENTITY_ROOT_ITEMS.put("tccit_assets_loss_detail", "70103");
    }

    /**
     * Each account detail entity with the numbers of the year items it collects: the stored items whose number
     * starts with its root item's, the root included, in number order.
     */
    public static Map<String, List<String>> getEntityItemMapping() {
        // Every entity in ENTITY_ROOT_ITEMS gets an entry, with an empty list when no item
        // matches.
        Map<String, List<String>> mapping = new HashMap<>(ENTITY_ROOT_ITEMS.size());
        for (Map.Entry<String, String> entry : ENTITY_ROOT_ITEMS.entrySet()) {
            List<String> numbers = new ArrayList<>();
            for (DynamicObject item : QueryServiceHelper.query(ITEM_ENTITY, "number",
                    new QFilter[]{new QFilter("number", "like", entry.getValue() + "%")}, "number")) {
                numbers.add(item.getString("number"));
            }
            mapping.put(entry.getKey(), numbers);
        }
        return mapping;
    }
}
