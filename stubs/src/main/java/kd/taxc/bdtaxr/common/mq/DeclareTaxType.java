// Stand-in for the sibling tax module's declared tax types: only what this project names.
package kd.taxc.bdtaxr.common.mq;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public enum DeclareTaxType {

    QYSDS(BaseTaxCategory.QYSDS);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    /** The id of the tax category this declaration type belongs to. */
    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
