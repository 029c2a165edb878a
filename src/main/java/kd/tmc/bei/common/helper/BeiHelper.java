/*
 * Two static helpers. One checks whether a receipt came from the bank interface with an image
 * file, and the other opens the condition-edit form as a modal.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class BeiHelper {
    /**
     * 银行提供的回单文件：来源银企接口且有影像文件
     */
    public static boolean isReceiptFileFromBank(DynamicObject receipt) {
        // Both must hold: a frombank receipt without fileflag gives false, and so does any other
        // source with the flag set.
        return "frombank".equals(receipt.getString("datasource")) && receipt.getBoolean("fileflag");
    }

    /**
     * 打开条件设置界面，返回条件（CRCondition）的JSON
     *
     * @param view          当前视图
     * @param entityNumber  条件取值的实体
     * @param conditionJson 已有条件
     * @param closeCallBack 关闭回调
     */
    public static void showConditionForm(IFormView view, String entityNumber, String conditionJson, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bei_conditionedit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entitynumber", entityNumber);
        parameter.setCustomParam("condition", conditionJson);
        parameter.setCloseCallBack(closeCallBack);
        // The condition JSON comes back through closeCallBack when the modal form closes, not from
        // this method.
        view.showForm(parameter);
    }
}
