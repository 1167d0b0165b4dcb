// Stand-in for the sibling tax module's data-take relations: the accounting orgs a tax org takes its accounts from, from the store.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A relation is a row of "tctb_org_take_relation": a tax org ("taxorg"), an accounting org ("accountorg") and the
 * dates it holds from and to ("effectdate", "invaliddate"; no invalid date: still in force).
 */
public class TaxOrgTakeRelationServiceHelper {

    public static final String ENTITYNAME = "tctb_org_take_relation";

    /** The accounting orgs whose relation to one of the tax orgs holds over the whole period, each once. */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date startDate, Date endDate) {
        QFilter[] filters = {new QFilter("taxorg", "in", new ArrayList<Object>(taxOrgIds)),
                new QFilter("effectdate", "<=", startDate),
                new QFilter("invaliddate", ">=", endDate).or(QFilter.isNull("invaliddate"))};
        List<Long> accountOrgs = new ArrayList<>();
        for (DynamicObject relation : QueryServiceHelper.query(ENTITYNAME, "accountorg", filters)) {
            if (!accountOrgs.contains(relation.getLong("accountorg"))) {
                accountOrgs.add(relation.getLong("accountorg"));
            }
        }
        return accountOrgs;
    }
}
