// Stand-in for the cas (cash management) app's RefundService micro service: it keeps the log of the re-note marks
// (cas_renotemarklog: the detail, its bill number, the operation and its result) and answers the log's id.
package cas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RefundService {
    public Long insertMarkLog(DynamicObject transDetail, String operateKey) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cas_renotemarklog");
        log.set("detailid", transDetail.getPkValue());
        log.set("billno", transDetail.getString("billno"));
        log.set("operate", operateKey);
        log.set("result", "doing");
        return (Long) SaveServiceHelper.save(new DynamicObject[]{log})[0];
    }

    public Long updateLogResult(Long logId, OperationResult result) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "cas_renotemarklog");
        log.set("result", result != null && result.isSuccess() ? "success" : "fail");
        SaveServiceHelper.save(new DynamicObject[]{log});
        return logId;
    }
}
