/*
 * Stand-in for the platform's CodeRuleServiceHelper: bill numbers from a per-entity counter,
 * "<ENTITY NUMBER>-000001", "-000002", ... in the order asked for (the object and org do not
 * change the number).
 */
package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return next(entityNumber);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = next(entityNumber);
        }
        return numbers;
    }

    private static String next(String entityNumber) {
        long n = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return entityNumber.toUpperCase(Locale.ROOT) + "-" + String.format("%06d", n);
    }
}
