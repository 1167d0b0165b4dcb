/*
 * Copies rule rows from up to six older rule tables into t_tccit_all_rule_config and its
 * multilingual table t_tccit_all_rule_config_l before the upgrade SQL runs. Each source is tagged
 * with a fixed group id and an item type. Nothing happens when the target table is missing or
 * already holds rows, so a rerun leaves migrated data alone. Otherwise both targets are emptied
 * and the sync methods run in a fixed order, each only if its source table exists. Each method
 * inserts main rows and then name rows, and some then fill fname from the zh_CN name rows. One
 * StringBuilder collects every step's progress text, which becomes the result log.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 将旧的各类规则表数据同步到统一规则配置表
 */
public class TccitRuleConfigSynUpgradeService implements IUpgradeService {
    /**
     * Target table name, used both for the existence check and in the early-exit query.
     */
    public static final String T_TCCIT_ALL_RULE_CONFIG = "t_tccit_all_rule_config";

    /**
     * Used only on the failure path, to log the exception that stopped the migration.
     */
    private Log LOGGER = LogFactory.getLog(TccitRuleConfigSynUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result stays successful unless a sync step throws; a missing target table also
        // counts as success.
        result.setSuccess(true);
        StringBuilder message = new StringBuilder("TccitRuleConfigSynUpgradeService update start");
        long startTime = System.currentTimeMillis();
        //更新数据有效性校验
        if (DB.exitsTable(DBRoute.of("taxc"), T_TCCIT_ALL_RULE_CONFIG)) {
            String query = "select fid from t_tccit_all_rule_config;";
            DataSet data = DB.queryDataSet("RuleConfigSynUpgradeService", DBRoute.of("taxc"), query);
            // Any row in the target means the migration already ran, so the method returns at once
            // and the log lacks the elapsed time.
            if (data.copy().count("FID", false) > 0) {
                message.append("plan is updated");
                result.setLog(message.toString());
                data.close();
                return result;
            }
            data.close();
            //清空规则配置表及多语言表
            String clearTable = "delete from t_tccit_all_rule_config;";
            // The name table is cleared too, because an empty main table does not prove that
            // t_tccit_all_rule_config_l is empty.
            String clearTable_l = "delete from t_tccit_all_rule_config_l;";
            DBUtils.execute(clearTable);
            DBUtils.execute(clearTable_l);
            // Each old table is copied only if it exists. A failure in one step stops the later
            // steps; the statements are not wrapped in a transaction, so the rows already inserted
            // are cleared again below.
            try {
                //如果不存在旧的规则表 不执行操作
                if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_profits_items")) {
                    synProfitsRuleToSbxConfig(message);
                }

                if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_preferential_item")) {
                    synPreferentialRuleToSbxConfig(message);
                }

                if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_depreciate_rule")) {
                    synDepreciationRuleToSbxConfig(message);
                }

