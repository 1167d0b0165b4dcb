/*
 * Runs after the upgrade SQL and appends one permission item for tccit_branch_share through
 * PermissionServiceHelper.appendPermItemAuthUpgrade. It works the same way as the first
 * branch-share upgrade, but with a single mapping row whose last element is null. Success follows
 * the helper's isOk, with its process text as error info otherwise. Any exception is logged and
 * rethrown as a KDBizException.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

@SuppressWarnings("all")
public class TccitBranchSharePermItemUpgradeService2 extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(TccitBranchSharePermItemUpgradeService2.class);

    /**
     * A mutable list built once at class load, holding a single row: the entity, a first
     * permission item id, the entity again, a second item id and a null fifth element.
     */
    private static List<Object[]> oldEntPerItem2NewMapList;
    static {
        oldEntPerItem2NewMapList = new ArrayList<Object[]>(10);
        oldEntPerItem2NewMapList.add(new Object[]{"tccit_branch_share", "47150e89000000ac", "tccit_branch_share", "4730fc9f000003ae", null});
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("TccitBranchSharePermItemUpgradeService2 update start!");
            StringBuilder pProcessInfo = new StringBuilder();
            // pProcessInfo collects the helper's progress text, which is reported as error info if
            // isOk is false.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("TccitBranchSharePermItemUpgradeService2 update end!");
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "TccitBranchSharePermItemUpgradeService2 update error:";
            logger.error(errorInfo, e);
            // The stack trace text is appended so that the thrown message carries the cause.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }
}
