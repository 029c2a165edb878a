// Host stand-in (Kingdee platform): code rules: each entity's bills numbered in sequence, ENTITY-000001 on.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> sequences = new ConcurrentHashMap<>();

    public static void clear() {
        sequences.clear();
    }

    /**
     * bill and orgId go unused here, unlike the platform's org-aware code rules.
     */
    public static String getNumber(String entityName, DynamicObject bill, String orgId) {
        int next = sequences.computeIfAbsent(entityName, k -> new AtomicInteger()).incrementAndGet();
        return entityName.substring(entityName.indexOf('_') + 1).toUpperCase() + "-" + String.format("%06d", next);
    }
}
