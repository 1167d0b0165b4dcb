// Stand-in for the sibling tax module's database helpers: only what this project calls.
package kd.taxc.bdtaxr.common.util.db;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;

public class DBUtils {

    private static final DBRoute TAXC = DBRoute.of("taxc");

    /** A new id for a row of the entity, unique in the store. */
    public static long getLongId(String entityNumber) {
        return MemoryStore.get().newId();
    }

    /** Runs the statement on the taxc route. */
    public static int execute(String sql) {
        return DB.execute(TAXC, sql);
    }
}
