/*
 * Replaces the period text in the imported data with a Date parsed in yyyy-MM form before the
 * parent check runs, so later import steps see a Date rather than a string.
 */
package kd.taxc.tccit.formplugin.importdata;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class NoReduceBefoTaxFormPlugin extends ExtendIImportPlugin {
    @Override
    public boolean beforeImportData(Map<String, Object> datas, Map<String, Object> logMap, List<ImportLog> errorMsg) {
        try {
            // Any exception thrown while parsing, for example for text not in yyyy-MM form, is
            // logged with its message and rejects the record.
            Date period = DateUtils.stringToDate((String) datas.get("period"), "yyyy-MM");
            datas.put("period", period);
        } catch (Exception e) {
            errorMsg.add(new ImportLog(e.getMessage()));
            return false;
        }
        return super.beforeImportData(datas, logMap, errorMsg);
    }

    @Override
    public List<Object> importData(Map<String, Object> datas, Map<String, Object> logMap, List<ImportLog> errorMsg) {
        return super.importData(datas, logMap, errorMsg);
    }
}
