/*
 * XORs the bytes with the UTF-8 bytes of a key, repeating the key, and wraps the result in Base64.
 * decode undoes this, because XOR with the same key twice restores the bytes.
 */
package kd.tmc.fbp.service.ebservice.security.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 按密钥逐字节异或加密，密文为Base64文本
 */
public class XOREncrypter {
    public static String encode(String key, String text) {
        return encode(key, text.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(String key, byte[] bytes) {
        return Base64.getEncoder().encodeToString(xor(key, bytes));
    }

    /**
     * Returns raw bytes; turning them back into text is left to the caller.
     */
    public static byte[] decode(String key, String text) {
        return xor(key, Base64.getDecoder().decode(text));
    }

    private static byte[] xor(String key, byte[] bytes) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Key bytes cycle by index modulo key length, e.g. a 3-byte key uses bytes 0,1,2,0,1
            // for 5 input bytes. An empty key makes the modulo divide by zero and throw
            // ArithmeticException.
            result[i] = (byte) (bytes[i] ^ keyBytes[i % keyBytes.length]);
        }
        return result;
    }
}
