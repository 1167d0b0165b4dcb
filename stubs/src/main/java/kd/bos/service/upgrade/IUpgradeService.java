// Stand-in for the host platform's upgrade service: the run calls one hook before and one after it executes a version's SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    /** Before the SQL file runs; a service that does nothing here reports success. */
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }

    /** After the SQL file ran; a service that does nothing here reports success. */
    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
