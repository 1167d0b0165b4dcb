// Stand-in for the sibling tax module's request for cell values of a saved return: the return and the cell keys.
package kd.taxc.bdtaxr.common.dto;

import java.util.List;

public class DeclareCellDataParamsDto {

    private Long sbbId;
    private List<String> cellKeys;

    /** The id of the return (its declaration, "tcvat_nsrxx"). */
    public Long getSbbId() {
        return sbbId;
    }

    public void setSbbId(Long sbbId) {
        this.sbbId = sbbId;
    }

    /** The cells, each "sheet entity#line#field" (e.g. "tccit_qysds_a107011#9#hj"). */
    public List<String> getCellKeys() {
        return cellKeys;
    }

    public void setCellKeys(List<String> cellKeys) {
        this.cellKeys = cellKeys;
    }
}
