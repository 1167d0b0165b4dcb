/*
 * Fills missing prepayment fields on zero-declaration quarterly main records. It loads qysdsjb
 * seasonal declarations for two template ids. For each one it loads the tccit_qysds_zb record with
 * a matching sbbid where advancepaymode is null, businesstype is null, or admindivision is 0 or
 * null. It then sets all three fields from the declaration's org and period and saves the record.
 * All saves share one new transaction that is rolled back if any step throws, and the exception
 * text becomes the log.
 */
package kd.taxc.tccit.business.upgrade;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * 零申报季报预缴主表补齐预缴方式、企业类型及行政区划
 */
public class ZeroYjAdmindivisionUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // Success is set regardless of outcome; only the log text shows whether update() rolled
        // back.
        result.setLog(update());
        return result;
    }

    public String update(){
        try (TXHandle h = TX.requiresNew()){
            try {
                QFilter q1 = new QFilter("type", "=", "qysdsjb");
                QFilter q2 = new QFilter("taxlimit", "=", "season");
                // Both template ids are matched with one "in" filter.
                QFilter q3 = new QFilter("templateid", "in", Lists.newArrayList("1727436353685527552","1727437274972788736"));
                DynamicObject[] declarations = BusinessDataServiceHelper.load("tcvat_nsrxx", "id,org,skssqq,skssqz", new QFilter[]{q1, q2,q3});
                for (DynamicObject object : declarations) {
                    String orgId = object.getDynamicObject("org").getString("id");
                    String skssqq = object.getString("skssqq");
                    String skssqz = object.getString("skssqz");
                    QFilter sbbIdFilter = new QFilter("sbbid", "=", object.getString("id"));
                    // The OR chain matches a record when any one of the three fields is unset.
                    QFilter isNullFilter = new QFilter("advancepaymode", "is null", null)
                            .or(new QFilter("businesstype", "is null", null))
                            .or(new QFilter("admindivision", "=", 0L).or(new QFilter("admindivision", "is null", null)));
                    DynamicObject qysdsZb = BusinessDataServiceHelper.loadSingle("tccit_qysds_zb", "advancepaymode,businesstype,admindivision", new QFilter[]{sbbIdFilter,isNullFilter});
                    // All three fields are overwritten, including any that were already filled.
                    // For example, a record that lacks only businesstype also gets advancepaymode
                    // "1" and a freshly looked-up admindivision.
                    if(qysdsZb != null){
                        qysdsZb.set("advancepaymode","1");
                        qysdsZb.set("businesstype", DeclareCompanyTypeService.getBusinesstype(orgId,skssqq,skssqz));
                        qysdsZb.set("admindivision",OrgGroupService.getRegisteraddressId(orgId,skssqq,skssqz));
                        SaveServiceHelper.save(new DynamicObject[]{qysdsZb});
                    }
                }
                return "update zero yj admindivision success!";
            }catch (Exception e){
                // The rollback covers every record saved in this loop, not only the failing one.
                h.markRollback();
                return e.toString();
            }
        }
    }
}
