/*
 * Builds a fixed table of entity numbers for each draft purpose. The private constructor forms
 * every name from a base and an optional suffix, and the two shared constants are the only
 * instances. Callers pick NSSB or SJJT and read one DraftEntity per draft through the getters.
 * Nothing changes after construction, so both instances can be shared freely.
 */
package kd.taxc.tccit.business.pojo;

/**
 * The draft entity numbers of one draft purpose. Each draft gives its summary entity (number)
 * and, for drafts built from account rows, the account detail entity (detail; null otherwise).
 * The "sjjt" (provision) drafts are the "nssb" (declaration) ones with the suffix "_sjjt", except
 * the seasonal calculation detail, whose provision entity is "tccit_calc_det_sjjt".
 */
public class DraftTypeObjectVo {
    /**
     * Built with an empty suffix, so its numbers are the plain bases, for example
     * tccit_yj_profits_sum with detail tccit_yj_profits_accdet.
     */
    public static final DraftTypeObjectVo NSSB = new DraftTypeObjectVo(false);
    /**
     * Built with the "_sjjt" suffix, for example tccit_yj_profits_sum_sjjt with detail
     * tccit_yj_profits_accdet_sjjt.
     */
    public static final DraftTypeObjectVo SJJT = new DraftTypeObjectVo(true);

    private final DraftEntity yjProfits;
    private final DraftEntity yjAssets;
    private final DraftEntity yjNontax;
    private final DraftEntity yjIncred;
    private final DraftEntity yjTechtrans;
    private final DraftEntity yjTreduced;
    private final DraftEntity yjAddDuduction;
    private final DraftEntity assertAcce;
    private final DraftEntity fdctdywMle;
    private final DraftEntity fdctdywNstz;
    private final DraftEntity nontaxSummaryM;
    private final DraftEntity recoupDeficit;
    private final DraftEntity zeroratingin;
    private final DraftEntity apportion;
    private final DraftEntity adjustDetail;
    private final DraftEntity adjustRecord;
    private final DraftEntity seasonalCalcDet;

    /**
     * The flag only picks the suffix, which is appended to both the summary base and the detail
     * base. The constructor is private, so NSSB and SJJT are the only instances.
     */
    private DraftTypeObjectVo(boolean sjjt) {
        String suffix = sjjt ? "_sjjt" : "";
        yjProfits = new DraftEntity("tccit_yj_profits_sum" + suffix, "tccit_yj_profits_accdet" + suffix);
        yjAssets = new DraftEntity("tccit_yj_assets_sum" + suffix, "tccit_yj_assets_accdet" + suffix);
        yjNontax = new DraftEntity("tccit_nontax_sum" + suffix, "tccit_nontax_accdetail" + suffix);
        yjIncred = new DraftEntity("tccit_incred_sum" + suffix, "tccit_incred_accdetail" + suffix);
        yjTechtrans = new DraftEntity("tccit_techtrans_sum" + suffix, "tccit_techtrans_accdetail" + suffix);
        yjTreduced = new DraftEntity("tccit_treduced_sum" + suffix, "tccit_treduced_accdetail" + suffix);
        // The detail base ends in _detail rather than _accdet, so SJJT gives
        // tccit_add_deduction_detail_sjjt.
        yjAddDuduction = new DraftEntity("tccit_add_deduction_sum" + suffix, "tccit_add_deduction_detail" + suffix);
        assertAcce = new DraftEntity("tccit_assert_acce_sum" + suffix, "tccit_assert_acce_accdet" + suffix);
        // The detail base tccit_yj_other_accdet is not derived from the summary's fdctdyw_mle
        // base, though it still takes the suffix.
        fdctdywMle = new DraftEntity("tccit_fdctdyw_mle_sum" + suffix, "tccit_yj_other_accdet" + suffix);
        // Where the detail is passed as a literal null, it stays null in both instances, because
        // the suffix is added only to the string arguments.
        fdctdywNstz = new DraftEntity("tccit_fdctdyw_nstz_sum" + suffix, null);
        nontaxSummaryM = new DraftEntity("tccit_nontax_sum_m" + suffix, null);
        recoupDeficit = new DraftEntity("tccit_recoup_deficit_sum" + suffix, null);
        zeroratingin = new DraftEntity("tccit_zeroratingin_sum" + suffix, "tccit_zeroratingin_accdet" + suffix);
        apportion = new DraftEntity("tccit_apportion_sum" + suffix, null);
        adjustDetail = new DraftEntity("tccit_adjust_detail" + suffix, null);
        adjustRecord = new DraftEntity("tccit_adjust_record" + suffix, null);
        // This is the one name not formed by suffixing, so adding "_sjjt" to
        // tccit_seasonal_calc_det would give the wrong entity.
        seasonalCalcDet = new DraftEntity(sjjt ? "tccit_calc_det_sjjt" : "tccit_seasonal_calc_det", null);
    }

    public DraftEntity getYjProfits() {
        return yjProfits;
    }

    public DraftEntity getYjAssets() {
        return yjAssets;
    }

    public DraftEntity getYjNontax() {
        return yjNontax;
    }

    public DraftEntity getYjIncred() {
        return yjIncred;
    }

    public DraftEntity getYjTechtrans() {
        return yjTechtrans;
    }

    public DraftEntity getYjTreduced() {
        return yjTreduced;
    }

    public DraftEntity getYjAddDuduction() {
        return yjAddDuduction;
    }

    public DraftEntity getAssertAcce() {
        return assertAcce;
    }

    public DraftEntity getFdctdywMle() {
        return fdctdywMle;
    }

    public DraftEntity getFdctdywNstz() {
        return fdctdywNstz;
    }

    public DraftEntity getNontaxSummaryM() {
        return nontaxSummaryM;
    }

    public DraftEntity getRecoupDeficit() {
        return recoupDeficit;
    }

    public DraftEntity getZeroratingin() {
        return zeroratingin;
    }

    public DraftEntity getApportion() {
        return apportion;
    }

    public DraftEntity getAdjustDetail() {
        return adjustDetail;
    }

    public DraftEntity getAdjustRecord() {
        return adjustRecord;
    }

    public DraftEntity getSeasonalCalcDet() {
        return seasonalCalcDet;
    }

    /**
     * One draft: its summary entity number and its account detail entity number.
     */
    public static class DraftEntity {
        /**
         * The detail field is null for drafts not built from account rows, so getDetail can return
         * null.
         */
        private final String number;
        private final String detail;

        /**
         * Neither argument is checked, though DraftTypeObjectVo always passes a non-null number.
         */
        public DraftEntity(String number, String detail) {
            this.number = number;
            this.detail = detail;
        }

        public String getNumber() {
            return number;
        }

        public String getDetail() {
            return detail;
        }
    }
}
