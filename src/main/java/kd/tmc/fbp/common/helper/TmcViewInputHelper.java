/*
 * Sets a model field without leaving a trace of the change, and checks that required fields hold
 * values, telling the user which keys are missing.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {
    /**
     * 赋值，不触发值改变事件，也不标记数据已修改
     */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        // The changed flag is read before the write and put back after endInit, so the write
        // between beginInit and endInit leaves the model's changed state as it was.
        boolean changed = model.getDataChanged();
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        model.setDataChanged(changed);
    }

    /**
     * 校验必录字段，未录入时提示
     *
     * @param allTip 是否提示全部未录入字段，否则只提示第一个
     * @return 是否都已录入
     */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean allTip, String... keys) {
        List<String> empty = new ArrayList<>();
        for (String key : keys) {
            // Emptiness follows EmptyUtil.isEmpty, so a field holding 0 or only spaces counts as
            // not entered.
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                empty.add(key);
                // With allTip false the loop stops at the first empty key, so the tip names a
                // single field.
                if (!allTip) {
                    break;
                }
            }
        }
        if (!empty.isEmpty()) {
            // The tip lists the field keys themselves joined with 、, e.g. empty keys a and b are
            // shown as a、b.
            view.showTipNotification(ResManager.loadKDString("请先录入：%s。", "TmcViewInputHelper_0", "tmc-fbp-common", String.join("、", empty)));
        }
        return empty.isEmpty();
    }
}
