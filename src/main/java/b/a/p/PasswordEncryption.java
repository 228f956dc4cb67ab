/*
 * Encrypts a sign-in password with the RSA public key that arrives with it, and returns the result
 * as Base64 text for the cloud.
 */
package b.a.p;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONObject;

/** Password encryption for the cloud's sign-in. */
public class PasswordEncryption {

    /** The object's password, encrypted with the RSA public key (PEM or Base64) it carries; Base64. */
    public static String encryptPassword(JSONObject passwordAndKey) throws Exception {
        // Strips the PEM header and footer lines and all whitespace, so a PEM key and a bare
        // Base64 key reduce to the same DER bytes.
        String key = passwordAndKey.getString("publicKey").replaceAll("-----[A-Z ]+-----|\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        // With PKCS#1 padding the password can be at most the key size less 11 bytes, so 245 bytes
        // for a 2048-bit key; a longer password makes doFinal throw.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.getEncoder().encodeToString(cipher.doFinal(passwordAndKey.getString("password").getBytes(StandardCharsets.UTF_8)));
    }
}
