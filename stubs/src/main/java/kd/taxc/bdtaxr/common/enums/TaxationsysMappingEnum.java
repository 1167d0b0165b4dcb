// Stand-in for the sibling tax module's tax systems: only the one this project names.
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.AccrualConstant;

public enum TaxationsysMappingEnum {

    /** The Chinese tax system, id 1 as the app's accrual data carries it. */
    CHN(AccrualConstant.TAXSYSTEM_CHINA);

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
