// Stand-in for the sibling tax module's draft formula service: cell values and formulas kept in the draft's page cache.
package kd.taxc.bdtaxr.common.formula.biz;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.form.IPageCache;

/**
 * The draft's page cache holds its cell values under {@link #VALUES} and its formulas under {@link #FORMULAS}, each a
 * JSON object by cell id. A formula adds and subtracts cells, written {Q[cellid]}, and numbers.
 */
public class FormulaService {

    public static final String VALUES = "formulavalues";
    public static final String FORMULAS = "formulas";
    public static final String SAVED = "formulasaved";

    private static final Pattern TERM = Pattern.compile("([+-]?)\\s*(\\{Q\\[([^\\]]+)]}|\\d+(?:\\.\\d+)?)");

    /** Sets the cell to the amount, then works every formula out again (a chain of n formulas in n passes). */
    public static void cal(IPageCache cache, String cellid, String amount) {
        Map<String, String> values = read(cache, VALUES);
        Map<String, String> formulas = read(cache, FORMULAS);
        values.put(cellid, new BigDecimal(amount).toPlainString());
        for (int pass = 0; pass < formulas.size(); pass++) {
            for (Map.Entry<String, String> formula : formulas.entrySet()) {
                values.put(formula.getKey(), evaluate(formula.getValue(), values).toPlainString());
            }
        }
        cache.put(VALUES, JSON.toJSONString(values));
    }

    /** Keeps the values worked out as the draft's saved values. */
    public static void save(IPageCache cache) {
        cache.put(SAVED, cache.get(VALUES));
    }

    private static BigDecimal evaluate(String formula, Map<String, String> values) {
        BigDecimal result = BigDecimal.ZERO;
        Matcher term = TERM.matcher(formula);
        while (term.find()) {
            String text = term.group(3) != null ? values.get(term.group(3)) : term.group(2);
            BigDecimal value = text == null || text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            result = "-".equals(term.group(1)) ? result.subtract(value) : result.add(value);
        }
        return result;
    }

    private static Map<String, String> read(IPageCache cache, String key) {
        String json = cache.get(key);
        return json == null ? new LinkedHashMap<>() : JSON.parseObject(json, new TypeReference<LinkedHashMap<String, String>>() {
        });
    }
}
