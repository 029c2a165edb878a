// Host stand-in (Kingdee platform): the model of a bill form, which loads a saved bill.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    void load(Object pk);
}
