package kd.taxc.tccit.business.policy;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 年报预勾选：新年度申报表按上年已申报年报预先勾选的单元格
 */
public class YearReportPreSelectService {

    /**
     * The cells ("entity#line#field") of the annual return that are pre-selected from last year's declared return: the
     * investment-nature choice ("tzxzbasedata") of the first row of each of the two dynamic row groups of A107011, the
     * only choice cells of the annual return the app names (its total formula reads them).
     */
    public static final List<String> cellKeyList = Collections.unmodifiableList(Arrays.asList(
            "tccit_qysds_a107011_dyn#1#tzxzbasedata",
            "tccit_qysds_a107011_dyn1#1#tzxzbasedata"));
}
