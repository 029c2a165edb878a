/*
 * Creates a new WorkBenchService on every call; no instance is cached or shared.
 */
package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.business.service.WorkBenchService;

public class WorkBenchServiceFactory {
    /**
     * 工作台生单服务
     */
    public static WorkBenchService getWorkBenchService() {
        return new WorkBenchService();
    }
}
