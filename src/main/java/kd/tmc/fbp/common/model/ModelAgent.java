/*
 * Wraps an IDataModel and forwards field reads, by key for the header or by key and row for an
 * entry row.
 */
package kd.tmc.fbp.common.model;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 模型取值代理：单据头或单据体行的字段值
 */
public class ModelAgent {
    private final IDataModel model;

    public ModelAgent(IDataModel model) {
        this.model = model;
    }

    public Object getValue(String key) {
        return model.getValue(key);
    }

    public Object getValue(String key, int row) {
        return model.getValue(key, row);
    }
}
