/* Stand-in for RNCryptorNative: RNCryptor v3 password-based encryption handed on to JNCryptor, base64 text in and out. */
package tgio.rncryptor;

import android.util.Base64;

import java.nio.charset.Charset;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

public class RNCryptorNative {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Returns the base64 text (as bytes), unpadded so no '=' needs escaping when it travels inside JSON. */
    public byte[] encrypt(String raw, String password) {
        try {
            byte[] data = new AES256JNCryptor().encryptData(raw.getBytes(UTF_8), password.toCharArray());
            return Base64.encode(data, Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (CryptorException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String encrypted, String password) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            return new String(new AES256JNCryptor().decryptData(data, password.toCharArray()), UTF_8);
        } catch (CryptorException e) {
            throw new IllegalStateException(e);
        }
    }
}
