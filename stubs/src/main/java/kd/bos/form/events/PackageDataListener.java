// Host stand-in (Kingdee platform): listens to a grid's cells being packed.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
