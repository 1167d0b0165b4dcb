// Stand-in for the host platform's code-rule service: numbers a bill by its form and a running count.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        long n = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return entityNumber.toUpperCase() + "-" + String.format("%06d", n);
    }
}
