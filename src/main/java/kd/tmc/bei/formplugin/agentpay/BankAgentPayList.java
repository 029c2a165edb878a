/*
 * List plugin for bank agent-pay bills that opens bills read-only, reacts to finished list
 * operations and shapes export rows. After an operation it picks a localized success text by
 * operation key, refreshes the list for some keys, and shows a two-second notification only when
 * the operation succeeded and the key allows it. For "updatestatpush" it instead opens a
 * status-push template form for the successfully processed bills. Export runs in two steps: the
 * pre-query hook makes sure amount and payee account are fetched, and the post-query hook fills
 * the "enc_" entry fields with either masked or formatted values.
 */
package kd.tmc.bei.formplugin.agentpay;

import java.math.RoundingMode;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.tmc.bei.common.convert.BankAgentUpdateStatPushConverter;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class BankAgentPayList extends AbstractTmcBillBaseList {

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Any bill opened from this list is shown in view status, never edit.
        e.getParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String operateSuccessMsg = ResManager.loadKDString("操作成功", "BankAgentPayList_0", "tmc-bei-formplugin");
        boolean showSuccessMsg = true;
        // Only "bitback", "syncstatus" and "commitbe" keep the success message, each with its own
        // text plus a list refresh; every other key turns the message off.
        switch (operateKey) {
            case "bitback":
                operateSuccessMsg = ResManager.loadKDString("打回成功。", "BankAgentPayList_1", "tmc-bei-formplugin");
                ((ListView) this.getView()).refresh();
                break;
            case "syncstatus":
                operateSuccessMsg = ResManager.loadKDString("同步单据状态成功。", "BankAgentPayList_2", "tmc-bei-formplugin");
                ((ListView) this.getView()).refresh();
                break;
            case "commitbe":
                operateSuccessMsg = ResManager.loadKDString("提交银企成功。", "BankAgentPayList_3", "tmc-bei-formplugin");
                ((ListView) this.getView()).refresh();
                break;
            case "repay":
                showSuccessMsg = false;
                break;
            case "updatestatpush":
                //更新状态推送
                showSuccessMsg = false;
                // Only the ids that succeeded are handed on, so failed rows never reach the push
                // form.
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                if (successPkIds.size() > 0) {
                    // The push form is told which entity the list shows through the list control
                    // "billlistap".
                    BillList billList = getControl("billlistap");
                    PayStateUpdateHelper.showTemplateEditForm(this.getView(), successPkIds, billList.getEntityId(), new BankAgentUpdateStatPushConverter());
                }
                break;
            default:
                showSuccessMsg = false;
        }
        if (operationResult != null) {
            boolean success = operationResult.isSuccess();

            // Both conditions must hold, so a failed operation shows nothing here.
            if (success && showSuccessMsg) {
                this.getView().showSuccessNotification(operateSuccessMsg, 2000);
            }
        }

    }

    @Override
    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        super.beforeQueryOfExport(e);
        String selectFields = e.getSelectFields();
        // A set of the requested field names allows exact-name membership tests.
        Set<String> selectFieldSet = Stream.of(selectFields.split(",")).collect(Collectors.toSet());
        if (!selectFieldSet.contains("recamount")) {
            // Amount and account are appended even when the user did not choose to export them,
            // because afterQueryOfExport reads both on every entry row.
            selectFields += ",recamount";
            e.setSelectFields(selectFields);
        }
        if (!selectFieldSet.contains("recaccountbank")) {
            // Both tests use the original set while each append extends the same string, so when
            // both fields are missing both get added.
            selectFields += ",recaccountbank";
            e.setSelectFields(selectFields);
        }

    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] datas = e.getQueryValues();
        for (DynamicObject data : datas) {
            // The header flag decides masking for all entry rows of that bill.
            boolean encryption = data.getBoolean("isencryption");
            int amtPrecision = data.getDynamicObject("currency").getInt("amtprecision");
            String sign = data.getDynamicObject("currency").getString("sign");
            DynamicObjectCollection entryCol = data.getDynamicObjectCollection("entrys");
            for (DynamicObject row : entryCol) {
                String recAccountStr = row.getString("recaccountbank");
                String recAmountStr;
                //加密处理
                if (encryption) {
                    recAmountStr = "**.**";
                    // Accounts longer than 8 characters keep their first and last four, e.g.
                    // "1234567890123456" becomes "1234****3456"; shorter ones are left as they
                    // are.
                    if (recAccountStr.length() > 8) {
                        String start = recAccountStr.substring(0, 4);
                        String end = recAccountStr.substring(recAccountStr.length() - 4);
                        recAccountStr = start + "****" + end;
                    }
                } else {
                    // With UNNECESSARY, setScale throws ArithmeticException if the amount has more
                    // non-zero decimals than amtprecision; e.g. 12.5 at precision 2 becomes
                    // "12.50" with the currency sign in front.
                    recAmountStr = sign + row.getBigDecimal("recamount").setScale(amtPrecision, RoundingMode.UNNECESSARY).toString();
                }
                // The display values go into the "enc_" fields; recamount and recaccountbank
                // themselves are not changed.
                row.set("enc_recamountfake", recAmountStr);
                row.set("enc_recaccountbank", recAccountStr);
            }
        }

    }
}
