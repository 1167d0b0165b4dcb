/*
 * Runs after the upgrade SQL and extends permission grants from old entity and permission-item
 * pairs to new ones by passing a fixed mapping to
 * PermissionServiceHelper.appendPermItemAuthUpgrade. The constructor builds the mapping. The
 * upgrade method turns the helper's PermResult into the UpgradeResult. Any exception is logged and
 * then rethrown as a KDBizException.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class TccitRulePermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(TccitRulePermItemUpgradeService.class);
    /**
     * Rows of five values: old entity, its permission item, new entity, its permission item, and a
     * trailing null, all handed to the helper unchanged.
     */
    private List<Object[]> oldEntPerItem2NewMapList;

    public TccitRulePermItemUpgradeService() {

        Object[][] data = new Object[][]{
                {"tccit_rule_config", "47150e89000000ac", "tccit_yj_rule_group", "47150e89000000ac", null},
                {"tccit_standingbook_rule", "47150e89000000ac", "tccit_book_rule_group", "47150e89000000ac", null},
                {"tccit_year_rule_config", "47150e89000000ac", "tccit_year_rule_group", "47150e89000000ac", null}
        };
        // Fixed-size list view over the array built in the constructor.
        oldEntPerItem2NewMapList = Arrays.asList(data);
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        //规则配置权限授权
        UpgradeResult result = new UpgradeResult();
        // The level is set to "warning" for every outcome, success included.
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString("追加“业务角色”的“分配”权限项-升级程序升级开始。",
                    "TccitRulePermItemUpgradeService_0", "taxc-tccit"));
            StringBuilder processInfo = new StringBuilder();

            // processInfo collects the helper's progress text and becomes the error info when the
            // result is not OK.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, processInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(processInfo.toString());
            }
            result.setLog(ResManager.loadKDString("追加“规则配置”的“查看”权限项-升级程序升级执行完毕。",
                    "TccitRulePermItemUpgradeService_1", "taxc-tccit"));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加“规则配置”的“查看”权限项-升级程序升级执行异常。",
                    "TccitRulePermItemUpgradeService_2", "taxc-tccit");
            logger.error(errorInfo, e);
            // The exception is rethrown with the stack trace text from the inherited
            // printMyStatckTrace, so the result filled in this catch block is never returned.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
