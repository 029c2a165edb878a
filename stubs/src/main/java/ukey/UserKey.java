// Stand-in for the user's signing key (the USB key with the user's certificate): an EC key pair per user, made on first use, signing the data it is given.
package ukey;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserKey {
    private static final Map<String, UserKey> keys = new ConcurrentHashMap<>();
    private final KeyPair keyPair;

    private UserKey(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public static UserKey of(String userId) {
        return keys.computeIfAbsent(userId, id -> {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(256);
                return new UserKey(generator.generateKeyPair());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The signature of the data (Base64). */
    public String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
