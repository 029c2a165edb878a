package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 查看电子回单
 */
public class ViewReceiptService {
    /**
     * 打开回单：一张时打开回单本身（查看状态），多张时打开这些回单的列表
     */
    public void openReceiptById(IFormView view, Object[] ids) {
        List<Long> receiptIds = new ArrayList<>();
        for (Object id : ids) {
            if (EmptyUtil.isNoEmpty(id)) {
                receiptIds.add(Long.valueOf(id.toString().trim()));
            }
        }
        if (receiptIds.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("bei_elecreceipt");
            parameter.setPkId(receiptIds.get(0));
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        } else if (receiptIds.size() > 1) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("bei_elecreceipt");
            parameter.getListFilterParameter().setFilter(new QFilter("id", "in", receiptIds));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        }
    }
}
