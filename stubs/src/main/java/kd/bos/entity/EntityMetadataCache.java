// Host stand-in (Kingdee platform): entity metadata, from forms.json.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.entityType(entityName);
    }
}
