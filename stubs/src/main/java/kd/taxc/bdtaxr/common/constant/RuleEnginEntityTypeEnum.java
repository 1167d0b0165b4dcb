// Stand-in for the sibling tax module's rule engine draft kinds: which draft's account details a rule run feeds.
package kd.taxc.bdtaxr.common.constant;

public enum RuleEnginEntityTypeEnum {
    TCCIT_YJ_PROFITS_ACCDET,
    TCCIT_YJ_ASSETS_ACCDET,
    TCCIT_NONTAX_ACCDETAIL,
    TCCIT_TREDUCED_ACCDETAIL,
    TCCIT_ZERORATINGIN_ACCDET,
    TCCIT_INCRED_ACCDETAIL,
    TCCIT_TECHTRANS_ACCDETAIL,
    TCCIT_ADD_DEDUCTION_DETAIL,
    TCCIT_YJ_OTHER_ACCDET
}
