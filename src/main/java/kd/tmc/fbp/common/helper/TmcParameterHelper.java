/*
 * Reads one application parameter for one organization from the cached batch parameter load.
 */
package kd.tmc.fbp.common.helper;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TmcParameterHelper {
    /**
     * 组织的应用参数
     */
    public static Object getAppParameter(String appId, Long orgId, String key) {
        AppParam param = new AppParam();
        param.setAppId(appId);
        param.setViewType("08");
        Map<String, Map<String, Object>> params = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(param, Collections.singletonList(orgId));
        // The results are keyed by the org id as a string; a missing organization or a missing key
        // returns null.
        Map<String, Object> orgParams = params.get(String.valueOf(orgId));
        return orgParams == null ? null : orgParams.get(key);
    }
}
