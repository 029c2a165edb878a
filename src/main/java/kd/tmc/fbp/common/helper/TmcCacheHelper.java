/*
 * Gives every caller the distributed sessionless cache named tmc, so its keys are shared by all
 * code that uses it.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class TmcCacheHelper {
    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("tmc");
    }
}
