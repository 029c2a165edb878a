// Stand-in for the image system (影像系统): logs a client in, gives a user's fast-scan page url and keeps the receipt
// images stored in it (the console's `image` loads one).
package imaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageSystem {
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public static void clear() {
        images.clear();
    }

    /** Stores an image under its url. */
    public static void store(String url, byte[] image) {
        images.put(url, image);
    }

    /** The token of a client, computed from its id and secret. */
    public static String login(String clientId, String clientSecret) {
        return Integer.toHexString((clientId + ":" + clientSecret).hashCode());
    }

    public static String fastScanUrl(String imageUrl, String token, String userPhone) {
        return imageUrl + "/fastscan?token=" + token + "&user=" + userPhone;
    }

    public static byte[] image(String token, String url) {
        byte[] image = images.get(url);
        if (image == null) {
            throw new IllegalArgumentException("no image at " + url);
        }
        return image;
    }
}
