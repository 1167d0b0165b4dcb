// Stand-in for the sibling tax module's reader of the cell values of a saved return, from the store.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareCellDataParamsDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * A return keeps each sheet's lines as rows of the sheet's entity, tied to the return by "sbbid" and numbered by
 * "ewblxh"; the cell "entity#line#field" is the field of that line (a dynamic row group's row i is line i of its
 * entity).
 */
public class DeclareCellServiceHelper {

    /**
     * The values, as text, of the asked cells of the return that hold one (amounts in plain notation, a base data
     * field as the referenced id), by cell key; cells without a line or a value are left out.
     */
    @SuppressWarnings("rawtypes")
    public static TaxResult<Map> getDeclareCellValueStr(DeclareCellDataParamsDto paramsDto) {
        Map<String, String> values = new LinkedHashMap<>();
        if (paramsDto.getSbbId() != null && paramsDto.getCellKeys() != null) {
            for (String cellKey : paramsDto.getCellKeys()) {
                String[] parts = cellKey.split("#");
                if (parts.length != 3) {
                    continue;
                }
                DynamicObject line = QueryServiceHelper.queryOne(parts[0], parts[2], new QFilter[]{
                        new QFilter("sbbid", "=", paramsDto.getSbbId()), new QFilter("ewblxh", "=", parts[1])});
                Object value = line == null ? null : line.get(parts[2]);
                if (value != null) {
                    values.put(cellKey, value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value));
                }
            }
        }
        return TaxResult.<Map>success(values);
    }
}
