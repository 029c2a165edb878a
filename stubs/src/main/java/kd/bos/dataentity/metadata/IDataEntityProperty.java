// Host stand-in (Kingdee platform): a property of a data entity, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
