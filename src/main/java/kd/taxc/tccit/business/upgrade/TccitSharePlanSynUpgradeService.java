/*
 * Migrates old sharing plans into the new share-plan tables before the upgrade SQL runs, then
 * gives each migrated plan a generated number. It runs only when t_tccit_sbx_shareplan exists and
 * is empty. In that case the new plan, name, rule and org tables are cleared and
 * synPlanToSbxConfig is called. Each new plan id is the old t_tccit_sharing row's fentryid, which
 * ties the plan to its copied name, org and rule rows. Nothing here catches an exception, so a
 * failing statement ends the upgrade call with the exception and leaves earlier inserts in place.
 */
package kd.taxc.tccit.business.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 同步旧共享方案数据到新共享方案表
 */
public class TccitSharePlanSynUpgradeService implements IUpgradeService {


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder("TccitSharePlanSynUpgradeService update start");
        long startTime = System.currentTimeMillis();
        //更新数据有效性校验
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_sbx_shareplan")) {
            String query = "select fid from t_tccit_sbx_shareplan;";
            DataSet data = DB.queryDataSet("TccitSharePlanSynUpgradeService", DBRoute.of("taxc"), query);
            // A non-empty plan table means the migration already ran; the method returns with
            // success and without the elapsed time.
            if (!data.isEmpty()) {
                message.append("plan is updated");
                result.setLog(message.toString());
                data.close();
                return result;
            }
            data.close();

            //清空共享方案表及分录表
            String clearTable = "delete from t_tccit_sbx_shareplan;";
            String clearTable_l = "delete from t_tccit_sbx_shareplan_l;";
            String clearTable_rule = "delete from t_tccit_shareplan_rule;";
            String clearTable_org = "delete from t_tccit_shareplan_org;";
            // The child tables are cleared even though the plan table is empty, since they can
            // still hold rows from an earlier run.
            DBUtils.execute(clearTable);
            DBUtils.execute(clearTable_l);
            DBUtils.execute(clearTable_rule);
            DBUtils.execute(clearTable_org);
            synPlanToSbxConfig(message);

        }
        message.append("\nSharePlanSynUpgradeService update complete ").append(System.currentTimeMillis() - startTime).append("ms");
        result.setLog(message.toString());
        return result;
    }


    /**
     * 同步共享方案数据并生成编码
     *
     */
    private void synPlanToSbxConfig(StringBuilder message) {
        // The inner join copies only sharing rows that have an edit row, with status 'C' and
        // enable '1'. fsharetype 'yj' becomes GXYJ and 'hj' becomes GXNB; any other value, NULL
        // included, becomes GXTZ.
        String updatePlan = "insert into t_tccit_sbx_shareplan (fid,fname,fstatus,fenable,fcreateorgid,fautoshar,fcreatetime,fcoderuletype) " +
                "select s.fentryid,e.fplanname,'C','1',e.forgid,s.fautoshar,s.fcreatetime, case e.fsharetype when 'yj' then 'GXYJ' when 'hj' then 'GXNB' else 'GXTZ' end   from t_tccit_sharing_edit e inner join t_tccit_sharing s on e.fid = s.fid;";
        DBUtils.execute(updatePlan);

        // fid takes the old fentryid, the same value used as the plan id above.
        String updateName = "insert into t_tccit_sbx_shareplan_l (fpkid, fid, flocaleid, fname) " +
                "SELECT fpkid, fentryid, flocaleid, fname FROM t_tccit_sharing_l;";
        DBUtils.execute(updateName);

        //同步共享组织
        String updatePlanOrg = "insert into t_tccit_shareplan_org (fid,forg,fentryid,fseq) " +
                "select fentryid,forgid,fdetailid,fseq from t_tccit_sharing_orgs;";
        DBUtils.execute(updatePlanOrg);
        //同步共享规则
        String updatePlanRule = "insert into t_tccit_shareplan_rule (fid,frule,fentryid,fseq,ftype) " +
                "select fentryid,fruleid,fdetailid,fseq,case ftype when 'remincome'then 'income' when 'remperiod'then 'period' when 'remajust'then 'ajust' else ftype end from t_tccit_sharing_rules;";
        DBUtils.execute(updatePlanRule);

        // Reads back every plan, so numbering covers all plans just inserted, in whatever order
        // the database returns them.
        String sql = "select fid,fcoderuletype from t_tccit_sbx_shareplan";
        DataSet data = DB.queryDataSet("TccitSharePlanSynUpgradeService", DBRoute.of("taxc"), sql);
        if (data.isEmpty()) {
            data.close();
            return;
        }
        // One counter runs across all code-rule types. If the first row is GXYJ and the second
        // GXTZ, they get CIT-OLD-GXYJ-000001 and CIT-OLD-GXTZ-000002.
        int index = 1;
        while (data.hasNext()) {
            Row row = data.next();
            // %06d pads to six digits; from 1000000 on the number grows to seven digits.
            String number = String.format("CIT-OLD-%s-%06d", row.getString("FCODERULETYPE"), index);
            // One update statement is issued per plan.
            DBUtils.execute("update t_tccit_sbx_shareplan set  fnumber = '" + number + "' where fid =" + row.getLong("FID") + ";");
            index++;
        }
        data.close();
        message.append("sbx  TccitSharePlanSynUpgradeService update success");
    }
}
