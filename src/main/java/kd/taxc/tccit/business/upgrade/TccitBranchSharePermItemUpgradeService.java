/*
 * Runs after the upgrade SQL and calls PermissionServiceHelper.appendPermItemAuthUpgrade to append
 * the data-collection and share-rate permission items for tccit_branch_share, using a fixed list
 * of mapping rows. The result is marked at warning level. A helper failure gives an unsuccessful
 * result carrying the helper's process text. An exception is logged and rethrown as a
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

/**
 * @Description 追加“分支机构税款分摊因素台账”的“数据采集，计算分配比例”权限项--升级程序
 */
public class TccitBranchSharePermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(TccitBranchSharePermItemUpgradeService.class);

    /**数据采集*/
    private static final String COLLECT_DATA = "4BFDNW+KTO6K";
    /**计算分配比例*/
    private static final String CALC_SHARE_RATE = "4BFDR=I7E6Z5";

    /**
     * Two five-element rows that share the entity and first permission item and differ only in the
     * fourth element, which holds one of the two item ids above; each row ends with an empty Long
     * array.
     */
    private static List<Object[]> oldEntPerItem2NewMapList;
    static {
        oldEntPerItem2NewMapList  = Arrays.asList(new Object[][]{
                //分支机构税款分摊因素台账-数据采集
                {"tccit_branch_share", "47150e89000000ac", "tccit_branch_share", COLLECT_DATA, new Long[0]},
                // 分支机构税款分摊因素台账-计算分配比例
                {"tccit_branch_share", "47150e89000000ac", "tccit_branch_share", CALC_SHARE_RATE, new Long[0]}
        });
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("追加“分支机构税款分摊因素台账”的“数据采集，计算分配比例”权限项-升级程序升级开始。", "TccitBranchSharePermItemUpgradeService_0", "taxc-tccit", new Object[0]));
            StringBuilder pProcessInfo = new StringBuilder();
            // The helper writes its progress into pProcessInfo, which becomes the error info when
            // isOk is false.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("追加“分支机构税款分摊因素台账”的“数据采集，计算分配比例”权限项-升级程序升级完毕。", "TccitBranchSharePermItemUpgradeService_1", "taxc-tccit", new Object[0]));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("追加“分支机构税款分摊因素台账”的“数据采集，计算分配比例”权限项-升级程序执行异常。", "TccitBranchSharePermItemUpgradeService_2", "taxc-tccit", new Object[0]);
            logger.error(errorInfo, e);
            // The caller receives only this exception, not the result filled in above.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
