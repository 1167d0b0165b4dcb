/*
 * Runs after the upgrade SQL and passes nineteen mapping rows to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, covering the tccit rule groups, the new main
 * page and the share-plan form. Each row holds an entity, a permission item, the same entity
 * again, a second permission item and a null. Success follows the helper's isOk; otherwise the
 * helper's process text becomes the error info. An exception is logged and rethrown as a
 * KDBizException with its stack trace.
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

@SuppressWarnings("all")
public class TccitPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(TccitPermItemUpgradeService.class);

    /**
     * A per-instance, fixed-size list from Arrays.asList. Each of the three rule-group entities
     * pairs the same first item, 47150e89000000ac, with the same five second items, giving fifteen
     * rows. The main page adds one row. The three share-plan form rows run the other way: three
     * different first items, each paired with 47150e89000000ac as the second. The trailing comma
     * after the last row is legal Java.
     */
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[][]{
            // 历史应缴规则组--分配
            {"tccit_yj_rule_group", "47150e89000000ac", "tccit_yj_rule_group", "47156aff000000ac", null},
            {"tccit_yj_rule_group", "47150e89000000ac", "tccit_yj_rule_group", "4715a0df000000ac", null},
            {"tccit_yj_rule_group", "47150e89000000ac", "tccit_yj_rule_group", "4730fc5d000000ac", null},
            {"tccit_yj_rule_group", "47150e89000000ac", "tccit_yj_rule_group", "47160c2b000000ac", null},
            {"tccit_yj_rule_group", "47150e89000000ac", "tccit_yj_rule_group", "3BQD6N6C8P=I", null},
             // 预设/历史应缴规则组--分配
            {"tccit_year_rule_group", "47150e89000000ac", "tccit_year_rule_group", "47156aff000000ac", null},
            {"tccit_year_rule_group", "47150e89000000ac", "tccit_year_rule_group", "4715a0df000000ac", null},
            {"tccit_year_rule_group", "47150e89000000ac", "tccit_year_rule_group", "4730fc5d000000ac", null},
            {"tccit_year_rule_group", "47150e89000000ac", "tccit_year_rule_group", "47160c2b000000ac", null},
            {"tccit_year_rule_group", "47150e89000000ac", "tccit_year_rule_group", "3BQD6N6C8P=I", null},
            // 账务处理规则--分配
            {"tccit_book_rule_group", "47150e89000000ac", "tccit_book_rule_group", "47156aff000000ac", null},
            {"tccit_book_rule_group", "47150e89000000ac", "tccit_book_rule_group", "4715a0df000000ac", null},
            {"tccit_book_rule_group", "47150e89000000ac", "tccit_book_rule_group", "4730fc5d000000ac", null},
            {"tccit_book_rule_group", "47150e89000000ac", "tccit_book_rule_group", "47160c2b000000ac", null},
            {"tccit_book_rule_group", "47150e89000000ac", "tccit_book_rule_group", "3BQD6N6C8P=I", null},
            {"tccit_newmainpage", "47150e89000000ac", "tccit_newmainpage", "0AQ3YJ2LET+U", null},
            {"tccit_sbx_shareplan_form", "47156aff000000ac", "tccit_sbx_shareplan_form", "47150e89000000ac", null},
            {"tccit_sbx_shareplan_form", "4715e1f1000000ac", "tccit_sbx_shareplan_form", "47150e89000000ac", null},
            {"tccit_sbx_shareplan_form", "0=KX5+QVF5+R", "tccit_sbx_shareplan_form", "47150e89000000ac", null},
    });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Warning level is set before anything else, so the returned result carries it on both the
        // success and failure paths.
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("追加“业务角色”的“分配”权限项-升级程序升级开始。", "TccitRulePermItemUpgradeService_0", "taxc-tccit", new Object[0]));
            StringBuilder pProcessInfo = new StringBuilder();
            // pProcessInfo collects the helper's progress text, which is used as error info when
            // isOk is false.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("追加“规则配置”的“查看”权限项-升级程序升级执行完毕。", "TccitRulePermItemUpgradeService_1", "taxc-tccit", new Object[0]));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加“规则配置”的“查看”权限项-升级程序升级执行异常。", "TccitRulePermItemUpgradeService_2", "taxc-tccit", new Object[0]);
            logger.error(errorInfo, e);
            // The exception is logged, then rethrown with the stack trace text appended; the
            // result built in this catch is not returned.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
