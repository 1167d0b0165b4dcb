// Stand-in for the sibling tax module's accrual kinds: only the one this project names.
package kd.taxc.bdtaxr.common.enums;

public enum AccrualListEnum {

    /** The quarterly income tax accrual: provision item "JTSX-0001", tax type 3. */
    QYSDSJB("JTSX-0001", 3);

    private final String provisionItem;
    private final int taxType;

    AccrualListEnum(String provisionItem, int taxType) {
        this.provisionItem = provisionItem;
        this.taxType = taxType;
    }

    /** The number of the provision item ("itp_proviston_item") the accrual books to. */
    public String getProvisionItem() {
        return provisionItem;
    }

    public int getTaxType() {
        return taxType;
    }
}
