/*
 * Holds two periods, the current one and the one before it, as four final dates set once by the
 * constructor and never changed afterwards.
 */
package kd.taxc.tccit.business.pojo;

import java.util.Date;

/**
 * A period and the period before it.
 */
public class DateRangeVo {
    private final Date startDate;
    private final Date endDate;
    private final Date lastStartDate;
    private final Date lastEndDate;

    public DateRangeVo(Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.lastStartDate = lastStartDate;
        this.lastEndDate = lastEndDate;
    }
}
