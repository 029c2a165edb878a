// Host stand-in (Kingdee platform): how an entity is serialized; this host always writes its complex properties.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    public void setIncludeComplexProperty(boolean includeComplexProperty) {
    }
}
