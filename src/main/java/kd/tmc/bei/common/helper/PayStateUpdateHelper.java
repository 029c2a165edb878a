/*
 * Loads the chosen bills of the given entity and turns each into push data with the supplied
 * converter. It then opens the status-push template form as a modal, with the entity id and that
 * data as custom parameters.
 */
package kd.tmc.bei.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.convert.BankAgentUpdateStatPushConverter;

/**
 * 支付状态更新推送
 */
public class PayStateUpdateHelper {
    /**
     * 打开状态推送模板编辑界面，带上单据转换成的推送数据
     */
    public static void showTemplateEditForm(IFormView view, List<Object> pkIds, String entityId, BankAgentUpdateStatPushConverter converter) {
        // Bills are loaded with the entity's full data type, so entry collections such as entrys
        // are available to the converter.
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));
        List<Map<String, Object>> pushDatas = new ArrayList<>();
        for (DynamicObject bill : bills) {
            pushDatas.add(converter.convert(bill));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bei_statpushtpl");
        showParameter.setCustomParam("entityId", entityId);
        showParameter.setCustomParam("pushdatas", pushDatas);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }
}
