/*
 * Checks each row of an imported tax-reduction entry list before import and rejects the import at
 * the first row whose figures or ratio do not fit. For each row, beforeImportData reads amounts
 * through getBigDecimal and checks the project-income identity. It then looks up the row's
 * reduction item in tpo_discount_tree to get its projtype and compares the dnyhbl ratio text with
 * what the item number, projtype and the year gap from firstyear allow. firstyear lives in the
 * shared datas map, not in the row, so one row can change what later rows see. The parent check
 * runs only when no row fails; importData just delegates.
 */
package kd.taxc.tccit.formplugin.importdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.common.utils.BigDecimalUtils;

public class GetReduceImportFormPlugin extends ExtendIImportPlugin {

    /**
     * Reads a numeric field as a BigDecimal and treats a missing value, or one that fails
     * BigDecimalUtils.checkNumeric, as zero, so an absent cost subtracts nothing from the sum
     * below.
     */
    private BigDecimal getBigDecimal(JSONObject jsonObject, String key) {
        return Optional.ofNullable(jsonObject.getString(key))
                .filter(BigDecimalUtils::checkNumeric)
                .map(s -> jsonObject.getBigDecimal(key))
                .orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * Parses a date string with DateUtils.stringToDate2 and wraps the outcome. Empty input fails
     * with an empty message, a parse exception fails with that exception's message, and success
     * carries the parsed Date.
     */
    private DataResultVo isDate(String date) {
        if (StringUtil.isEmpty(date)) {
            return DataResultVo.fail("");
        }
        Date result;
        try {
            result = DateUtils.stringToDate2(date);
        } catch (Exception e) {
            return DataResultVo.fail(e.getMessage());
        }
        return DataResultVo.success("", result);
    }

    @Override
    public boolean beforeImportData(Map<String, Object> datas, Map<String, Object> logMap, List<ImportLog> errorMsg) {
        // The cast requires datas to hold the rows under entryentity as a JSONArray.
        JSONArray entryentity = (JSONArray) datas.get("entryentity");

        // An empty entry list has no rows to check and goes straight to the parent check.
        if (entryentity.size() == 0) {
            return super.beforeImportData(datas, logMap, errorMsg);
        }

        for (Object o : entryentity) {
            JSONObject jsonObject = (JSONObject) o;
            //税收优惠-项目所得额校验
            //1.项目收入-项目成本-相关税费-期间费用分摊额+纳税调整额=项目所得额
            BigDecimal income = getBigDecimal(jsonObject, "income");
            BigDecimal cost = getBigDecimal(jsonObject, "cost");
            BigDecimal relaxtax = getBigDecimal(jsonObject, "relaxtax");
            BigDecimal qjfyfte = getBigDecimal(jsonObject, "qjfyfte");
            BigDecimal nstz = getBigDecimal(jsonObject, "nstz");
            BigDecimal xmsde = getBigDecimal(jsonObject, "xmsde");
            // For example, income 100, cost 30, relaxtax 10, qjfyfte 5 and nstz 2 give 57, so
            // xmsde must be 57; compareTo ignores scale, so 57.00 also matches.
            BigDecimal total = income.subtract(cost).subtract(relaxtax).subtract(qjfyfte).add(nstz);
            if (total.compareTo(xmsde) != 0) {
                errorMsg.add(new ImportLog(ResManager.loadKDString("项目所得额 应等于 项目收入-项目成本-相关税费-期间费用分摊额+纳税调整额", "GetReduceImportFormPlugin_0", "taxc-tccit")));
                // Each failure returns at once, so this method adds at most one message and leaves
                // later rows unchecked.
                return false;
            }


            //当年优惠比例应和优惠项目的优惠类型相匹配
            String nreducename = jsonObject.getJSONObject("nreducename").getString("number");
            QFilter qFilter = new QFilter("number", QCP.equals, nreducename);
            DynamicObject discountItem = QueryServiceHelper.queryOne("tpo_discount_tree", "projtype", qFilter.toArray());
            if (discountItem == null) {
                errorMsg.add(new ImportLog(String.format(ResManager.loadKDString("%s数据不存在或者不符合字段筛选条件", "GetReduceImportFormPlugin_2", "taxc-tccit"), nreducename)));
                return false;
            }
            String projtype = discountItem.getString("projtype");
            boolean error = false;
            String dnyhbl = jsonObject.getString("dnyhbl");
            // These two numbers accept only their own combined-ratio text. They also store a fixed
            // early firstyear in datas when the record has none, which later rows of the same
            // import then read; a firstyear the record carries is kept.
            if ("40401".equals(nreducename) || "40402".equals(nreducename)) {
                if ("40401".equals(nreducename)) {
                    if (!"0.5or1".equals(dnyhbl)) {
                        error = true;
                    }
                } else if (!"1or0.5".equals(dnyhbl)) {
                    error = true;
                }
                datas.putIfAbsent("firstyear", "1999-01-01");
            } else {
                // Without a firstyear in datas this row's ratio is not checked; later rows and the
                // parent check still run.
                if (datas.get("firstyear") == null) {
                    continue;
                }
                String firstyear = (String) datas.get("firstyear");
                String year = jsonObject.getString("year");
                // Both strings are validated before parsing, so a bad value becomes a log message
                // instead of an exception; a bad firstyear is reported ahead of a bad year.
                DataResultVo firstyearDataResultVo = isDate(firstyear);
                DataResultVo yearDataResultVo = isDate(year);
                if (!firstyearDataResultVo.getSuccess()) {
                    errorMsg.add(new ImportLog(firstyearDataResultVo.getMessage()));
                    return false;
                }
                else if (!yearDataResultVo.getSuccess()) {
                    errorMsg.add(new ImportLog(yearDataResultVo.getMessage()));
                    return false;
                }

                // The Date held in each DataResultVo is not read, so the same strings are parsed
                // again here after they have already parsed successfully above.
                Date firstyearDate = DateUtils.stringToDate2(firstyear);
                Date yearDate = DateUtils.stringToDate2(year);
                // Only calendar years are compared, so a year three calendar years after firstyear
                // gives subyear 3, whatever the months.
                int subyear = DateUtils.getYearOfDate(yearDate) - DateUtils.getYearOfDate(firstyearDate);
                // A year before firstyear requires the dash text, whatever the projtype.
                if (subyear < 0) {
                    if (!"——".equals(dnyhbl)) {
                        error = true;
                    }
                } else if ("1".equals(projtype)) {
                    if (!"1".equals(dnyhbl)) {
                        error = true;
                    }
                } else if ("4".equals(projtype)) {
                    if (!"0.5".equals(dnyhbl)) {
                        error = true;
                    }
                } else if ("7".equals(projtype)) {
                    if (subyear >= 0 && subyear <= 1) {
                        if (!"1".equals(dnyhbl)) {
                            error = true;
                        }
                    } else if (subyear >= 2 && subyear <= 4) {
                        if (!"0.5".equals(dnyhbl)) {
                            error = true;
                        }
                    } else {
                        if (!"——".equals(dnyhbl)) {
                            error = true;
                        }
                    }
                } else if ("5".equals(projtype)) {
                    if (subyear >= 0 && subyear <= 2) {
                        if (!"1".equals(dnyhbl)) {
                            error = true;
                        }
                    } else if (subyear >= 3 && subyear <= 5) {
                        if (!"0.5".equals(dnyhbl)) {
                            error = true;
                        }
                    } else {
                        if (!"——".equals(dnyhbl)) {
                            error = true;
                        }
                    }
                } else if ("8".equals(projtype)) {
                    if (subyear >= 0 && subyear <= 4) {
                        if (!"1".equals(dnyhbl)) {
                            error = true;
                        }
                    } else if (subyear >= 5 && subyear <= 9) {
                        if (!"0.5".equals(dnyhbl)) {
                            error = true;
                        }
                    } else {
                        if (!"——".equals(dnyhbl)) {
                            error = true;
                        }
                    }
                } else if ("9".equals(projtype)) {
                    if (!"0.5".equals(dnyhbl) && !"1".equals(dnyhbl)) {
                        error = true;
                    }
                } else if ("13".equals(projtype)) {
                    if (subyear < 11) {
                        if (!"1".equals(dnyhbl)) {
                            error = true;
                        }
                    } else {
                        if (!"——".equals(dnyhbl)) {
                            error = true;
                        }
                    }
                }
            }

            // A projtype not listed above leaves error false, so its ratio passes unchecked.
            if (error) {
                errorMsg.add(new ImportLog(ResManager.loadKDString("当年优惠比例应和优惠项目的优惠类型相匹配", "GetReduceImportFormPlugin_1", "taxc-tccit")));
                return false;
            }

        }

        // This is reached only when no row failed, and rows skipped for a missing firstyear count
        // as passed.
        return super.beforeImportData(datas, logMap, errorMsg);
    }

    @Override
    public List<Object> importData(Map<String, Object> datas, Map<String, Object> logMap, List<ImportLog> errorMsg) {
        return super.importData(datas, logMap, errorMsg);
    }
}
