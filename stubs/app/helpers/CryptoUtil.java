// Stand-in for the AES-CBC-with-HMAC helper (AesCbcWithIntegrity shape: keys from a string, a
// cipher text parsed from a string, decryptString) that decodes the app's hidden strings. It decodes
// nothing: decryptToString always throws, and its callers turn that into "". Only the members the
// app calls.
package app.helpers;

import java.security.GeneralSecurityException;

public final class CryptoUtil {
    private CryptoUtil() {
    }

    public static final class EncryptedPayload {
        public EncryptedPayload(String text) {
        }
    }

    public static final class Keys {
        private Keys() {
        }
    }

    public static Keys parseKeys(String keys) {
        return new Keys();
    }

    public static String decryptToString(EncryptedPayload payload, Keys keys) throws GeneralSecurityException {
        throw new GeneralSecurityException("no decoder here");
    }
}
