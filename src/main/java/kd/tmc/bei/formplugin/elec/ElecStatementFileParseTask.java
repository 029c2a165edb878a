/*
 * Runs the transaction-detail file task for the page, then enriches each result found under
 * resultJson in that page's cache and writes the list back under the same key. For each result it
 * derives a pre-status. From the first bei_transdetail_file_rec record with the result's request
 * id it then takes the account number, currency and period, and the statement lines as JSON.
 */
package kd.tmc.bei.formplugin.elec;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.formplugin.detail.TransDetailFileTask;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 电子对账单文件识别：按流水文件识别（上传、OCR、按银行解析），再由识别结果补齐账号、币种、期间、预校验状态和对账单数据
 */
public class ElecStatementFileParseTask implements Runnable {
    private final String pageId;
    private final String dataJson;

    public ElecStatementFileParseTask(String pageId, String dataJson) {
        this.pageId = pageId;
        this.dataJson = dataJson;
    }

    @Override
    public void run() {
        // The task's run is called directly, so it completes on this thread before the page cache
        // is read.
        new TransDetailFileTask(pageId, dataJson).run();
        PageCache pageCache = new PageCache(pageId);
        String resultJson = pageCache.get("resultJson");
        // Without resultJson there is nothing to enrich, and the cache is left untouched.
        if (resultJson == null) {
            return;
        }
        List<DealResultBean> results = JSON.parseArray(resultJson, DealResultBean.class);
        for (DealResultBean result : results) {
            fillStatement(result);
        }
        pageCache.put("resultJson", JSON.toJSONString(results));
    }

    private void fillStatement(DealResultBean result) {
        String passed = ResManager.loadKDString("校验通过", "LeadInCheck_4", "tmc-bei-formplugin", new Object[0]);
        // The pre-status is S only when the status is S and preValidate equals the pass text
        // loaded in the current language; everything else is F. preValidate must therefore be in
        // that same language for a result to pass.
        result.setPreStatus("S".equals(result.getStatus()) && passed.equals(result.getPreValidate()) ? "S" : "F");
        DynamicObject[] fileRecs = BusinessDataServiceHelper.load("bei_transdetail_file_rec", "id,accountbank,entryentity",
                new QFilter[]{new QFilter("requestid", "=", result.getRequestId())});
        // With no record, or a record without a bank account, the result keeps only the pre-status
        // set above; accno, currency, period and json keep their earlier values.
        if (fileRecs.length == 0 || fileRecs[0].getDynamicObject("accountbank") == null) {
            return;
        }
        result.setAccno(fileRecs[0].getDynamicObject("accountbank").getString("bankaccountnumber"));
        DynamicObjectCollection rows = fileRecs[0].getDynamicObjectCollection("entryentity");
        List<JSONObject> statement = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            JSONObject line = new JSONObject();
            line.put("bizdate", DateUtils.formatString(row.getDate("bizdate"), "yyyy-MM-dd"));
            line.put("description", row.getString("description"));
            line.put("debitamount", row.getBigDecimal("debitamount"));
            line.put("creditamount", row.getBigDecimal("creditamount"));
            line.put("transbalance", row.getBigDecimal("transbalance"));
            statement.add(line);
        }
        // Currency and period come from the first entry row only. A row without a currency gives a
        // null currency, and the period is that row's bizdate formatted as yyyy-MM.
        if (!rows.isEmpty()) {
            DynamicObject currency = rows.get(0).getDynamicObject("currency");
            result.setCurrency(currency == null ? null : currency.getString("number"));
            result.setPeriod(DateUtils.formatString(rows.get(0).getDate("bizdate"), "yyyy-MM"));
        }
        // The JSON is written even when the record has no entry rows, in which case it is an empty
        // array.
        result.setJson(JSON.toJSONString(statement));
    }
}
