// Host stand-in (Kingdee platform): the view of an open form, as its plugins see it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.upload.UploadOption;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    String getPageId();

    IDataModel getModel();

    <T> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showUpload(UploadOption option, String callbackKey);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void returnDataToParent(Object data);

    void close();

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    void sendFormAction(IFormView view);

    /** The page the user's session started from, or null. */
    IFormView getMainView();

    void openUrl(String url);

    /** The client calls the plugins back by this name once the current action is done. */
    void addClientCallBack(String name);

    OperationResult invokeOperation(String operateKey, OperateOption option);
}
