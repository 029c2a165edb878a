/*
 * Per-record data locks. batchRequest tries each id, getRequestResultList splits the outcome into
 * locked ids and error entries, and batchRelease releases locks by id. The same entity name must
 * be used for request and release.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.mutex.DataMutex;

/**
 * 数据互斥锁：每张单据一把锁
 */
public class MutexServiceHelper {
    /**
     * 批量申请锁
     *
     * @return 单据id -> 是否取得锁
     */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityName, String operateKey) {
        Map<String, Boolean> result = new LinkedHashMap<>(ids.size());
        for (String id : ids) {
            // Keys keep the input order. A duplicate id keeps the result of its later attempt.
            result.put(id, DataMutex.require(entityName, id));
        }
        return result;
    }

    /**
     * 取得锁的单据id；未取得锁的单据记入错误信息
     */
    public static List<String> getRequestResultList(List<String> ids, List<OperateErrorInfo> errors, Map<String, Boolean> requestResult) {
        List<String> locked = new ArrayList<>(ids.size());
        for (String id : ids) {
            // An id that is absent from the map, or maps to false, counts as not locked.
            if (Boolean.TRUE.equals(requestResult.get(id))) {
                locked.add(id);
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setLevel(ErrorLevel.Error);
                // Ids must be numeric strings, or Long.valueOf throws NumberFormatException.
                error.setPkValue(Long.valueOf(id));
                error.setMessage(ResManager.loadKDString("数据（ID：%s）正在被其他操作处理，请稍后再试。", "MutexServiceHelper_0", "tmc-fbp-common", id));
                errors.add(error);
            }
        }
        return locked;
    }

    /**
     * 批量释放锁
     */
    public static void batchRelease(List<String> ids, String entityName, String operateKey) {
        // Releases every id in the list as given, with no check of whether this caller holds its
        // lock.
        for (String id : ids) {
            DataMutex.release(entityName, id);
        }
    }
}
