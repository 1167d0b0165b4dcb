// Stand-in for the sibling tax module's org-tree helpers: only what this project calls.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {

    /** A condition of the org list: the field must equal the value. */
    public static Map<String, Object> convertParam(String field, Object value) {
        Map<String, Object> param = new LinkedHashMap<>(2);
        param.put(field, value);
        return param;
    }

    /** The orgs ("bos_org": id, number, name) whose fields equal the values of the conditions. */
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, Object> conditions) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            filters.add(new QFilter(condition.getKey(), "=", condition.getValue()));
        }
        return QueryServiceHelper.query("bos_org", "id,number,name", filters.toArray(new QFilter[0]));
    }

    /** Keeps the value in the page cache under the key, as JSON. */
    public static void putCache(IPageCache pageCache, String key, Object value) {
        pageCache.put(key, value == null ? null : JSON.toJSONString(value));
    }

    /** The value kept in the page cache under the key, read back from JSON as the type; null when none. */
    public static <T> T getCache(IPageCache pageCache, String key, Class<T> type) {
        String json = pageCache.get(key);
        return json == null || json.isEmpty() ? null : JSON.parseObject(json, type);
    }

    /** The nodes linked by parent id: those whose parent is not among them, each with its children, in the given order. */
    public static List<TreeNode> buildWithChildren(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        for (TreeNode node : nodes) {
            byId.put(node.getId(), node);
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodes) {
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        return roots;
    }
}
