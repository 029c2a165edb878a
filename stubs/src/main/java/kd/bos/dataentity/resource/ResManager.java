// Host stand-in (Kingdee platform): localized texts; here the Chinese source text, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResManager {
    private static final Map<String, String> keys = new ConcurrentHashMap<>();

    public static String loadKDString(String text, String key, String project, Object... args) {
        String result = args == null || args.length == 0 ? text : String.format(text, args);
        keys.put(result, key);
        return result;
    }

    /** The message key a shown text was loaded under, or null (printed by the console beside the text). */
    public static String keyOf(String text) {
        if (text == null) {
            return null;
        }
        String key = keys.get(text);
        if (key == null) {
            for (Map.Entry<String, String> e : keys.entrySet()) {
                if (e.getKey().contains("%") && text.matches(java.util.regex.Pattern.quote(e.getKey()).replaceAll("%\\d?\\$?s", "\\\\E.*\\\\Q"))) {
                    return e.getValue();
                }
            }
        }
        return key;
    }
}
