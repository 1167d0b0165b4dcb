/*
 * Holds the inputs for an adjustment-amount query: org ids, a start and end date, and entry types,
 * all set by the constructor. It also holds a QFilter that the constructor leaves null. Getters
 * return the stored list references as they are, so changes made through one holder show in the
 * other.
 */
package kd.taxc.tccit.common.dto;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class AdjustAmountDto {

    private List<Long> orgids;

    private Date skssqq;

    private Date skssqz;

    private List<String> entrytype;

    /**
     * Not set by the constructor; it stays null until setFilter is called.
     */
    private QFilter filter;

    public AdjustAmountDto(List<Long> orgids, Date skssqq, Date skssqz, List<String> entrytype) {
        this.orgids = orgids;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.entrytype = entrytype;
    }

    public List<Long> getOrgids() {
        return orgids;
    }

    public void setOrgids(List<Long> orgids) {
        this.orgids = orgids;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public List<String> getEntrytype() {
        return entrytype;
    }

    public void setEntrytype(List<String> entrytype) {
        this.entrytype = entrytype;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
