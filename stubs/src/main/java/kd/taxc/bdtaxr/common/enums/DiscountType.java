// Stand-in for the sibling tax module's preference types: the rate of each preference type (projtype) of the discount tree.
package kd.taxc.bdtaxr.common.enums;

import java.math.BigDecimal;

public enum DiscountType {
    /** Full exemption (exempt income, income exempted). */
    EXEMPT("1", "1"),
    /** Reduced income: 10% of the income is taken off. */
    REDUCED_INCOME("2", "0.1"),
    /** Add-deduction: 100% of the expense is deducted again. */
    ADD_DEDUCTION("3", "1"),
    /** Halved. */
    HALVED("4", "0.5"),
    /** Three years exempt, three halved: the first stage. */
    THREE_EXEMPT_THREE_HALVED("5", "1"),
    /** Technology transfer: the part above 5 million is halved. */
    TECH_TRANSFER("6", "0.5"),
    /** Two years exempt, three halved: the first stage. */
    TWO_EXEMPT_THREE_HALVED("7", "1"),
    /** Five years exempt, five halved: the first stage. */
    FIVE_EXEMPT_FIVE_HALVED("8", "1"),
    /** Exempt or halved as the project qualifies: exempt. */
    EXEMPT_OR_HALVED("9", "1"),
    /** Technology transfer in the pilot zone: the part above 20 million is halved. */
    PILOT_TECH_TRANSFER("12", "0.5"),
    /** Ten years exempt: the first stage. */
    TEN_EXEMPT("13", "1");

    private final String code;
    private final BigDecimal rate;

    DiscountType(String code, String rate) {
        this.code = code;
        this.rate = new BigDecimal(rate);
    }

    /** The rate of the preference type; zero for a type that is none of these. */
    public static BigDecimal getRate(String code) {
        for (DiscountType type : values()) {
            if (type.code.equals(code)) {
                return type.rate;
            }
        }
        return BigDecimal.ZERO;
    }
}
