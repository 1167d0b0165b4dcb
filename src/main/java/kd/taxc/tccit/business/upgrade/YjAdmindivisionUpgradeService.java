/*
 * Fills a missing administrative division on quarterly prepayment main records with the
 * organization's registered-address id. Declarations of type qysdsjb with a seasonal tax limit and
 * one template id are loaded. For each one, the tccit_qysds_zb record with a matching sbbid and an
 * admindivision of 0 or null is loaded, set to OrgGroupService.getRegisteraddressId for the org
 * and the declaration's start and end dates, and saved. All saves share one new transaction. If
 * any step throws, the whole transaction is rolled back and the exception text becomes the log.
 */
package kd.taxc.tccit.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * 季报预缴主表行政区划为空时按组织注册地址补齐
 */
public class YjAdmindivisionUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // Success is set before update() runs, so a rolled-back run is still reported as
        // successful, with the exception text as its log.
        result.setLog(update());
        return result;
    }

    public String update(){
        // requiresNew runs the saves apart from any outer transaction, so markRollback below
        // undoes only this method's saves.
        try (TXHandle h = TX.requiresNew()){
            try {
                QFilter q1 = new QFilter("type", "=", "qysdsjb");
                QFilter q2 = new QFilter("taxlimit", "=", "season");
                QFilter q3 = new QFilter("templateid", "=", "1727434002937519104");
                DynamicObject[] declarations = BusinessDataServiceHelper.load("tcvat_nsrxx", "id,org,skssqq,skssqz", new QFilter[]{q1, q2,q3});
                for (DynamicObject object : declarations) {
                    String orgId = object.getDynamicObject("org").getString("id");
                    String skssqq = object.getString("skssqq");
                    String skssqz = object.getString("skssqz");
                    QFilter sbbIdFilter = new QFilter("sbbid", "=", object.getString("id"));
                    // Both 0 and null count as unset, so records that already have a division are
                    // not loaded.
                    QFilter notNullFilter = new QFilter("admindivision", "=", 0L).or(new QFilter("admindivision", "is null", null));
                    DynamicObject qysdsZb = BusinessDataServiceHelper.loadSingle("tccit_qysds_zb", "admindivision", new QFilter[]{sbbIdFilter,notNullFilter});
                    // A null result means no record for this declaration still needs a division.
                    if(qysdsZb != null){
                        qysdsZb.set("admindivision",OrgGroupService.getRegisteraddressId(orgId,skssqq,skssqz));
                        SaveServiceHelper.save(new DynamicObject[]{qysdsZb});
                    }
                }
                return "update yj admindivision success!";
            }catch (Exception e){
                h.markRollback();
                return e.toString();
            }
        }
    }
}
