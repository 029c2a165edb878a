/*
 * Imports a list of files one after another on a separate Runnable, running the "fileimport"
 * operation of bei_betransdetail_imp on a new empty object for each file. Each file's request id,
 * name and URL travel to the operation as option variables. Progress, remaining count and final
 * outcome are written to the page cache keyed by pageId. Before each file, an "importCancel" +
 * pageId flag in the app cache is checked, and the loop stops when it is "true".
 */
package kd.tmc.bei.formplugin.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 表单导入任务处理类
 * 用于接收多个文件的信息，并开始导入
 *
 */
public class TransDetailImportTask implements Runnable {

    private static final Log logger = LogFactory.getLog(TransDetailImportTask.class);

    /**
     * 界面唯一标识
     */
    private String pageId;

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 文件信息集
     */
    private String dataJson;

    public TransDetailImportTask(String pageId, String appId, String dataJson) {
        this.pageId = pageId;
        this.appId = appId;
        this.dataJson = dataJson;
    }

    @Override
    public void run() {
        // The cache is opened by pageId, so these writes land in that page's cache; doTask opens
        // its own instance for the same id.
        PageCache pageCache = new PageCache(pageId);
        try {
            logger.info("begin TransDetailImportTask {}", pageId);
            doTask();
            // A cancel also returns normally from doTask, so a cancelled run records "success"
            // too.
            pageCache.put("taskResult", "success");
        } catch (Exception e) {
            logger.error("execute TransDetailImportTask " + pageId + " error", e);
            // On an exception, progress is forced to 100 and taskResult holds the exception
            // message instead of "success".
            pageCache.put("progress", String.valueOf(100));
            pageCache.put("taskResult", e.getMessage());
        }
    }

    private void doTask() {
        PageCache pageCache = new PageCache(pageId);
        List<JSONObject> dataList = SerializationUtils.fromJsonStringToList(dataJson, JSONObject.class);
        int progress = 0;
        int interval = 0;
        int rest = dataList.size();
        if (dataList.size() > 0) {
            interval = getInterval(dataList.size());
        }
        for (JSONObject object : dataList) {

            if (Boolean.TRUE.toString().equals(AppCache.get(appId).get("importCancel" + pageId, String.class))) {
                logger.info("taskCancel");
                return;
            }
            String requestId = object.getString("requestid");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("requestid", requestId);
            operateOption.setVariableValue("filename", object.getString("filename"));
            operateOption.setVariableValue("fileurl", object.getString("fileurl"));
            operateOption.setVariableValue("appId", appId);
            operateOption.setVariableValue("pageId", pageId);
            OperationResult result = TmcOperateServiceHelper.execOperate("fileimport", "bei_betransdetail_imp",
                    new DynamicObject[]{TmcDataServiceHelper.newDynamicObject("bei_betransdetail_imp")}, operateOption);
            // A failed file is only logged, and the loop goes on with the next one.
            if (!result.isSuccess()) {
                logger.info("file [{}] import fail {}", requestId, result.getMessage());
            }
            // Progress grows by the fixed interval and is held at 99 at most, so 100 appears only
            // after the loop finishes.
            progress += interval;
            if (progress >= 100) {
                progress = 99;
            }
            pageCache.put("progress", String.valueOf(progress));
            rest -= 1;
            // Stores the number of files still to import multiplied by 5.
            pageCache.put("rest", String.valueOf(5 * rest));
        }
        progress = 100;
        pageCache.put("progress", String.valueOf(progress));

    }

    private int getInterval(int count) {
        // 100 divided by the file count is rounded half up to two decimals, and intValue then
        // drops the fraction. So 3 files give 33.33, which becomes 33. Any count above 200 gives
        // 0, and progress then jumps from 0 to 100.
        BigDecimal interval = BigDecimal.valueOf(100.0).divide(new BigDecimal(count), 2, RoundingMode.HALF_UP);
        return interval.intValue();
    }
}
