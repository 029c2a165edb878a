// Host stand-in (Kingdee platform): app parameters per org, from a table that the console's `param` or a test fills.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    /** appId -> org -> key -> value */
    private static final Map<String, Map<String, Map<String, Object>>> params = new HashMap<>();

    public static void clear() {
        params.clear();
    }

    public static void setParameter(String appId, long orgId, String key, Object value) {
        params.computeIfAbsent(appId, k -> new HashMap<>()).computeIfAbsent(String.valueOf(orgId), k -> new HashMap<>()).put(key, value);
    }

    /** org id (as text) -> that org's parameters of the app; an org with none set maps to an empty map. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        Map<String, Map<String, Object>> app = params.getOrDefault(param.getAppId(), new HashMap<>());
        for (Long orgId : orgIds) {
            result.put(String.valueOf(orgId), new HashMap<>(app.getOrDefault(String.valueOf(orgId), new HashMap<>())));
        }
        return result;
    }
}
