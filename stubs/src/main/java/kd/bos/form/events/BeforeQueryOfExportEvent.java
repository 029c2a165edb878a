// Host stand-in (Kingdee platform): a list export is about to query its rows; plugins may add fields to the query.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeQueryOfExportEvent extends EventObject {
    private String selectFields;

    public BeforeQueryOfExportEvent(Object source, String selectFields) {
        super(source);
        this.selectFields = selectFields;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
