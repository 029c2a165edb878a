/*
 * List plugin for cross-transaction types that lets the enable operation run only when exactly one
 * row is selected in the billlistap list, and otherwise shows a tip and cancels it.
 */
package kd.tmc.bei.formplugin.crosstrantype;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class CrossTranTypeList extends AbstractTmcBillBaseList {
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if ("enable".equalsIgnoreCase(key)) {
            BillList billList = (BillList)this.getControl("billlistap");
            Object[] selectedRowPks = billList.getSelectedRows().getPrimaryKeyValues();
            // No selection and several selections both cancel: for example, two selected rows give
            // a length of 2, which shows the tip.
            if (selectedRowPks.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RecWorkbenchList_43", "tmc-bei-formplugin", new Object[0]));
                args.cancel = true;
            }
        }
    }
}
