// Host stand-in (Kingdee platform): calls the extension plugins of an extension point; here the implementations that
// java.util.ServiceLoader finds for its interface (this project registers none).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    /**
     * Ignores extPointName, which the platform uses to find the plugins.
     */
    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(type);
    }

    /** Each extension's answer, in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T extension : ServiceLoader.load(type)) {
            results.add(call.apply(extension));
        }
        return results;
    }
}
