package kd.taxc.tccit.business.sbb;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads amounts from the main tables of stored enterprise income tax returns.
 */
public class SbbQueryService {

    private static final String QYSDS_ZB = "tccit_qysds_zb";
    private static final String HDZS2018_ZB = "tccit_hdzs2018_zb";

    /**
     * A field of the prepayment return's main table; zero when there is no such row.
     */
    public static BigDecimal getQysdsZb(String sbbid, String field) {
        return getZbAmount(QYSDS_ZB, sbbid, field);
    }

    /**
     * A field of the deemed-levy (2018) return's main table; zero when there is no such row.
     */
    public static BigDecimal getHdzs2018Zb(String sbbid, String field) {
        return getZbAmount(HDZS2018_ZB, sbbid, field);
    }

    private static BigDecimal getZbAmount(String entity, String sbbid, String field) {
        if (StringUtils.isBlank(sbbid) || StringUtils.isBlank(field)) {
            return BigDecimal.ZERO;
        }
        // The main row is line 1 ("ewblxh"), so rows are read in line order and the first is used.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "ewblxh," + field,
                new QFilter[]{new QFilter("sbbid", QCP.equals, sbbid)}, "ewblxh");
        if (rows == null || rows.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal amount = rows.get(0).getBigDecimal(field);
        return amount == null ? BigDecimal.ZERO : amount;
    }
}
