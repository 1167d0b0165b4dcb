/*
 * Computes a cumulative amount for a tax draft from a policy record by adding the current amount
 * bqfse to either a figure read from the previous filing or the supplied amount sqlje. getBqlje
 * branches on the policy's resident type, levy type and profit logic, and on the draft purpose.
 * For "nssb" drafts it finds the previous filing through getLastSbbId, then reads through
 * SbbQueryService either the field named in FETCH_SBB_MAP or a fixed field.
 */
package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.sbb.SbbQueryService;

public class TaxPayService {
    /**
     * Maps the type codes given to getBqlje to the field names read from the previous filing; only
     * 011, 012 and 013 have entries.
     */
    private static final Map<String,String> FETCH_SBB_MAP = new LinkedHashMap<>();

    static {
        FETCH_SBB_MAP.put("011","yysr");
        FETCH_SBB_MAP.put("012","yycb");
        FETCH_SBB_MAP.put("013","lrze");
    }
    /**
     * Returns zero for a null policy and for any combination not matched below, including an
     * "hdzs" "nssb" draft whose type is neither 011 nor 012. With "bnlje" profit logic, bqfse is
     * returned on its own.
     */
    public static  BigDecimal getBqlje(DynamicObject policy, String type, BigDecimal bqfse, BigDecimal sqlje,String draftPurpose) {
        if (policy == null) {
            return BigDecimal.ZERO;
        }
        String residenttype = policy.getString("residenttype");
        String levytype = policy.getString("levytype");
        String yjprofitslogic = policy.getString("yjprofitslogic");
        // The org id comes from the orgid.id property, falling back to orgid when that property is
        // null.
        String orgId = Optional.ofNullable(policy.getString("orgid.id")).orElseGet(()->policy.getString("orgid"));
        Date startdate = policy.getDate("startdate");
        Date enddate = policy.getDate("enddate");
        String checkcollectway = policy.getString("checkcollectway");
        if ("jmqy".equals(residenttype)&& "czzs".equals(levytype)) {
            if ("bqfse".equals(yjprofitslogic)) {
                if ("nssb".equals(draftPurpose)) {
                    String lastSbbId = getLastSbbId(orgId, "qysdsjb", startdate, enddate);
                    BigDecimal lastAmount = SbbQueryService.getQysdsZb(lastSbbId, FETCH_SBB_MAP.get(type));
                    return lastAmount.add(bqfse);
                } else if ("sjjt".equals(draftPurpose)) {
                    return BigDecimalUtil.addObject(bqfse, sqlje);
                }
            } else if ("bnlje".equals(yjprofitslogic)) {
                return  bqfse;
            }
        } else if ("hdzs".equals(levytype)) {
            if ("bqfse".equals(yjprofitslogic)) {
                if ("nssb".equals(draftPurpose)) {
                    if ("011".equals(type)) {
                        String lastSbbId = getLastSbbId(orgId, "qysds_hdzs_jb", startdate, enddate);
                        BigDecimal srze = SbbQueryService.getHdzs2018Zb(lastSbbId, "srze");
                        return srze.add(bqfse);
                    } else if ("012".equals(type)) {
                        if ("rate-cost".equals(checkcollectway)) {
                            String lastSbbId = getLastSbbId(orgId, "qysds_hdzs_jb", startdate, enddate);
                            BigDecimal yssrecycbfyze = SbbQueryService.getHdzs2018Zb(lastSbbId, "yssrecycbfyze");
                            return yssrecycbfyze.add(bqfse);
                        } else {
                            return BigDecimalUtil.addObject(bqfse, sqlje);
                        }
                    }
                } else if ("sjjt".equals(draftPurpose)) {
                    return BigDecimalUtil.addObject(bqfse, sqlje);
                }
            } else if ("bnlje".equals(yjprofitslogic)) {
                return  bqfse;
            }
        }

        return BigDecimal.ZERO;
    }

    /**
     * Looks up the filing for the period that ends the day before startdate and starts on the
     * first day of a month moved back by the month difference less one. If that earlier period
     * starts in a different year from startdate, "0" is returned without a query, so a period
     * starting in January never reaches queryYbnsrPre.
     */
    public static String getLastSbbId(String orgid,String type,Date startdate,Date enddate){
        int monthDiff = DateUtils.getMonthDiff(startdate, enddate);
        Date skssqz = DateUtils.addDay(startdate, -1);
        Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(skssqz, -monthDiff + 1));
        if (DateUtils.getYearOfDate(startdate) != DateUtils.getYearOfDate(skssqq)) {
            return "0";
        }
        return YbnsrService.queryYbnsrPre(orgid,type, DateUtils.format(skssqq), DateUtils.format(skssqz),0);
    }

}
