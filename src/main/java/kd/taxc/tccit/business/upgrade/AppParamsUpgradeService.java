/*
 * Runs once before the upgrade SQL and sets the tccit app parameter yjprofitslogic to bqfse for a
 * set of organizations. getAllOrgIdOfTax reads org ids from a tax-main query on the taxc route and
 * a tax-org query on the sys route, and keeps only the ids found in both. update saves the
 * parameter for each of those orgs inside a new transaction. The shared message builder collects
 * the counts and the success note, and beforeExecuteSqlWithResult counts the run as successful
 * only when update returns that same text.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AppParamsUpgradeService implements IUpgradeService {

    public static final String FETCH_TAX_SQL = "select forgid from t_tctb_tax_main where fbillstatus ='C' and fid in (select fid from t_tctb_categoryinfo where ftaxtype ='qysds' and fenable ='1');";

    public static final String FETCH_SYS_SQL = "select forgid from t_bastax_taxorg where fid in (select fid from t_bastax_taxorg_entity where fistaxpayer ='1' and fstatus ='1');";

    public static final String YJPROFITSLOGIC = "yjprofitslogic";

    public static final String BQFSE = "bqfse";

    /**
     * Instance state that every update call appends to, so a second run on the same object adds to
     * the earlier text.
     */
    public StringBuilder message = new StringBuilder("AppParamsUpgradeService update start");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String log = update();
        // update() gives back the message on success and only the exception text on failure.
        result.setSuccess(log.equals(message.toString()));
        result.setLog(log);
        return result;
    }

    public String update() {
        try (TXHandle h = TX.requiresNew()) {
            try {
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put(YJPROFITSLOGIC, BQFSE);
                List<Long> orgIds = getAllOrgIdOfTax();
                // Parameters are saved one org at a time; the first exception stops the loop and
                // skips the success note.
                orgIds.stream().forEach(orgId -> saveAppParameter("tccit", orgId, paramMap));
                message.append("add App params yj " + YJPROFITSLOGIC + " success!");
            } catch (Exception e) {
                // The exception text returned here differs from message, which is how
                // beforeExecuteSqlWithResult detects the failure.
                h.markRollback();
                return e.toString();
            }
        }
        return message.toString();
    }


    private List<Long> getAllOrgIdOfTax() {
        DataSet taxOrgIdDataSet = DB.queryDataSet("AppParamsUpgradeService_sql1", DBRoute.of("taxc"), FETCH_TAX_SQL);
        // Counting a copy sizes the list without consuming the dataset that the loop below
        // iterates.
        List<Long> taxOrgIds = new ArrayList<>(taxOrgIdDataSet.copy().count("FORGID", false));
        while (taxOrgIdDataSet.hasNext()) {
            Row row = taxOrgIdDataSet.next();
            taxOrgIds.add(row.getLong("FORGID"));
        }
        message.append("fetch tax org count:").append(taxOrgIds.size()).append("\n");
        DataSet orgIdDataSet = DB.queryDataSet("AppParamsUpgradeService_sql2", DBRoute.of("sys"), FETCH_SYS_SQL);
        List<Long> orgIds = new ArrayList<>(orgIdDataSet.copy().count("FORGID", false));
        while (orgIdDataSet.hasNext()) {
            Row row = orgIdDataSet.next();
            orgIds.add(row.getLong("FORGID"));
        }
        message.append("fetch sys org count:").append(orgIds.size()).append("\n");
        // Keeps tax-side ids that also appear in the sys list, duplicates included. For example,
        // tax ids [1, 1, 2] and sys ids [1] leave [1, 1], so org 1 is saved twice.
        taxOrgIds.retainAll(orgIds);
        message.append("retainAll org count:").append(taxOrgIds.size()).append("\n");
        orgIdDataSet.close();
        taxOrgIdDataSet.close();
        return taxOrgIds;
    }

    /**
     * The app id and cloud id come from the cached metadata of appNumber; orgId and paramMap are
     * passed through unchanged.
     */
    public static void saveAppParameter(String appNumber, Long orgId, Map<String, Object> paramMap) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        AppParam apm = new AppParam();
        apm.setAppId(appInfo.getId());
        apm.setOrgId(orgId);
        apm.setCloudId(appInfo.getCloudId());
        apm.setViewType("15");
        SystemParamServiceHelper.saveAppParameter(apm, paramMap);
    }
}