                if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_other_rule")) {
                    synOtherRuleToSbxConfig(message);
                }

                if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_year_rule")) {
                    synYearRuleToSbxConfig(message);
                }

                if (DB.exitsTable(DBRoute.of("taxc"), "t_tccit_standbook_items")) {
                    synStandbookRuleToSbxConfig(message);
                }

            } catch (Exception e) {
                // The run is reported as failed and the partly copied rows are cleared, so that the
                // next run does not take them for a finished migration and copies all rules again.
                result.setSuccess(false);
                // Only the exception message goes into the error info; the full stack trace goes
                // to the log below.
                result.setErrorInfo(e.getMessage());
                message.append("\nrule update fail");
                DBUtils.execute(clearTable);
                DBUtils.execute(clearTable_l);
                LOGGER.error("TccitRuleConfigSynUpgradeService FAILURE", e);
            }
        }

        // Elapsed milliseconds since startTime; when the target table is missing, the log holds
        // only the start and complete lines.
        message.append("\nTccitRuleConfigSynUpgradeService update complete ").append(System.currentTimeMillis() - startTime).append("ms");
        result.setLog(message.toString());
        return result;
    }
    /**
     * 利润表项
     *
     */
    private void synProfitsRuleToSbxConfig(StringBuilder message) {
        // The name is copied straight from the source, forgid lands in forg, and every row gets
        // the same fixed fgroupid and the item type 'tpo_yearitems_tree'.
        String ruleUpdateSql = "insert into t_tccit_all_rule_config(fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
                "select fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,1928968801094093824,fitemid,'tpo_yearitems_tree',' ' from t_tccit_profits_items;";
        DBUtils.execute(ruleUpdateSql);
        // Name rows keep their fid, so each one points at the main row that was inserted with that
        // same fid.
        String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) " +
                "SELECT fpkid, fid, flocaleid, fname FROM t_tccit_profits_items_l;";
        DBUtils.execute(updateName);
        message.append("synProfitsRuleToSbxConfig update sucess");
    }
    /**
     * 税收优惠
     *
     */
    private void synPreferentialRuleToSbxConfig(StringBuilder message) {
        // This insert leaves out fname; the update further down fills it from the source's name
        // rows.
        String ruleUpdateSql = "insert into t_tccit_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,1928969244809516032,fitemid,'tpo_discount_tree',' ' from t_tccit_preferential_item;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) " +
                "SELECT fpkid, fid, flocaleid, fname FROM t_tccit_preferential_item_l;";
        DBUtils.execute(updateName);
        // The scalar subquery sets fname to the zh_CN name with the same fid, or to NULL when that
        // fid has no zh_CN row; the fgroupid filter keeps other groups' names untouched.
        DBUtils.execute("update t_tccit_all_rule_config c set fname = (select fname from t_tccit_preferential_item_l where fid=c.fid and flocaleid='zh_CN') where c.fgroupid in(1928969244809516032);");
        message.append("synPreferentialRuleToSbxConfig update sucess");
    }
    /**
     * 固定资产折旧规则
     *
     */
    private void synDepreciationRuleToSbxConfig(StringBuilder message) {
        // fitemid is taken from the source's fdepreciatetypeid column instead of an fitemid
        // column.
        String ruleUpdateSql = "insert into t_tccit_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,1928969677351308288,fdepreciatetypeid,'tpo_yearitems_tree',' ' from t_tccit_depreciate_rule;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) " +
                "SELECT fpkid, fid, flocaleid, fname FROM t_tccit_depreciate_rule_l;";
        DBUtils.execute(updateName);
        // Same zh_CN name fill as for the preferential rules, limited to the depreciation group
        // id.
        DBUtils.execute("update t_tccit_all_rule_config c set fname = (select fname from t_tccit_depreciate_rule_l where fid=c.fid and flocaleid='zh_CN') where c.fgroupid in(1928969677351308288);");
        message.append("synDepreciationRuleToSbxConfig update sucess");
    }
    /**
     * 其他规则
     *
     */
    private void synOtherRuleToSbxConfig(StringBuilder message) {
        // Like the profit items, the name is copied directly, so no later name update is needed.
        String ruleUpdateSql = "insert into t_tccit_all_rule_config(fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
                "select fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forgid,1928970280542557184,fitemid ,'tpo_yearitems_tree',' ' from t_tccit_other_rule;";

        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) " +
                "SELECT fpkid, fid, flocaleid, fname FROM t_tccit_other_rule_l;";
        DBUtils.execute(updateName);
        message.append("synOtherRuleToSbxConfig update sucess");
    }


    /**
     * 年度规则
     *
     */
    private void synYearRuleToSbxConfig(StringBuilder message) {
        // Format template: %1$s becomes a group id and %2$s an ftype value; fitemtype and fspap
        // come from the source row instead of constants.
        String ruleSql = "insert into t_tccit_all_rule_config(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
                "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,' ',fruletype,forgid,%1$s,fitemid ,fitemtype ,fspap from t_tccit_year_rule where ftype = '%2$s';";
        // Maps each target group id to the source ftype whose rows belong to it; year-rule rows
        // with any other ftype are not copied.
        Map<String, String> map = new HashMap<>(16);
        map.put("1928961577395311616", "income");
        map.put("1928962011790986240", "period");
        map.put("1928965294681115648", "ajust");
        map.put("1928965632825906176", "dsale");
        map.put("1928965938892657664", "zcajust");
        map.put("1928966301834171392", "srajust");
        map.put("1928966623143023616", "tssx");
        map.put("1928966964920079360", "other");
        map.put("1928967322140562432", "ssyh");
        // Comma-joined keys for the IN list below, e.g.
        // "1928961577395311616,1928962011790986240,…" with all nine ids.
        String ids = map.keySet().stream().collect(Collectors.joining(","));
        // One insert per map entry; the key 1928961577395311616 with "income" gives
        // "…forgid,1928961577395311616,… where ftype = 'income';". HashMap order varies, but each
        // insert is independent.
        map.forEach((k, v) -> DBUtils.execute(String.format(ruleSql, k, v)));
        String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) " +
                "SELECT fpkid, fid, flocaleid, fname FROM t_tccit_year_rule_l;";
        DBUtils.execute(updateName);
        // Names for all nine year-rule groups are filled in one statement.
        DBUtils.execute("update t_tccit_all_rule_config c set fname = (select fname from t_tccit_year_rule_l where fid=c.fid and flocaleid='zh_CN') where c.fgroupid in(" + ids + ")");
        message.append("synYearRuleToSbxConfig update sucess");
    }

    /**
     * 台账规则
     *
     */
    private void synStandbookRuleToSbxConfig(StringBuilder message) {
        // fitemid comes from fstandingbooks and the item type is 'tpo_standingbook_tree'.
        String ruleUpdateSql = "insert into t_tccit_all_rule_config(fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,frulepurpose,fruletype,forg,fgroupid,fitemid,fitemtype,fspap) " +
                "select fid,fnumber,fname ,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,' ',fruletype,forgid,1928972325081205760,fstandingbooks ,'tpo_standingbook_tree',' ' from t_tccit_standbook_items;";
        DBUtils.execute(ruleUpdateSql);
        String updateName = "INSERT INTO t_tccit_all_rule_config_l (fpkid, fid, flocaleid, fname) " +
                "SELECT fpkid, fid, flocaleid, fname FROM t_tccit_standbook_items_l;";
        DBUtils.execute(updateName);
        message.append("synStandbookRuleToSbxConfig update sucess");
    }

}
