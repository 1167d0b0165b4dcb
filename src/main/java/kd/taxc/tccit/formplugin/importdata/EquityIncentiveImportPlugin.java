/*
 * Checks and adjusts equity-incentive rows before the organization checks inherited from
 * ExtendIImportPlugin run. In the "grant" state the grant price and grant total are required and
 * the exercise price and expenditure must not be positive; in the "exercise" state the roles swap,
 * and other states get neither check. Any logged problem stops the row before the parent's checks.
 * importData then moves taxperiod to a fixed day in its year before passing the row on.
 */
package kd.taxc.tccit.formplugin.importdata;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.math.NumberUtils;

public class EquityIncentiveImportPlugin extends ExtendIImportPlugin {
    private static Log logger = LogFactory.getLog(EquityIncentiveImportPlugin.class);
    private static final String INCENTIVESTATE = "incentivestate";
    private static final String GPRICE = "gprice";
    private static final String PRICESUM = "pricesum";
    private static final String XPRICE = "xprice";
    private static final String OUTMONEY = "outmoney";

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        if ("grant".equals(data.get(INCENTIVESTATE))) {
            if (null == data.get(GPRICE)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请录入【授予价格（每股）】字段的值", "EquityIncentiveImportPlugin_0", "taxc-tccit")));
            }
            if (null == data.get(PRICESUM)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请录入【授予金额合计】字段的值", "EquityIncentiveImportPlugin_1", "taxc-tccit")));
            }
            // A forbidden field may still hold zero, empty or non-numeric text; only a positive
            // number is reported.
            if (largeZero(data.get(XPRICE))) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前股权激励状态为授予，请勿录入【行权价格（每股）】字段的值", "EquityIncentiveImportPlugin_2", "taxc-tccit")));
            }
            if (largeZero(data.get(OUTMONEY))) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前股权激励状态为授予，请勿录入【股权激励支出金额】字段的值", "EquityIncentiveImportPlugin_3", "taxc-tccit")));
            }
        }
        if ("exercise".equals(data.get(INCENTIVESTATE))) {
            if (null == data.get(XPRICE)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请录入【行权价格（每股）】字段的值", "EquityIncentiveImportPlugin_4", "taxc-tccit")));
            }
            if (null == data.get(OUTMONEY)) {
                importlogs.add(new ImportLog(ResManager.loadKDString("请录入【股权激励支出金额】字段的值", "EquityIncentiveImportPlugin_5", "taxc-tccit")));
            }
            if (largeZero(data.get(GPRICE))) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前股权激励状态为行权，请勿录入【授予价格（每股）】字段的值", "EquityIncentiveImportPlugin_6", "taxc-tccit")));
            }
            if (largeZero(data.get(PRICESUM))) {
                importlogs.add(new ImportLog(ResManager.loadKDString("当前股权激励状态为行权，请勿录入【授予金额合计】字段的值", "EquityIncentiveImportPlugin_7", "taxc-tccit")));
            }
        }
        // Any entry in importlogs, including one present before this call, returns false here, so
        // the parent's organization check runs only for rows with no messages.
        if(!importlogs.isEmpty()){
            return false;
        }
       return super.beforeImportData(data, option, importlogs);
    }

    /**
     * Any number text counts, so "1.5" is positive and "-3" is not; text that is not a number
     * is treated as not positive.
     */
    private boolean largeZero(Object data) {
        if (data == null) {
            return false;
        }
        // Keeps non-numeric text away from the BigDecimal constructor, which would throw
        // NumberFormatException.
        boolean digits = NumberUtils.isParsable(data.toString());
        if (digits) {
            BigDecimal number = new BigDecimal(data.toString());
            return number.compareTo(BigDecimal.ZERO) > 0;
        }
        return false;
    }
    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        // The formatters are created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat dashDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat yearMonthFormat = new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月", "EquityIncentiveImportPlugin_8", "taxc-tccit"));
        // taxperiod is tried as "2023-07-15", then "2023/07/15", then the year-month pattern
        // loaded from resources. Each failed attempt is only logged at info level, and the first
        // format that parses wins.
        if (data.get("taxperiod") != null) {
            String accountingperiod = data.get("taxperiod").toString();
            Date parsedPeriod = null;
            try {
                parsedPeriod = dashDateFormat.parse(accountingperiod);
            } catch (ParseException e) {
                logger.info(accountingperiod + " format yyyy-MM-dd exception", e);
            }
            try {
                if (parsedPeriod == null) {
                    parsedPeriod = slashDateFormat.parse(accountingperiod);
                }
            } catch (ParseException e) {
                logger.info(accountingperiod + " format yyyy/MM/dd exception", e);
            }
            try {
                if (parsedPeriod == null) {
                    parsedPeriod = yearMonthFormat.parse(accountingperiod);
                }
            } catch (ParseException e) {
                logger.info(accountingperiod + " format yyyy年MM月 exception", e);
            }
            // If no format parsed, taxperiod keeps its original value.
            if(parsedPeriod != null){
                Calendar monthCalendar = Calendar.getInstance();
                monthCalendar.setTime(parsedPeriod);
                //统一调整为当年的2月2日 00:00:00
                monthCalendar.set(monthCalendar.get(Calendar.YEAR), 1, 2, 0, 0, 0);
                // Month index 1 is February, so "2023-07-15" becomes 2023-02-02 00:00:00 in the
                // default time zone.
                data.put("taxperiod", monthCalendar.getTime());
            }

        }

        return super.importData(data, option, importlogs);
    }
}
