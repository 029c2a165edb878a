// Host stand-in: a stored reference to a record of another entity, resolved when read.
package kd.bos.host;

public class Ref {
    private final String entity;
    private final Object pk;

    public Ref(String entity, Object pk) {
        this.entity = entity;
        this.pk = pk;
    }

    public String getEntity() {
        return entity;
    }

    public Object getPk() {
        return pk;
    }
}
