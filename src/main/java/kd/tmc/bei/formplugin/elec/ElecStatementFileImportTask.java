/*
 * Background job that imports electronic statement files one at a time. For each file it runs the
 * fileimport operation of bei_elecstatement on a new, empty data package and passes the file's
 * fields as operation variables. It reports through the page cache of pageId: progress and rest
 * after each file, then taskResult at the end. Before each file it checks a cancel flag in the app
 * cache, keyed by importCancel followed by pageId.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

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
 * 电子对账单导入任务：逐个文件执行电子对账单的文件导入操作（带对账单数据），可中途终止
 */
public class ElecStatementFileImportTask implements Runnable {
    private static final Log logger = LogFactory.getLog(ElecStatementFileImportTask.class);
    private final String pageId;
    private final String appId;
    private final String dataJson;

    public ElecStatementFileImportTask(String pageId, String appId, String dataJson) {
        this.pageId = pageId;
        this.appId = appId;
        this.dataJson = dataJson;
    }

    @Override
    public void run() {
        PageCache pageCache = new PageCache(pageId);
        try {
            List<JSONObject> files = SerializationUtils.fromJsonStringToList(dataJson, JSONObject.class);
            int done = 0;
            for (JSONObject file : files) {
                // Cancelling returns without writing taskResult or a final progress of 100, so the
                // page keeps the values written after the previous file.
                if (Boolean.TRUE.toString().equals(AppCache.get(appId).get("importCancel" + pageId, String.class))) {
                    return;
                }
                OperateOption option = OperateOption.create();
                // A key missing from the file JSON is passed on as a null variable.
                for (String key : new String[]{"requestid", "filename", "fileurl", "json"}) {
                    option.setVariableValue(key, file.getString(key));
                }
                option.setVariableValue("appId", appId);
                option.setVariableValue("pageId", pageId);
                // This overload of execOperate throws when the result is unsuccessful. A failed
                // file therefore goes to the catch below, which ends the whole run and stores the
                // exception message as taskResult.
                OperationResult result = TmcOperateServiceHelper.execOperate("fileimport", "bei_elecstatement",
                        new DynamicObject[]{TmcDataServiceHelper.newDynamicObject("bei_elecstatement")}, option);
                if (!result.isSuccess()) {
                    logger.info("statement [{}] import fail {}", file.getString("requestid"), result.getMessage());
                }
                done++;
                // Progress is capped at 99, so 100 appears only after the loop finishes. Integer
                // division rounds down: with 3 files the values are 33, 66, then 99.
                pageCache.put("progress", String.valueOf(Math.min(99, 100 * done / files.size())));
                // Counts five units for each file still to import: 10 after the first of 3 files,
                // and 0 after the last.
                pageCache.put("rest", String.valueOf(5 * (files.size() - done)));
            }
            // An empty file list skips the loop, so no division by zero occurs and the run ends as
            // success with progress 100.
            pageCache.put("progress", "100");
            pageCache.put("taskResult", "success");
        } catch (Exception e) {
            logger.error("execute ElecStatementFileImportTask " + pageId + " error", e);
            pageCache.put("progress", "100");
            pageCache.put("taskResult", e.getMessage());
        }
    }
}
