/*
 * Backfills and rolls back bill numbers of transaction details in bei_transdetail. synBillnoData
 * copies detailid into billno wherever billno is null. returnBillnoData clears billno wherever it
 * equals detailid, including values that were set that way by other means.
 */
package kd.tmc.bei.common.init;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 交易明细单据编号数据升级：单据编号为空的交易明细以交易明细编号（detailid）补齐；还原时清除这样补齐的编号
 */
public class SynTransDetailDataHelper {
    public static void synBillnoData() {
        // The filter does the selection, so rows that already have a bill number, or that have no
        // detail id, are never loaded or saved.
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail", "id,billno,detailid",
                new QFilter[]{new QFilter("billno", "is null", null), new QFilter("detailid", "is not null", null)});
        for (DynamicObject detail : details) {
            detail.set("billno", detail.getString("detailid"));
        }
        SaveServiceHelper.save(details);
    }

    public static void returnBillnoData() {
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail", "id,billno,detailid",
                new QFilter[]{new QFilter("detailid", "is not null", null)});
        List<DynamicObject> synced = new ArrayList<>();
        for (DynamicObject detail : details) {
            // detailid is non-null here because the query excludes nulls, so equals never runs on
            // a null receiver; a null billno simply fails the comparison.
            if (detail.getString("detailid").equals(detail.getString("billno"))) {
                detail.set("billno", null);
                synced.add(detail);
            }
        }
        // Only the rows changed above are saved; when there are none, an empty array is passed.
        SaveServiceHelper.save(synced.toArray(new DynamicObject[0]));
    }
}
